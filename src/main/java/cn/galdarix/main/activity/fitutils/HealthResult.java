/*
 * Shows and edits one student's body targets: goal weight, fat loss, cycle, muscle gain and
 * monthly fat loss. When the starting intent carries a Student, it loads the list cached under
 * "HealthResult" plus the sid, shows its first entry, then fetches the targets from the server,
 * overwrites that cache and redraws. Each target row opens the DialogUtils edit screen, and the
 * typed value comes back through onActivityResult into that row's TextView. commit checks that
 * four fields are filled, then commitvalue posts all five values with the sid and, on success,
 * opens StudentListActivity and closes this screen.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.domain.Student;
import cn.galdarix.main.task.HttpGetTask;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.utils.DialogUtils;
import cn.galdarix.main.utils.Logger;
import cn.galdarix.main.utils.MyACache;
import cn.galdarix.main.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthResult extends BaseActivity {

	/**
	 * Distinct request codes let onActivityResult tell which row's dialog answered.
	 */
	private static final int REQUEST_CODE_GOAL_WEIGHT = 1;
	private static final int REQUEST_CODE_DEL_FAT = 2;
	private static final int REQUEST_CODE_GOAL_CYCLE = 3;
	private static final int REQUEST_CODE_MONTH_DEL = 4;
	private static final int REQUEST_CODE_ADD_MUSCLE = 5;
	/**
	 * Snapshots taken from the views in commit and read by commitvalue when it builds the request.
	 */
	private String goal_weightvalue;
	private String del_fatvalue;
	private String goal_cyclevalue;
	private String add_musclevalue;
	private TextView goal_weight;//目标体重
	private TextView del_fat;//减脂目标
	private TextView goal_cycle;//目标周期
	private TextView add_muscle;//增加肌肉
	private TextView month_del;//月均减脂
	/**
	 * Holds at most one Student after a response; the cache stores it as a one-element list.
	 */
	private List<Student> datall = new ArrayList<Student>();
	private String report;
	private LinearLayout ll_index4;
	private ProgressDialog pd;
	private String sid;
	/**
	 * Holds the target values shown; it comes from the cache or is created on the first successful
	 * response.
	 */
	private Student students;
	/**
	 * Taken from the intent; only its sid is used.
	 */
	private Student student;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_result);
		student =(Student) getIntent().getSerializableExtra("student");
		// Without a Student extra only this sid is set, and nothing is loaded, so every field
		// starts empty.
		sid = getIntent().getStringExtra("sid");
		goal_weight = (TextView) findViewById(R.id.goal_weight);//目标体重
		del_fat =(TextView) findViewById(R.id.del_fat);//减脂目标
		goal_cycle =(TextView) findViewById(R.id.goal_cycle);//目标周期
		add_muscle =(TextView) findViewById(R.id.add_muscle);//增加肌肉
		month_del =(TextView) findViewById(R.id.month_del);//月均减脂
		if(student!=null){//尝试获取上个界面传来的数据
			sid = student.getSid();
			// The cache key includes sid, so sid must be assigned before getCache runs.
			getCache();
			//当打开非新增展示用户时  不需要连接资料
			ll_index4 = (LinearLayout) findViewById(R.id.ll_index4);
			ll_index4.setVisibility(View.GONE);
			if(datall.size() > 0){//尝试获取缓存并加载
				students = datall.get(0);
				setData();
			}
			// Runs after the cache load so fresh server values replace the cached ones.
			getHealthData();//尝试网络获取
		} 
	}
	/**
	 * 网络获取数据
	 */
	private void getHealthData() {
		HttpGetTask task = new HttpGetTask(HealthResult.this, new HttpGetTask.OnGetListener() {
			@Override
			public void onResult(String json) {
				Logger.e("12", json);
				if(json!=null){
					try {
						JSONObject jsonObj = new JSONObject(json);
						int resultCode = jsonObj.getInt("code");
						if(resultCode>0){
							Toast.makeText(HealthResult.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT)
									.show();
						}else{
							try {
								JSONObject data = jsonObj.getJSONObject("data");
									// Reuses the cached Student when there is one, so any of its
									// fields not set from the response keep their values.
									if(students==null){
										students = new Student();
									}
									students.setWeight(data.getString("weight")); 
									students.setFat(data.getString("fat")); 
									students.setCycle(data.getString("cycle")); 
									students.setMuscle(data.getString("muscle"));
									students.setMonthFat(data.getString("monthFat"));
									// Replaces the cache with a one-element list holding the
									// updated Student.
									datall.clear();
									datall.add(students);
									MyACache myAcache = new MyACache(HealthResult.this);
									myAcache.SaveObject("HealthResult"+ sid, datall);
									setData();
							} catch (JSONException e) {
								// A missing key in data is only logged, with no toast; the values
								// set before it stay on students but are neither cached nor shown.
								e.printStackTrace();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(HealthResult.this,"\u6570\u636e\u8fd4\u56de\u683c\u5f0f\u9519\u8bef",Toast.LENGTH_SHORT).show();
					}
				}
			}
			@Override
			public void onPreGet() {
			}
		});
		// The sid is appended to the query string as is.
		String url =Constant.URL_HOST + Constant.TARGET_INFO + "?sid="+sid ;
		task.execute(url);

	}

	/**
	 * 传入数据
	 */
	private void setData() {
		// Needs students to be non-null; it is called only after students has been assigned.
		goal_weight.setText(students.getWeight());
		del_fat.setText(students.getFat());
		goal_cycle.setText(students.getCycle());
		add_muscle.setText(students.getMuscle());
		month_del.setText(students.getMonthFat());
	}
	/**
	 * 获取上次缓存的数据
	 */
	private void getCache() {
		MyACache myAcache = new MyACache(this);
		@SuppressWarnings("unchecked")
		ArrayList<Student> arry = (ArrayList<Student>) myAcache.readObject("HealthResult"+ sid);
		if (arry != null) {
			datall = arry;
		}
	}


	/**
	 * 获取数据
	 * @param v
	 */
	public void getData(View v) {
		Intent intent =new Intent(getApplicationContext(),DialogUtils.class);
		// For any other view id the code stays 0 and the dialog still opens, but onActivityResult
		// has no case for 0.
		int requestcode = 0;
		switch (v.getId()) {
		case R.id.ll_goal_weight://目标体重
			requestcode=REQUEST_CODE_GOAL_WEIGHT;
			intent.putExtra("type","edit");
			intent.putExtra("number","num");
			intent.putExtra("hint", "\u8bf7\u8f93\u5165\u76ee\u6807\u4f53\u91cd");
			intent.putExtra("title", "\u76ee\u6807\u4f53\u91cd\uff08kg\uff09");
			// Passes the row's current text under "input" along with the title and hint for that
			// row.
			intent.putExtra("input", goal_weight.getText());
			break;
		case R.id.ll_del_fat://减脂目标
			requestcode=REQUEST_CODE_DEL_FAT;
			intent.putExtra("type","edit");
			intent.putExtra("number","num");
			intent.putExtra("hint", "\u8bf7\u8f93\u5165\u51cf\u8102\u76ee\u6807");
			intent.putExtra("title", "\u51cf\u8102\u76ee\u6807\uff08kg\uff09");
			intent.putExtra("input", del_fat.getText());
			break;
		case R.id.ll_goal_cycle://目标周期
			intent = new Intent(this, DialogUtils.class);
			requestcode=REQUEST_CODE_GOAL_CYCLE;
			intent.putExtra("type","edit");
			intent.putExtra("number","num");
			intent.putExtra("hint", "\u8bf7\u8f93\u5165\u76ee\u6807\u5468\u671f");
			intent.putExtra("title", "\u76ee\u6807\u5468\u671f\uff08\u6708\uff09");
			intent.putExtra("input", goal_cycle.getText());
			break;
		case R.id.ll_month_del://月均减脂
			requestcode=REQUEST_CODE_MONTH_DEL;
			intent.putExtra("type","edit");
			intent.putExtra("number","num");
			intent.putExtra("hint", "\u8bf7\u8f93\u5165\u6708\u5747\u51cf\u8102");
			intent.putExtra("title", "\u6708\u5747\u51cf\u8102\uff08kg\uff09");
			intent.putExtra("input", month_del.getText());
			break;
		case R.id.ll_add_muscle://需要添加肌肉
			requestcode=REQUEST_CODE_ADD_MUSCLE;
			intent.putExtra("type","edit");
			intent.putExtra("number","num");
			intent.putExtra("hint", "\u8bf7\u8f93\u5165\u589e\u52a0\u808c\u8089");
			intent.putExtra("title", "\u589e\u52a0\u808c\u8089\uff08kg\uff09");
			intent.putExtra("input", add_muscle.getText());
			break;
		}		

		startActivityForResult(intent,requestcode);	
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled dialog leaves every field as it was.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case REQUEST_CODE_GOAL_WEIGHT://目标体重
				// Both branches set the same text, so an empty or null result clears the field,
				// since TextView shows null as empty.
				report = data.getStringExtra("edit");//接受拨动转发来的EDIT
				if(!TextUtils.isEmpty(report)){
					goal_weight.setText(report);

				}else{
					goal_weight.setText(report);

				}
				break;
			case REQUEST_CODE_DEL_FAT://减脂目标
				report = data.getStringExtra("edit");//接受拨动转发来的EDIT
				if(!TextUtils.isEmpty(report)){
					del_fat.setText(report);
				}else{
					del_fat.setText(report);
				}
				break;
			case REQUEST_CODE_GOAL_CYCLE://目标周期
				report = data.getStringExtra("edit");//接受拨动转发来的EDIT
				if(!TextUtils.isEmpty(report)){
					goal_cycle.setText(report);

				}else{
					goal_cycle.setText(report);

				}
				break;
			case REQUEST_CODE_MONTH_DEL://月均减脂
				report = data.getStringExtra("edit");//接受拨动转发来的EDIT
				month_del.setText(report);
				break;
			case REQUEST_CODE_ADD_MUSCLE://增加肌肉
				report = data.getStringExtra("edit");//接受拨动转发来的EDIT
				if(!TextUtils.isEmpty(report)){
					add_muscle.setText(report);
				}else{
					add_muscle.setText(report);
				}
				break;

			default:
				break;
			}

		}

	}

	/**
	 * 提交数据
	 */
	private void commitvalue() {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("sid", sid));
		// These values come from commit's snapshot, while monthFat is read from its view here and
		// may be empty because commit does not check it.
		paramList.add(new BasicNameValuePair("weight",goal_weightvalue));
		paramList.add(new BasicNameValuePair("fat",del_fatvalue));
		paramList.add(new BasicNameValuePair("muscle", add_musclevalue));
		paramList.add(new BasicNameValuePair("cycle",goal_cyclevalue));
		paramList.add(new BasicNameValuePair("monthFat", month_del.getText().toString().trim()));
		HttpPostTask task = new HttpPostTask(HealthResult.this, paramList, new HttpPostTask.OnPostListener() {
			@Override
			public void onResult(String json) {
				// Closes the progress dialog opened in onPrePost before handling the answer.
				pd.dismiss();
				if(json!=null){
					try {
						JSONObject jsonObj = new JSONObject(json);
						int resultCode = jsonObj.getInt("code");
						if(resultCode>0){
							ToastUtils.showToast(jsonObj.getString("errorMsg"));
						}else{
							// On success the student list is opened and this screen finishes; a
							// format error is only logged.
							ToastUtils.showToast("\u5f55\u5165\u6210\u529f!");
							Intent intent =new Intent(HealthResult.this,StudentListActivity.class);
							startActivity(intent);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onPrePost() {
				// A new dialog is made for each submission, and touching outside it does not close
				// it.
				pd = new ProgressDialog(HealthResult.this);
				pd.setCanceledOnTouchOutside(false);
				// The cancel listener is empty, so cancelling only closes the dialog.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
				pd.setMessage("\u63d0\u4ea4\u4e2d...");
				pd.show();
			}
		});
		task.execute(Constant.URL_HOST + Constant.ADDTARGET);
	}
	/**
	 * 点击提交对数据进行验证
	 * @param v
	 */
	
	public void commit(View v){
		goal_weightvalue = goal_weight.getText().toString().trim();
		del_fatvalue = del_fat.getText().toString().trim();
		goal_cyclevalue = goal_cycle.getText().toString().trim();
		add_musclevalue = add_muscle.getText().toString().trim();
		// Only these four values are required; the monthly fat loss value may be left empty.
		if(TextUtils.isEmpty(goal_weightvalue)||TextUtils.isEmpty(del_fatvalue)||TextUtils.isEmpty(goal_cyclevalue)||TextUtils.isEmpty(add_musclevalue)){
			ToastUtils.showLongToast("\u8bf7\u8f93\u5165\u5b8c\u6574\u4fe1\u606f");
		}else {
			commitvalue();
		}
	}

}
