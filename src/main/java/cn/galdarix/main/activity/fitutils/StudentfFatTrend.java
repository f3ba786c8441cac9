/*
 * Displays one student's body fat readings as a line chart, first from the local cache and then
 * from a server refresh. onCreate binds the views, loads the cached strings into datall, turns
 * them into the map of point number to value and configures trend before calling getdata. getdata
 * posts the student's sid; on a successful, non-empty reply it rebuilds the map from each entry's
 * fat field, stores the list under a per-student cache key and reconfigures the chart. The
 * previous and next buttons replace this screen with the weight or waistline trend screen for the
 * same student.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.domain.Student;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.utils.Logger;
import cn.galdarix.main.utils.MyACache;
import cn.galdarix.main.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 体脂的走势
 * Shows the body fat trend chart for one student, carried in the "student" extra.
 */
public class StudentfFatTrend extends BaseActivity {

	private int index;

	private Fragment[] fragments;
	private int currentTabIndex;
	Button BT_Add;
	private WeathTrend weathTrend;
	private FatTrend fatTrend;
	private WaistlineTrend waistlineTrend;
	private BulmonaryTrend bulmonaryTrend;
	private TextView tv_trend;
	MyChartView tu;
	private MyChartView trend;
	private List<String> weath = new ArrayList<String>();
	private List<String> fattrend = new ArrayList<String>();
	private List<String> waistline = new ArrayList<String>();
	private List<String> bulmonary = new ArrayList<String>();
	private List<String> time = new ArrayList<String>();
	/**
	 * Holds the cached readings as strings in saved order; it stays empty when no cache entry
	 * exists.
	 */
	private List<String> datall = new ArrayList<String>();
	private ImageButton btn_previous;
	private ImageButton btn_next;
	/**
	 * Chart points keyed by 1-based index, such as cached "18.5" and "19.2" giving {1.0=18.5,
	 * 2.0=19.2}. onResult clears and refills it.
	 */
	HashMap<Double, Double> map;

	private String weight;
	private String fat;
	private String waist;
	private String lungCapacity;
	private String datatime;

	private Student student;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fithealth_trend);
		// getCache and getdata both use student.getSid(), so the Intent must carry a Student under
		// "student".
		student = (Student) getIntent().getSerializableExtra("student");
		// Must precede getCache and the loop because it creates map and locates trend.
		initView();

		getCache();

		for (int i = 0; i < datall.size(); i++) {
			// Each cached string must parse as a double; onResult stores them exactly as the
			// server's fat values arrived.
			map.put((double) (i + 1), Double.parseDouble(datall.get(i)));
		}

		// The same values are set again in onResult so both versions of the chart use one scale.
		trend.setTotalvalue(100);
		trend.setPjvalue(10);
		trend.setMap(map);
		trend.setMargint(20);
		trend.setMarginb(50);
		trend.setMstyle(MyChartView.Mstyle.Line);
		// Starts after the cached chart is drawn, so cached points remain if the reply fails or is
		// empty.
		getdata();
	}

	/**
	 * Shown in onPrePost and dismissed in onResult. The cancel listener is empty, so cancelling
	 * just hides the dialog.
	 */
	private ProgressDialog pd = null;

	// 获取体脂医学效果

	private void getdata() {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("sid", student.getSid()));
		// The same type and limit go out from the weight and lung capacity screens; this screen
		// reads only the fat field of each entry.
		paramList.add(new BasicNameValuePair("type", "2"));
		paramList.add(new BasicNameValuePair("limit", "10"));
		HttpPostTask task = new HttpPostTask(StudentfFatTrend.this, paramList,
				new HttpPostTask.OnPostListener() {

					@Override
					public void onPrePost() {
						pd = new ProgressDialog(StudentfFatTrend.this);
						pd.setCanceledOnTouchOutside(false);
						pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {

							}
						});
						pd.setMessage("获取中...");
						pd.show();
					}

					@Override
					public void onResult(String result) {
						Logger.e("result1111", result);
						pd.dismiss();
						try {
							if (result != null) {
								JSONObject jsonObj = new JSONObject(result);
								int resultCode = jsonObj.getInt("code");
								// A positive code signals failure and its errorMsg is shown; zero
								// or below is read as success.
								if (resultCode > 0) {
									ToastUtils.showToast(jsonObj
											.getString("errorMsg"));
								} else {
									JSONArray array = jsonObj
											.getJSONArray("data");
									// With no entries, the cached chart and the stored cache stay
									// as they are.
									if (array.length() != 0) {
										// Both are emptied first so no stale points survive a
										// reply shorter than the cached list.
										map.clear();
										fattrend.clear();
										for (int i = 0; i < array.length(); i++) {
											JSONObject obj = (JSONObject) array
													.opt(i);
											fat = obj.getString("fat");
											fattrend.add(fat);
										}

										// Points are numbered from 1 in reply order, so three
										// entries give keys 1.0, 2.0 and 3.0.
										for (int i = 0; i < fattrend.size(); i++) {
											map.put((double) (i + 1),
													Double.parseDouble(fattrend
															.get(i)));
										}

										// 将获取的数据进行缓存到本地
										MyACache myAcache = new MyACache(
												StudentfFatTrend.this);
										// The per-student key matches the one getCache reads, so
										// the next launch starts from these values.
										myAcache.SaveObject(
												"StudentfFatTrend"
														+ student.getSid(),
												fattrend);

										// The chart is reconfigured so it picks up the rebuilt
										// map.
										trend.setTotalvalue(100);
										trend.setPjvalue(10);
										trend.setMap(map);
										trend.setMargint(20);
										trend.setMarginb(50);
										trend.setMstyle(MyChartView.Mstyle.Line);

									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		task.execute(Constant.URL_HOST + Constant.EFFECT_LIST);
	}

	private void initView() {
		trend = (MyChartView) findViewById(R.id.trend);
		// The "%" unit suffix sets this chart apart from the weight ("kg") and lung capacity ("")
		// screens.
		trend.SetTuView(map, 100, 10, "", "%", false);
		// Created here so the cache loop in onCreate and onResult both have a map to work on.
		map = new HashMap<Double, Double>();
		tv_trend = (TextView) findViewById(R.id.tv_trend);
		tv_trend.setText("体脂走势");
		btn_previous = (ImageButton) findViewById(R.id.btn_previous);
		btn_next = (ImageButton) findViewById(R.id.btn_next);
		btn_previous.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Previous returns to the weight trend and finishes this screen, keeping one trend
				// screen open at a time.
				StudentfFatTrend.this.startActivity(new Intent(
						StudentfFatTrend.this, StudentfHealthTrend.class)
						.putExtra("student", student));
				StudentfFatTrend.this.finish();
				StudentfFatTrend.this.overridePendingTransition(
						R.anim.tran_pre_in, R.anim.tran_pre_out);
			}
		});
		btn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Next opens the waistline trend for the same student.
				StudentfFatTrend.this.startActivity(new Intent(
						StudentfFatTrend.this, StudentfWaistlineTrend.class)
						.putExtra("student", student));
				StudentfFatTrend.this.finish();
				StudentfFatTrend.this.overridePendingTransition(
						R.anim.tran_next_in, R.anim.tran_next_out);
			}
		});
	}

	// 获取本地的缓存的数据
	private void getCache() {
		MyACache myAcache = new MyACache(StudentfFatTrend.this);
		// A raw List is read back and is expected to hold the strings that onResult saved under
		// this key.
		List arry = myAcache.readObject("StudentfFatTrend"
				+ student.getSid());
		// When nothing is cached, datall keeps its empty initial list and the first chart has no
		// points.
		if (arry != null) {
			datall = arry;
		}
	}

}
