/*
 * Displays one student's body weight readings as a line chart, first from the local cache and then
 * from the server. onCreate binds the views, loads cached strings into datall, maps them to
 * numbered points on trend and then calls getdata. getdata posts the student's sid; on a
 * successful, non-empty reply it rebuilds the map from each entry's weight field, caches the list
 * under a per-student key and configures the chart again. The previous button opens the lung
 * capacity screen and the next button opens the body fat screen, each closing this one.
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
 * 健康的走势
 * Shows the body weight trend chart for one student, carried in the "student" extra.
 */
public class StudentfHealthTrend extends BaseActivity {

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
	 * Cached readings as strings in saved order, replaced by getCache when a cached list is found.
	 */
	private List<String> datall = new ArrayList<String>();
	private ImageButton btn_previous;
	private ImageButton btn_next;
	/**
	 * Points keyed by 1-based index, such as cached "60.5" and "61.0" giving {1.0=60.5, 2.0=61.0}.
	 * Both the cache load and the server refresh fill it.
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
		// The sid from this Student forms both the request parameter and the cache key, so the
		// extra must be present.
		student = (Student) getIntent().getSerializableExtra("student");
		// Runs first because it creates map and finds trend, which the following steps use.
		initView();

		getCache();

		for (int i = 0; i < datall.size(); i++) {
			// Parses each cached string as a double; onResult saved them from the server's weight
			// values.
			map.put((double) (i + 1), Double.parseDouble(datall.get(i)));
		}

		// onResult repeats these settings, so cached and refreshed charts share one scale.
		trend.setTotalvalue(200);
		trend.setPjvalue(20);
		trend.setMap(map);
		trend.setMargint(20);
		trend.setMarginb(50);
		trend.setMstyle(MyChartView.Mstyle.Line);

		// Called last, so the cached chart is already in place while the dialog shows and the
		// request runs.
		getdata();
	}

	// 获取体重医学效果
	private ProgressDialog pd = null;

	private void getdata() {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		// The body fat and lung capacity screens send the same parameters; only the weight field
		// is taken here.
		paramList.add(new BasicNameValuePair("sid", student.getSid()));
		paramList.add(new BasicNameValuePair("type", "2"));
		paramList.add(new BasicNameValuePair("limit", "10"));
		HttpPostTask task = new HttpPostTask(StudentfHealthTrend.this,
				paramList, new HttpPostTask.OnPostListener() {

					@Override
					public void onPrePost() {
						pd = new ProgressDialog(StudentfHealthTrend.this);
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
								// Positive codes are errors shown through errorMsg; any other code
								// proceeds to read data.
								if (resultCode > 0) {
									ToastUtils.showToast(jsonObj
											.getString("errorMsg"));
								} else {
									JSONArray array = jsonObj
											.getJSONArray("data");
									// An empty array keeps the cached points and leaves the cache
									// unchanged.
									if (array.length() != 0) {
										// Cleared before refilling so that cached points beyond
										// the new reply's length disappear.
										map.clear();
										weath.clear();
										for (int i = 0; i < array.length(); i++) {
											JSONObject obj = (JSONObject) array
													.opt(i);
											weight = obj.getString("weight");
											weath.add(weight);
										}

										// Keys restart at 1 in reply order: entries with weight
										// 60.5 and 61.0 become 1.0 and 2.0.
										for (int i = 0; i < weath.size(); i++) {
											map.put((double) (i + 1),
													Double.parseDouble(weath
															.get(i)));
										}

										// 将获取的数据进行缓存到本地
										MyACache myAcache = new MyACache(
												StudentfHealthTrend.this);
										// Saved under the key getCache reads, so the next opening
										// shows these readings before any request.
										myAcache.SaveObject(
												"StudentfHealthTrend"
														+ student.getSid(),
												weath);

										// The chart is reconfigured to display the rebuilt map.
										trend.setTotalvalue(200);
										trend.setPjvalue(20);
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
		// "kg" is the unit suffix for this chart.
		trend.SetTuView(map, 200, 10, "", "kg", false);
		// The map must exist before onCreate fills it from the cache.
		map = new HashMap<Double, Double>();
		tv_trend = (TextView) findViewById(R.id.tv_trend);
		tv_trend.setText("体重走势");
		btn_previous = (ImageButton) findViewById(R.id.btn_previous);
		btn_next = (ImageButton) findViewById(R.id.btn_next);
		btn_previous.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Previous opens the lung capacity trend, which lists this screen as its next one,
				// and finishes this activity.
				StudentfHealthTrend.this.startActivity(new Intent(
						StudentfHealthTrend.this, StudentfBulmonaryTrend.class)
						.putExtra("student", student));
				StudentfHealthTrend.this.finish();
				StudentfHealthTrend.this.overridePendingTransition(
						R.anim.tran_pre_in, R.anim.tran_pre_out);
			}
		});
		btn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Next opens the body fat trend, whose previous button leads back here.
				StudentfHealthTrend.this.startActivity(new Intent(
						StudentfHealthTrend.this, StudentfFatTrend.class)
						.putExtra("student", student));
				StudentfHealthTrend.this.finish();
				StudentfHealthTrend.this.overridePendingTransition(
						R.anim.tran_next_in, R.anim.tran_next_out);
			}
		});
	}

	// 获取本地的缓存的数据
	private void getCache() {
		MyACache myAcache = new MyACache(StudentfHealthTrend.this);
		// A raw List is read back; it is expected to contain the strings stored by onResult.
		List arry = myAcache.readObject("StudentfHealthTrend"
				+ student.getSid());
		// With no cache entry, datall stays empty and the first chart has no points.
		if (arry != null) {
			datall = arry;
		}
	}

}
