/*
 * Shows a student's previous and latest fitness assessment side by side, with a button that moves
 * on to EffectResult. onCreate loads the shared list datall from a per-student cache, binds the
 * views and shows the cached pair at once, then refreshes from the server. getLastData fetches the
 * previous record (type 2). Only when one arrives does it chain into getNewData for the latest
 * record (type 1), so index 0 holds the previous record and index 1 the latest. getNewData then
 * redraws through setData and writes the pair back to the cache.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.domain.Assess;
import cn.galdarix.main.domain.Student;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.utils.Logger;
import cn.galdarix.main.utils.MyACache;
import cn.galdarix.main.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 体测结果
 *          
 * 类名称：AssessResult.java
 */
public class AssessResult extends BaseActivity {

	// 上一次
	private TextView last_resting_heart;// 静息心率
	private TextView last_high_pressure;// 高压
	private TextView last_low_pressure;// 低压
	private TextView last_pulmonary;// 肺活量
	private TextView last_weight;// 体重
	private TextView last_chest_circumference;// 胸围
	private TextView last_waistline;// 腰围
	private TextView last_hipline;// 臀围
	private TextView last_Oberschenkel;// 大腿
	private TextView last_thigh_lower;// 小腿
	private TextView last_arm;// 最大臂围
	private TextView last_fat;// 体脂率
	private TextView last_bmr;// 基础代谢
	private TextView last_arm_low;// 最小臂围
	// 最新一次
	private TextView new_resting_heart;// 静息心率
	private TextView new_high_pressure;// 高压
	private TextView new_low_pressure;// 低压
	private TextView new_pulmonary;// 肺活量
	private TextView new_weight;// 体重
	private TextView new_chest_circumference;// 胸围
	private TextView new_waistline;// 腰围
	private TextView new_hipline;// 臀围
	private TextView new_Oberschenkel;// 大腿
	private TextView new_thigh_lower;// 小腿
	private TextView new_arm;// 最大臂围
	private TextView new_fat;// 体脂率
	private TextView new_bmr;// 基础代谢
	private TextView new_arm_low;// 最小臂围
	private ImageView btn_post_effect;// 提交建议

	private Student student;
	/**
	 * Holds the previous record at index 0 and the latest at index 1. getCache replaces it
	 * wholesale with the cached list, and the two requests clear and refill it.
	 */
	private List<Assess> datall = new ArrayList<>();
	/**
	 * Shared by both requests: each onPrePost replaces it with a new dialog and the matching
	 * onResult dismisses it. getNewData only starts from inside getLastData's result, after the
	 * first dialog is dismissed, so one field is enough.
	 */
	private ProgressDialog pd;
	/**
	 * Taken from the intent's "type" extra; only the value "stu" is checked.
	 */
	private String type;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_assess_result);
		// The student extra must be present, because its sid forms the cache key and is sent with
		// both requests.
		student = (Student) getIntent().getSerializableExtra("student");
		type = getIntent().getStringExtra("type");
		getCache();
		// Views are bound before setData can run, since setData writes straight into them.
		initView();
		// A null "type" extra throws here, so callers must always pass it; "stu" hides the
		// submit-advice button and its label.
		if(type.equals("stu")){
			btn_post_effect.setVisibility(View.GONE);
			findViewById(R.id.tv_post_effect).setVisibility(View.GONE);
		}
		// setData reads indices 0 and 1. A cached list is only written by getNewData after both
		// records are added, so a cached list holds the full pair.
		if(datall.size() > 0){
			setData();
		}
		// The refresh runs whether or not a cache was found. Cached values stay on screen until a
		// new pair arrives, and they remain if either request returns nothing.
		getLastData();
	}

	/**
	 * 
	 *  【简要描述】：显示上一次与最新一次的体测数据
	 */
	private void setData() {
		// Every last_* view takes its text from index 0 and every new_* view from index 1. The
		// list must hold at least two entries or get(1) throws.
		last_resting_heart.setText(datall.get(0).getHeartRate());
		new_resting_heart.setText(datall.get(1).getHeartRate());
		
		last_high_pressure.setText(datall.get(0).getBloodPressureMax());
		new_high_pressure.setText(datall.get(1).getBloodPressureMax());
		
		last_low_pressure.setText(datall.get(0).getBloodPressureMin());
		new_low_pressure.setText(datall.get(1).getBloodPressureMin());
		
		last_pulmonary.setText(datall.get(0).getLungCapacity());
		new_pulmonary.setText(datall.get(1).getLungCapacity());
		
		last_weight.setText(datall.get(0).getWeight());
		new_weight.setText(datall.get(1).getWeight());
		
		last_chest_circumference.setText(datall.get(0).getChest());
		new_chest_circumference.setText(datall.get(1).getChest());
		
		last_waistline.setText(datall.get(0).getWaist());
		new_waistline.setText(datall.get(1).getWaist());
		
		last_hipline.setText(datall.get(0).getHip());
		new_hipline.setText(datall.get(1).getHip());
		
		last_Oberschenkel.setText(datall.get(0).getLegMax());
		new_Oberschenkel.setText(datall.get(1).getLegMax());
		
		last_thigh_lower.setText(datall.get(0).getLegMin());
		new_thigh_lower.setText(datall.get(1).getLegMin());
		
		last_arm.setText(datall.get(0).getArmMax());
		new_arm.setText(datall.get(1).getArmMax());
		
		last_fat.setText(datall.get(0).getFat());
		new_fat.setText(datall.get(1).getFat());
		
		last_bmr.setText(datall.get(0).getBmr());
		new_bmr.setText(datall.get(1).getBmr());
		
		last_arm_low.setText(datall.get(0).getArmMin());
		new_arm_low.setText(datall.get(1).getArmMin());
	}

	/**
	 * 
	 *  【简要描述】：获取最新一次的体测
	 */
	private void getNewData() {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("sid", student.getSid()));
		// Type "1" with limit "1" asks the effect list endpoint for the single latest assessment.
		paramList.add(new BasicNameValuePair("type", "1"));
		paramList.add(new BasicNameValuePair("limit", "1"));
		HttpPostTask task = new HttpPostTask(AssessResult.this, paramList, new HttpPostTask.OnPostListener() {
			@Override
			public void onResult(String result) {
				Logger.e("result1111", result);
				pd.dismiss();
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						// A positive code is treated as a server error and shown as a toast; zero
						// or below is treated as success.
						if (resultCode > 0) {
							ToastUtils.showToast(jsonObj.getString("errorMsg"));
						} else {
							JSONArray array = jsonObj.getJSONArray("data");
							// With an empty list, datall keeps only the previous record, so
							// nothing is drawn or cached.
							if(array.length() != 0){
							JSONObject obj = (JSONObject) array.opt(0);
							Assess assess = new Assess();
							// getString throws JSONException when a key is missing, which abandons
							// the whole record in the catch below.
							assess.setSid(obj.getString("sid"));
							assess.setWeight(obj.getString("weight"));
							assess.setChest(obj.getString("chest"));
							assess.setWaist(obj.getString("waist"));
							assess.setHip(obj.getString("hip"));
							assess.setLegMax(obj.getString("legMax"));
							assess.setLegMin(obj.getString("legMin"));
							assess.setArmMax(obj.getString("armMax"));
							assess.setArmMin(obj.getString("armMin"));
							assess.setFat(obj.getString("fat"));
							assess.setBmr(obj.getString("bmr"));
							assess.setHeartRate(obj.getString("heartRate"));
							assess.setBloodPressureMax(obj.getString("bloodPressureMax"));
							assess.setBloodPressureMin(obj.getString("bloodPressureMin"));
							assess.setLungCapacity(obj.getString("lungCapacity"));
							assess.setStatus(obj.getString("status"));
							assess.setCtime(obj.getString("ctime"));
							assess.setPuid(obj.getString("puid"));
							// Appended after the record added by getLastData, which makes this
							// index 1 as setData expects.
							datall.add(assess);
							setData();
							Logger.e("1", datall.size()+"");
							Logger.e("2", datall.get(0).getFat()+"");
							Logger.e("2", datall.get(1).getFat()+"");
							MyACache myAcache = new MyACache(AssessResult.this);
							// The key includes the sid, so each student has a separate cached
							// pair, which getCache reads back on the next visit.
							myAcache.SaveObject("AssessResult"+student.getSid(), datall);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onPrePost() {
				pd = new ProgressDialog(AssessResult.this);
				pd.setCanceledOnTouchOutside(false);
				// The cancel listener does nothing, so cancelling only closes the dialog and the
				// request keeps running. Touches outside the dialog cannot cancel it.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
				pd.setMessage("获取中...");
				pd.show();
			}
		});
		task.execute(Constant.URL_HOST + Constant.EFFECT_LIST);
	}

	/**
	 * 
	 *  【简要描述】：获取上一次体测数据
	 */
	private void getLastData() {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("sid", student.getSid()));
		// Type "2" with limit "1" asks for the single previous assessment.
		paramList.add(new BasicNameValuePair("type", "2"));
		paramList.add(new BasicNameValuePair("limit", "1"));
		HttpPostTask task = new HttpPostTask(AssessResult.this, paramList, new HttpPostTask.OnPostListener() {
			@Override
			public void onResult(String result) {
				Logger.e("result1111", result);
				pd.dismiss();
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode > 0) {
							ToastUtils.showToast(jsonObj.getString("errorMsg"));
						} else {
							JSONArray array = jsonObj.getJSONArray("data");
							if(array.length() != 0){
								// Clearing only once the server has a record keeps the cached pair
								// when it has none. From here datall stays short of two entries
								// until getNewData adds the latest. If parsing then throws, it is
								// left empty and getNewData never runs.
								datall.clear();
							JSONObject obj = (JSONObject) array.opt(0);
							Assess assess = new Assess();
							assess.setSid(obj.getString("sid"));
							assess.setWeight(obj.getString("weight"));
							assess.setChest(obj.getString("chest"));
							assess.setWaist(obj.getString("waist"));
							assess.setHip(obj.getString("hip"));
							assess.setLegMax(obj.getString("legMax"));
							assess.setLegMin(obj.getString("legMin"));
							assess.setArmMax(obj.getString("armMax"));
							assess.setArmMin(obj.getString("armMin"));
							assess.setFat(obj.getString("fat"));
							assess.setBmr(obj.getString("bmr"));
							assess.setHeartRate(obj.getString("heartRate"));
							assess.setBloodPressureMax(obj.getString("bloodPressureMax"));
							assess.setBloodPressureMin(obj.getString("bloodPressureMin"));
							assess.setLungCapacity(obj.getString("lungCapacity"));
							assess.setStatus(obj.getString("status"));
							assess.setCtime(obj.getString("ctime"));
							assess.setPuid(obj.getString("puid"));
							datall.add(assess);
							Logger.e("1", datall.size()+"");
							Logger.e("2", datall.get(0).getFat()+"");
							// Chained here rather than started from onCreate, so the latest record
							// is always appended after the previous one.
							getNewData();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onPrePost() {
				pd = new ProgressDialog(AssessResult.this);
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
		task.execute(Constant.URL_HOST + Constant.EFFECT_LIST);
	}
	
	/**
	 * 
	 *  【简要描述】：初始化View
	 */
	private void initView() {
		//上次
		last_resting_heart = (TextView) findViewById(R.id.last_resting_heart);
		new_resting_heart = (TextView) findViewById(R.id.new_resting_heart);
		last_high_pressure = (TextView) findViewById(R.id.last_high_pressure);
		new_high_pressure = (TextView) findViewById(R.id.new_high_pressure);
		last_low_pressure = (TextView) findViewById(R.id.last_low_pressure);
		new_low_pressure = (TextView) findViewById(R.id.new_low_pressure);
		last_pulmonary = (TextView) findViewById(R.id.last_pulmonary);
		new_pulmonary = (TextView) findViewById(R.id.new_pulmonary);
		last_weight = (TextView) findViewById(R.id.last_weight);
		new_weight = (TextView) findViewById(R.id.new_weight);
		last_chest_circumference = (TextView) findViewById(R.id.last_chest_circumference);
		new_chest_circumference = (TextView) findViewById(R.id.new_chest_circumference);
		last_waistline = (TextView) findViewById(R.id.last_waistline);
		new_waistline = (TextView) findViewById(R.id.new_waistline);
		last_hipline = (TextView) findViewById(R.id.last_hipline);
		new_hipline = (TextView) findViewById(R.id.new_hipline);
		last_Oberschenkel = (TextView) findViewById(R.id.last_Oberschenkel);
		new_Oberschenkel = (TextView) findViewById(R.id.new_Oberschenkel);
		last_thigh_lower = (TextView) findViewById(R.id.last_thigh_lower);
		new_thigh_lower = (TextView) findViewById(R.id.new_thigh_lower);
		last_arm = (TextView) findViewById(R.id.last_arm);
		new_arm = (TextView) findViewById(R.id.new_arm);
		last_fat = (TextView) findViewById(R.id.last_fat);
		new_fat = (TextView) findViewById(R.id.new_fat);
		last_bmr = (TextView) findViewById(R.id.last_bmr);
		new_bmr = (TextView) findViewById(R.id.new_bmr);
		last_arm_low = (TextView) findViewById(R.id.last_arm_low);
		new_arm_low = (TextView) findViewById(R.id.new_arm_low);
		
		btn_post_effect = (ImageView) findViewById(R.id.btn_post_effect);
		btn_post_effect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the same student on to EffectResult and closes this screen, so going back
				// does not return here.
				startActivity(new Intent(AssessResult.this,EffectResult.class).putExtra("student", student));
				finish();
			}
		});
		
	}

	/**
	 * 
	 *  【简要描述】：获取缓存
	 */
	private void getCache(){
		MyACache myAcache = new MyACache(AssessResult.this);
		// The key matches the one written in getNewData. A null result leaves datall as its empty
		// initial list.
		List<Assess> arry = myAcache.readObject("AssessResult"+student.getSid());
		if( arry != null){
		datall = arry;
	}
}}
