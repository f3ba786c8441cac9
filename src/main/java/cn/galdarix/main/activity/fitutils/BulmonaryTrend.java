package cn.galdarix.main.activity.fitutils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.galdarix.main.R;

import java.util.HashMap;

/**
 * 肺活量趋势
 *          
 * 类名称：BulmonaryTrend.java
 */
public class BulmonaryTrend extends Fragment {
	private Button BT_Add;
	private MyChartView tuw;
	private HashMap<Double,Double> map;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_health_trend, container, false);
		tuw = (MyChartView)view.findViewById(R.id.trend);
		// The chart is given map while it is still null, because it is only created below; the
		// filled map is passed later through setMap.
		tuw.SetTuView(map, 200, 10, "m", "kg", false);
		// Fixed sample points; key 2 is absent so the x axis skips from 1 to 3.
		map = new HashMap<Double,Double>();
		map.put(1d, 70d);
		map.put(3d, 100d);
		map.put(4d, 86d);
		map.put(5d, 75d);
		map.put(6d, 63d);
		map.put(7d, 50d);
		map.put(8d, 42d);
		map.put(9d, 58d);
		map.put(10d, 47d);
		map.put(11d, 63d);
		map.put(12d, 78d);
		// These setters repeat the scale of 200 and step of 10 that were passed to SetTuView
		// above.
		tuw.setTotalvalue(200);
		tuw.setPjvalue(10);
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
}
