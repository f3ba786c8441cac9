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
 * 脂肪走势
 *
 */
public class FatTrend extends Fragment {
	/**
	 * Chart data keyed by x position with y as the value, filled by plot().
	 */
	private HashMap<Double, Double> map = new HashMap<Double, Double>();
	private MyChartView tuw;
	private Button BT_Add;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.activity_health_trend, container,false);
		tuw=(MyChartView) view.findViewById(R.id.trend);
		tuw.SetTuView(map, 100, 10, "m", "kg", false);
		// 100 and 10 repeat the total and step values passed to SetTuView.
		tuw.setTotalvalue(100);
		tuw.setPjvalue(10);
		tuw.setMap(map);
		// Top and bottom margins for the chart area; the bottom one is larger.
		tuw.setMargint(20);
		tuw.setMarginb(50);
		tuw.setMstyle(MyChartView.Mstyle.Line);
		return view;
	}
	
	
	/**
	 * Only calls the superclass; all setup happens in onCreateView.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/** HealthTrend hands over the student's values in time order; they are plotted at 1..n. */
	public void plot(List<String> values) {
		map.clear();
		for (int i = 0; i < values.size(); i++) map.put(i + 1d, Double.parseDouble(values.get(i)));
		if (tuw != null) tuw.invalidate();
	}
}
