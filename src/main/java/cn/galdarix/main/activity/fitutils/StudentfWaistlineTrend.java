/*
 * Shows a student's waistline trend as a line chart, first from cached values and then from the
 * server. onCreate reads the Student from the intent, initView finds the chart and wires the
 * previous and next buttons to StudentfFatTrend and StudentfBulmonaryTrend, and getCache loads the
 * list last saved under a key built from the student's sid. The cached strings are parsed into the
 * shared map, keyed 1, 2, 3 and so on, and handed to the chart. getdata then posts for up to ten
 * records; on a non-empty reply it rebuilds the map, saves the new waist list back to the cache
 * and sets up the chart again.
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

public class StudentfWaistlineTrend extends BaseActivity {

	Button BT_Add;
	MyChartView tu;
	private MyChartView trend;
	private Fragment[] fragments;
	private WeathTrend weathTrend;
	private FatTrend fatTrend;
	private BulmonaryTrend bulmonaryTrend;
	private WaistlineTrend waistlineTrend;
	private int index;
	private int currentTabIndex;
	private TextView tv_trend;
	private ImageButton btn_previous;
	private ImageButton btn_next;
	private ProgressDialog pd;
	private String waist;
	/**
	 * Chart points: the key is the 1-based position as a double and the value is the parsed waist
	 * reading. initView creates it, and onCreate and getdata fill it.
	 */
	HashMap<Double, Double> map;
	
	private List<String> weath = new ArrayList<String>();
	private List<String> fattrend = new ArrayList<String>();
	/**
	 * Waist strings from the last server reply, in reply order; they are saved to the cache as
	 * they are.
	 */
	private List<String> waistline = new ArrayList<String>();
	private List<String> bulmonary = new ArrayList<String>();
	private List<String> time = new ArrayList<String>();
    private String datatime;
    private String weight;
	private String fat;
	private String lungCapacity;
    
	
	private Student student;
	/**
	 * Cached waist strings; stays an empty list when nothing is cached for this sid.
	 */
	private List<String> datall=new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fithealth_trend);
		student = (Student) getIntent().getSerializableExtra("student");
		// initView must run before the loop below, because it creates map and sets trend.
		initView();		
		getCache();
		// 先用缓存数据绘制走势
		for (int i = 0; i < datall.size(); i++) {
				// Example: a cached ["80", "78.5"] gives points 1.0→80.0 and 2.0→78.5. An entry
				// that is not a number makes parseDouble throw NumberFormatException here.
				map.put(i+1D, Double.parseDouble(datall.get(i)));
			
		}
		// The same six chart settings are applied again in getdata after a reply, so a change to
		// one place needs the same change in the other.
		trend.setTotalvalue(200);
		trend.setPjvalue(20);
		trend.setMap(map);
		trend.setMargint(20);
		trend.setMarginb(50);
		trend.setMstyle(MyChartView.Mstyle.Line);		
		// Runs after the cached chart is set up, so the old points stay on screen until a reply
		// replaces them.
		getdata();//缓存走势数据		
	}
	
	private void getdata() {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("sid", student.getSid()));	
		// Asks for at most ten records of type "2" for this student.
		paramList.add(new BasicNameValuePair("type", "2"));
		paramList.add(new BasicNameValuePair("limit", "10"));
		HttpPostTask task = new HttpPostTask(this, paramList, new HttpPostTask.OnPostListener() {

			@Override
			public void onResult(String result) {
				Logger.e("result1111", result);
				pd.dismiss();
				try {
					if (result != null) {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						// A code above zero is an error whose errorMsg is shown; zero or below is
						// handled as success.
						if (resultCode > 0) {
							ToastUtils.showToast(jsonObj.getString("errorMsg"));
						} else {
							JSONArray array=jsonObj.getJSONArray("data");
							// An empty data array leaves the map, the cache and the chart
							// unchanged, so the cached points stay on screen.
							if(array.length()!=0)
							{
								map.clear();
								waistline.clear();
								for (int i = 0; i < array.length(); i++) {
									JSONObject obj=(JSONObject) array.opt(i);
									// An entry without a waist field throws JSONException, which
									// the catch below only prints.
									waist=obj.getString("waist");
									waistline.add(waist);
								}
								
								for (int i = 0; i < waistline.size(); i++) {
									map.put(i+1D, Double.parseDouble(waistline
											.get(i)));
								}
								MyACache myAcache = new MyACache(
										StudentfWaistlineTrend.this);
								// The key joins the class name and the sid, the same key getCache
								// reads, so each student gets a separate cached trend.
								myAcache.SaveObject("StudentfWaistlineTrend"+student.getSid(), waistline);
								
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

			@Override
			public void onPrePost() {
				pd = new ProgressDialog(StudentfWaistlineTrend.this);
				pd.setCanceledOnTouchOutside(false);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});

				pd.setMessage("获取中...");

				pd.show();
			}
		});
		String url = Constant.URL_HOST + Constant.EFFECT_LIST;
		task.execute(url);

	}
	

	
	
	private void initView() {
		trend = (MyChartView) findViewById(R.id.trend);
		trend.SetTuView(map, 200, 20, "", "cm", false);
		map = new HashMap<Double, Double>();
		tv_trend = (TextView) findViewById(R.id.tv_trend);
		tv_trend.setText("腰围走势");
		btn_previous = (ImageButton) findViewById(R.id.btn_previous);
		btn_next = (ImageButton) findViewById(R.id.btn_next);
		btn_previous.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// finish right after startActivity replaces this screen instead of stacking it;
				// the student is passed on under the same extra key.
				startActivity(new Intent(StudentfWaistlineTrend.this,
						StudentfFatTrend.class).putExtra("student", student));
				finish();
				overridePendingTransition(R.anim.tran_pre_in,
						R.anim.tran_pre_out);
			}
		});
		btn_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				startActivity(new Intent(StudentfWaistlineTrend.this,
						StudentfBulmonaryTrend.class).putExtra("student", student));
				finish();
				overridePendingTransition(R.anim.tran_next_in,
						R.anim.tran_next_out);
			}
		});
		
	}
	
	
	// 获得缓存
	private void getCache() {		
		MyACache myAcache = new MyACache(this);
		// readObject gives null when nothing is cached, and datall then keeps its empty list; the
		// raw list is read as strings in onCreate.
		List arry = myAcache.readObject("StudentfWaistlineTrend"+student.getSid());
				
		if (arry != null) {
		
			datall =  arry;
		}
	}
    }
