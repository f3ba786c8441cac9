/*
 * Fetches a student's recent fitness records from the server and shows them as four trend charts,
 * one page per measure, in a pager that the user steps through with previous and next buttons.
 * onCreate sets up a Handler, reads the Student from the intent, builds the pages in initView and
 * then calls getdata. getdata posts the student's sid, parses each record of the returned "data"
 * array into parallel string lists, and sends message 1 to the Handler. The Handler then passes
 * the fat, waist and lung-capacity lists to their pages' plot methods. The field index tracks the
 * shown page and the title text.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.domain.Student;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.utils.Logger;
import cn.galdarix.main.utils.ToastUtils;
import cn.galdarix.main.widget.NoScrollViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthTrend extends BaseActivity {
	Button BT_Add;
	private TextView tv_trend;
	private ImageButton btn_previous, btn_next;
	private Handler handler;
	MyChartView tu;
	HashMap<Double, Double> map;
	private String weight;
	/**
	 * Parallel lists: position i in each list holds the values of the i-th record of the response,
	 * appended in the order the server returned them.
	 */
	private List<String> weath = new ArrayList<String>();
	private List<String> fattrend = new ArrayList<String>();
	private List<String> waistline = new ArrayList<String>();
	private List<String> bulmonary = new ArrayList<String>();
	private List<String> time = new ArrayList<String>();
	private String datatime;
	private String fat;
	private String waist;
	private String lungCapacity;
	private WeathTrend weathTrend;
	private FatTrend fatTrend;
	private WaistlineTrend waistlineTrend;
	private BulmonaryTrend bulmonaryTrend;
	private NoScrollViewPager trend_view_pager;
	private Fragment[] fragments;
	/**
	 * Current page, 0 to 3; it is only changed by the two button listeners, which also keep
	 * tv_trend's title in step with it.
	 */
	private int index;
	private int currentTabIndex;
	/**
	 * Created and shown in onPrePost and dismissed in onResult, so onResult depends on onPrePost
	 * having run first.
	 */
	private ProgressDialog pd;
	private Student student;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_fithealth_trend);
		// Message 1 is sent only after the whole data array has been parsed without error, so
		// plotting always sees complete lists.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					fatTrend.plot(fattrend);
					waistlineTrend.plot(waistline);
					bulmonaryTrend.plot(bulmonary);
					break;
				}
			}
		};
		// The student extra must be present: its sid is read in both initView and getdata, and a
		// missing extra makes those calls throw.
		student= (Student) getIntent().getSerializableExtra("student");
		// initView must run before getdata, because the Handler plots into fragment instances that
		// initView creates.
		initView();
		getdata();
	}
	private void getdata() {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		// Request body: the student's sid, type "2" and limit "10".
		paramList.add(new BasicNameValuePair("sid", student.getSid()));
		paramList.add(new BasicNameValuePair("type", "2"));
		paramList.add(new BasicNameValuePair("limit", "10"));
		HttpPostTask task = new HttpPostTask(this, paramList,
				new HttpPostTask.OnPostListener() {
					@Override
					public void onResult(String result) {
						Logger.e("result1111", result);
						// Dismissed before the result is checked, so the dialog also closes when
						// the result is null or parsing fails.
						pd.dismiss();
						try {
							if (result != null) {
								JSONObject jsonObj = new JSONObject(result);
								int resultCode = jsonObj.getInt("code");
								// Any code of zero or below counts as success; a positive code
								// shows the server's errorMsg instead.
								if (resultCode <= 0) {
									JSONArray array = jsonObj
											.getJSONArray("data");
									for (int i = 0; i < array.length(); i++) {
										// getString throws JSONException on a missing key. That
										// ends the loop, keeps the values already appended and
										// skips message 1, so nothing is plotted.
										JSONObject obj = (JSONObject) array.opt(i);
										weight = obj.getString("weight");
										waist = obj.getString("waist");
										datatime=obj.getString("ctime");
										fat = obj.getString("fat");
										lungCapacity = obj
												.getString("lungCapacity");
										Logger.e("weight", weight);
										// Lists are appended to and never cleared; getdata runs
										// once per onCreate, so each list holds exactly one
										// response's records.
										weath.add(weight);
										time.add(datatime);
										waistline.add(waist);
										fattrend.add(fat);
										bulmonary.add(lungCapacity);
										Logger.e("weight", weath.size()+"");
										Logger.e("time", time.size()+"");
										Logger.e("waistline", waistline.size()+"");
										Logger.e("fattrend", fattrend.size()+"");
										Logger.e("bulmonary", bulmonary.size()+"");
									}
									Message msg = new Message();
									msg.what = 1;
									handler.sendMessage(msg);
									ToastUtils.showToast("获取成功!");
								} else {
									ToastUtils.showToast(jsonObj
											.getString("errorMsg"));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onPrePost() {
						pd = new ProgressDialog(HealthTrend.this);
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

	private void initView() {
		tv_trend = (TextView) findViewById(R.id.tv_trend);
		tv_trend.setText("体重走势");
		btn_previous = (ImageButton) findViewById(R.id.btn_previous);
		btn_next = (ImageButton) findViewById(R.id.btn_next);
		trend_view_pager = (NoScrollViewPager) findViewById(R.id.trend_view_pager);
		weathTrend = new WeathTrend();
		// setsid is called on the WeathTrend class, not on the instance created above.
		WeathTrend.setsid(student.getSid());
		fatTrend = new FatTrend();
		waistlineTrend = new WaistlineTrend();
		bulmonaryTrend = new BulmonaryTrend();

		// Array order fixes the page index: 0 weight, 1 fat, 2 waistline, 3 lung capacity. The
		// titles set in both button switches follow this same order.
		fragments = new Fragment[] { weathTrend, fatTrend, waistlineTrend,
				bulmonaryTrend };
		// getItem hands back the instances held in fragments, so the objects the Handler plots
		// into are the ones the pager shows.
		FragmentPagerAdapter adapter = new FragmentPagerAdapter(
				getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return fragments[position];
			}

			@Override
			public int getCount() {
				return fragments.length;
			}
		};
		trend_view_pager.setAdapter(adapter);
		btn_previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Previous steps back one page and wraps from 0 to 3; for example, index 2 becomes
				// 1 and the title becomes the fat trend.
				switch (index) {
				case 0:
					index = 3;
					tv_trend.setText("肺活量走势");
					trend_view_pager.setCurrentItem(index, true);
					break;
				case 1:
					index = 0;
					tv_trend.setText("体重走势");
					trend_view_pager.setCurrentItem(index, true);
					break;
				case 2:
					index = 1;
					tv_trend.setText("体脂走势");
					trend_view_pager.setCurrentItem(index, true);
					break;
				case 3:
					index = 2;
					tv_trend.setText("腰围走势");
					trend_view_pager.setCurrentItem(index, true);
					break;

				// Not reached, since index only ever holds 0 to 3.
				default:
					break;
				}
			}
		});
		btn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Next steps forward one page, 0→1→2→3, and wraps from 3 back to 0 with the weight
				// title.
				switch (index) {
				case 0:
					index = index + 1;
					tv_trend.setText("体脂走势");
					trend_view_pager.setCurrentItem(index, true);
					break;
				case 1:
					index = index + 1;
					tv_trend.setText("腰围走势");
					trend_view_pager.setCurrentItem(index, true);
					break;
				case 2:
					index = index + 1;
					tv_trend.setText("肺活量走势");
					trend_view_pager.setCurrentItem(index, true);
					break;
				case 3:
					index = 0;
					tv_trend.setText("体重走势");
					trend_view_pager.setCurrentItem(index, true);
					break;

				default:
					break;
				}
			}
		});
	}
}
