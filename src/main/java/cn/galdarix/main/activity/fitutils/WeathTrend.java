/*
 * Fragment that charts a student's recent weight readings as a line graph. setsid must be called
 * before the fragment resumes, because the static sid it stores is shared by every instance and
 * used in the request. Each onResume sets up the chart, starts a fresh point map and posts a
 * request. The reply's weights become points numbered from 1 and are handed to the chart along
 * with its scale settings.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.galdarix.main.R;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.utils.Logger;
import cn.galdarix.main.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeathTrend extends Fragment {
	private MyChartView tuw;
	private HashMap<Double, Double> map;
	private List<String> weath = new ArrayList<String>();
	private String weight;
	private ProgressDialog pd;
	private Button BT_Add;
	/**
	 * Static, so the last id set applies to all instances.
	 */
	private static String sids;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_wealth_trend, container,
				false);
		return view;
	}

	public static void setsid(String sid) {
		sids = sid;
	}

	@Override
	public void onResume() {
		super.onResume();
		tuw = (MyChartView) getView().findViewById(R.id.trend);

		// Sets up the chart with a total of 120, a step of 10 and the unit "kg" before the reply
		// arrives, matching the values applied after it.
		tuw.SetTuView(map, 120, 10, "", "kg", false);

		// A new map on each resume keeps points from an earlier load out of the next chart.
		map = new HashMap<Double, Double>();

		getdata();
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private void getdata() {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("sid", sids));
		// Asks for type 2 entries, at most 10 of them, which become the chart points.
		paramList.add(new BasicNameValuePair("type", "2"));
		paramList.add(new BasicNameValuePair("limit", "10"));
		HttpPostTask task = new HttpPostTask(getActivity(), paramList,
				new HttpPostTask.OnPostListener() {
					@Override
					public void onResult(String result) {
						Logger.e("result1111", result);
						// Relies on onPrePost having created pd.
						pd.dismiss();
						try {
							if (result != null) {
								JSONObject jsonObj = new JSONObject(result);
								int resultCode = jsonObj.getInt("code");
								if (resultCode > 0) {
									ToastUtils.showToast(jsonObj
											.getString("errorMsg"));
								} else {
									JSONArray array = jsonObj
											.getJSONArray("data");
									// weath is a field, cleared so that each reply replaces the
									// list rather than extending it.
									weath.clear();
									for (int i = 0; i < array.length(); i++) {
										JSONObject obj = (JSONObject) array
												.opt(i);
										weight = obj.getString("weight");
										weath.add(weight);
									}
									for (int j = 0; j < weath.size(); j++) {

										// A point's x value is its 1-based position, e.g. weights
										// ["60.5", "61"] become {1.0: 60.5, 2.0: 61.0}.
										map.put((double) j + 1, Double
												.parseDouble(weath.get(j)));

									}
									tuw.setTotalvalue(120);
									tuw.setPjvalue(10);
									tuw.setMap(map);
									tuw.setMargint(20);
									tuw.setMarginb(50);
									tuw.setMstyle(MyChartView.Mstyle.Line);

									ToastUtils.showToast("获取成功!");

								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onPrePost() {
						pd = new ProgressDialog(getActivity());
						pd.setCanceledOnTouchOutside(false);
						pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {

							}
						});
						pd.setMessage("提交中...");
						pd.show();
					}
				});
		task.execute(Constant.URL_HOST + Constant.EFFECT_LIST);
	}
}
