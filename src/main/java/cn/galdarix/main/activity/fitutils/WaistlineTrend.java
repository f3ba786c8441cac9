package cn.galdarix.main.activity.fitutils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.galdarix.main.R;

import java.util.HashMap;

public class WaistlineTrend extends Fragment  {
	private Button  BT_Add;
	private MyChartView tuw;
	

	
	private HashMap<Double, Double> map;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_health_trend,container, false);
		tuw=(MyChartView)view.findViewById(R.id.trend);
		tuw.SetTuView(map, 100, 10,"m","kg",false);
		
		/******************测试***********************/
		
		map = new HashMap<Double, Double>();
		map.put(1d, 75.0);
		map.put(3d, 84.0);
		map.put(4d, 65.0);
		map.put(5d, 54.0);
		map.put(6d, 48.0);
		map.put(7d, 69.0);
		map.put(8d, 74.0);
		map.put(9d, 52.0);
		map.put(10d, 26.0);
		map.put(11d, 42.0);
		// A total of 100 and a step of 10 match the range and step passed to SetTuView above.
		tuw.setTotalvalue(100);
		tuw.setPjvalue(10);
		tuw.setMap(map);
		tuw.setMargint(20);
		tuw.setMarginb(50);
		// The chart is drawn as a line.
		tuw.setMstyle(MyChartView.Mstyle.Line);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	
	
	
	
	
}
