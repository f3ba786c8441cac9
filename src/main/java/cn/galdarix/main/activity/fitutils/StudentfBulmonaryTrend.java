/*
 * Displays one student's lung capacity readings as a line chart. It draws first from the locally
 * cached list, then refreshes from the server. onCreate binds the views, loads the cached strings
 * into datall, converts them into the map of point number to value and configures trend. getdata
 * then posts the student's sid; on a successful reply it rebuilds the same map from each entry's
 * lungCapacity field, saves the new list under a per-student cache key and reconfigures the chart.
 * The previous and next buttons replace this screen with the waistline or weight trend screen for
 * the same student.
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
 * 肺活量的走势
 * Shows the lung capacity trend chart for one student, carried in the "student" extra.
 */
public class StudentfBulmonaryTrend extends BaseActivity {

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
	 * Readings restored from the cache, kept as strings in the order they were saved. getCache
	 * replaces the list wholesale when a cached entry exists; otherwise it stays empty and
	 * onCreate plots nothing.
	 */
	private List<String> datall = new ArrayList<String>();
	private ImageButton btn_previous;
	private ImageButton btn_next;
	/**
	 * Chart data keyed by 1-based point number, so cached readings "3200" and "3500" become
	 * {1.0=3200.0, 2.0=3500.0}. The cache load in onCreate and the server refresh in onResult
	 * share it, and onResult clears it before refilling.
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
		// Every later step reads student.getSid(), so the launching Intent must carry the Student
		// under the "student" extra.
		student = (Student) getIntent().getSerializableExtra("student");
		// initView must run before getCache and the loop below because it creates map and finds
		// trend.
		initView();

		getCache();

		// Each cached string is parsed as a double; onResult wrote the list from the server's
		// lungCapacity values.
		for (int i = 0; i < datall.size(); i++) {
			map.put((double) (i + 1), Double.parseDouble(datall.get(i)));
		}

		// These are the same scale settings onResult uses, so the cached chart and the refreshed
		// one are drawn alike.
		trend.setTotalvalue(8000);
		trend.setPjvalue(500);
		trend.setMap(map);
		trend.setMargint(20);
		trend.setMarginb(50);
		trend.setMstyle(MyChartView.Mstyle.Line);
		// The request starts after the cached chart is set, so the cached values stay on screen
		// until a usable reply arrives.
		getdata();
	}

	/**
	 * Created in onPrePost and dismissed in onResult. Cancelling only closes the dialog, because
	 * the cancel listener is empty; the request keeps running.
	 */
	private ProgressDialog pd = null;

	// 获取肺活量医学效果

	private void getdata() {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		// The weight and body fat screens send the same type and limit values, and each screen
		// reads a different field from the returned entries.
		paramList.add(new BasicNameValuePair("sid", student.getSid()));
		paramList.add(new BasicNameValuePair("type", "2"));
		paramList.add(new BasicNameValuePair("limit", "10"));
		HttpPostTask task = new HttpPostTask(StudentfBulmonaryTrend.this,
				paramList, new HttpPostTask.OnPostListener() {

					@Override
					public void onPrePost() {
						pd = new ProgressDialog(StudentfBulmonaryTrend.this);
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
								// Any positive code is an error shown through errorMsg; zero or
								// below is treated as success and data is read.
								if (resultCode > 0) {
									ToastUtils.showToast(jsonObj
											.getString("errorMsg"));
								} else {
									JSONArray array = jsonObj
											.getJSONArray("data");
									// An empty data array leaves the cached chart and the stored
									// cache untouched.
									if (array.length() != 0) {
										// Both are cleared so that a shorter reply keeps no
										// leftover points from the cache or an earlier reply.
										map.clear();
										bulmonary.clear();
										for (int i = 0; i < array.length(); i++) {
											JSONObject obj = (JSONObject) array
													.opt(i);
											lungCapacity = obj
													.getString("lungCapacity");
											bulmonary.add(lungCapacity);
										}

										// Numbering restarts at 1 in array order: two entries with
										// lungCapacity 3200 and 3500 give keys 1.0 and 2.0.
										for (int i = 0; i < bulmonary.size(); i++) {
											map.put((double) (i + 1),
													Double.parseDouble(bulmonary
															.get(i)));
										}

										// 将获取的数据进行缓存到本地
										MyACache myAcache = new MyACache(
												StudentfBulmonaryTrend.this);
										// The key includes the sid so each student's readings are
										// cached separately; getCache reads the same key on the
										// next launch.
										myAcache.SaveObject(
												"StudentfBulmonaryTrend"
														+ student.getSid(),
												bulmonary);

										// The chart is configured again with the rebuilt map so
										// the refreshed points replace the cached ones.
										trend.setTotalvalue(8000);
										trend.setPjvalue(500);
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
		// The unit string is empty here, where the weight and body fat screens pass "kg" and "%".
		trend.SetTuView(map, 8000, 500, "", "", false);
		// The map must exist before onCreate fills it from the cache and before onResult clears
		// it.
		map = new HashMap<Double, Double>();
		tv_trend = (TextView) findViewById(R.id.tv_trend);
		tv_trend.setText("肺活量走势");
		btn_previous = (ImageButton) findViewById(R.id.btn_previous);
		btn_next = (ImageButton) findViewById(R.id.btn_next);
		btn_previous.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Previous opens the waistline trend and finishes this screen, so moving between
				// trend screens does not stack them in the back stack.
				StudentfBulmonaryTrend.this
						.startActivity(new Intent(
								StudentfBulmonaryTrend.this,
								StudentfWaistlineTrend.class).putExtra(
								"student", student));
				StudentfBulmonaryTrend.this.finish();
				StudentfBulmonaryTrend.this.overridePendingTransition(
						R.anim.tran_pre_in, R.anim.tran_pre_out);
			}
		});
		btn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Next goes to the weight trend screen, which lists this screen as its previous
				// one.
				StudentfBulmonaryTrend.this
						.startActivity(new Intent(
								StudentfBulmonaryTrend.this,
								StudentfHealthTrend.class).putExtra("student",
								student));
				StudentfBulmonaryTrend.this.finish();
				StudentfBulmonaryTrend.this.overridePendingTransition(
						R.anim.tran_next_in, R.anim.tran_next_out);
			}
		});
	}

	// 获取本地的缓存的数据
	private void getCache() {
		MyACache myAcache = new MyACache(StudentfBulmonaryTrend.this);
		// A raw List is read back; it is expected to hold the strings that onResult saved under
		// the same key.
		List arry = myAcache
				.readObject("StudentfBulmonaryTrend" + student.getSid());
		// With no cached entry, datall keeps its empty initial list.
		if (arry != null) {
			datall = arry;
		}
	}

}
