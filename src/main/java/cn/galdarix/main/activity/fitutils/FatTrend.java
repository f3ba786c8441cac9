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
 * 脂肪走势
 *
 */
public class FatTrend extends Fragment {
	/**
	 * Chart data keyed by x position with y as the value. The keys jump from 1.0 to 3.0, so x = 2
	 * has no point.
	 */
	private HashMap<Double,Double> map;
	private MyChartView tuw;
	private Button BT_Add;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.activity_health_trend, container,false);
		tuw=(MyChartView) view.findViewById(R.id.trend);
		// The chart is configured before map is created, so map is still null here. The filled map
		// reaches the chart through setMap below.
		tuw.SetTuView(map, 100, 10, "m", "kg", false);
		map=new HashMap<Double, Double>();
		map.put(1.0, 75.0);
		map.put(3.0,84.0);
		map.put(4.0,65.0);
		map.put(5.0,54.0);
		map.put(6.0,48.0);
		map.put(7.0,69.0);
		map.put(8.0,74.0);
		map.put(9.0,52.0);
		map.put(10.0,26.0);
		map.put(11.0,42.0);
		// 100 and 10 repeat the total and step values passed to SetTuView, and every sample value
		// lies inside 0..100.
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
}
