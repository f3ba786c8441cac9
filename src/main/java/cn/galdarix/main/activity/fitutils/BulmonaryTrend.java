/*
 * A fragment that draws lung-capacity values as a line on a MyChartView, backed by a map from
 * x-position to value. onCreateView sets the chart's scale, margins and line style over that map.
 * plot replaces the map's contents and asks the chart to redraw.
 */
package cn.galdarix.main.activity.fitutils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.galdarix.main.R;

import java.util.HashMap;
import java.util.List;

/**
 * 肺活量趋势
 *          
 * 类名称：BulmonaryTrend.java
 */
public class BulmonaryTrend extends Fragment {
	private Button BT_Add;
	private MyChartView tuw;
	private HashMap<Double, Double> map = new HashMap<Double, Double>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_health_trend, container, false);
		tuw = (MyChartView)view.findViewById(R.id.trend);
		// Lung capacity in ml: the scale of StudentfBulmonaryTrend, 8000 in steps of 500.
		tuw.SetTuView(map, 8000, 500, "", "", false);
		tuw.setTotalvalue(8000);
		tuw.setPjvalue(500);
		tuw.setMap(map);
		tuw.setMargint(20);
		tuw.setMarginb(50);
		tuw.setMstyle(MyChartView.Mstyle.Line);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/** HealthTrend hands over the student's values in time order; they are plotted at 1..n. */
	public void plot(List<String> values) {
		// Clearing first drops the points of any earlier call. For example, ["3000","3500"]
		// becomes {1.0=3000.0, 2.0=3500.0}. A value that is not a number makes parseDouble throw.
		map.clear();
		for (int i = 0; i < values.size(); i++) map.put(i + 1d, Double.parseDouble(values.get(i)));
		// Before onCreateView the chart is null and only the map is filled. That map is the one
		// handed to the chart when the view is built.
		if (tuw != null) tuw.invalidate();
	}
}
