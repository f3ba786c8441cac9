/*
 * Collects a plan name and a start time and creates the plan on the server. The name comes back
 * from an edit dialog screen and the time from another screen, each told apart by its request
 * code. updata posts the name, the time text and the incoming sid. On success it opens the action
 * list for the new schedule id and closes this form.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.test.TestActivity;
import cn.galdarix.main.utils.DialogUtils;
import cn.galdarix.main.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AddNewPlanActivity extends BaseActivity implements View.OnClickListener, DateTimePickDialogUtil.TimeChoiseListener {
	private String planname,sid;
	private TextView tv_plan_name, tv_plan_time;
	/**
	 * Request codes 1 and 2 tell onActivityResult which screen answered.
	 */
	private static int ADDPLANNAME = 1,ADDPLANTIME = ADDPLANNAME + 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addnew_plan);
		// sid comes from the launching screen and is forwarded both to the server and to the next
		// screen.
		sid =  getIntent().getStringExtra("sid");
		initVeiw();
	}
	private void initVeiw() {
		findViewById(R.id.btn_ok).setOnClickListener(this);
		tv_plan_name = (TextView) findViewById(R.id.tv_plan_name);
		tv_plan_name.setOnClickListener(this);
		tv_plan_time = (TextView) findViewById(R.id.tv_plan_time);
		tv_plan_time.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		// One Intent serves both picker screens; the OK button never uses it.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_ok:
			updata();
			break;
		case R.id.tv_plan_name:
			intent.setClass(this, DialogUtils.class);
			intent.putExtra("type", "edit");
			intent.putExtra("title", "计划名称");
			intent.putExtra("hint", "请输入计划名称");
			startActivityForResult(intent, ADDPLANNAME);
			break;
		case R.id.tv_plan_time:
			intent.setClass(this, TestActivity.class);
			startActivityForResult(intent, ADDPLANTIME);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == ADDPLANNAME) {
				// The name is kept in a field because updata checks it; the time lives only in the
				// view's text.
				planname = data.getStringExtra("edit");
				tv_plan_name.setText(planname);
			} else if (requestCode == ADDPLANTIME) {
				String time =  data.getStringExtra("time");
				// An empty time leaves the previously shown time in place.
				if(!TextUtils.isEmpty(time)) {
					tv_plan_time.setText(time);
				}
			}
		}
	}

	/**
	 * 创建计划
	 */
	private void updata() {
		// Without a name no request is sent.
		if(TextUtils.isEmpty(planname)) {
			ToastUtils.showToast("计划名称不能为空");
		} else {
			progress.setMessage("正在创建...");
    		progress.show();
    		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
    		paramList.add(new BasicNameValuePair("name",planname));
    		// Whatever the time view shows is sent as stime, including its initial layout text if
    		// no time was picked.
    		paramList.add(new BasicNameValuePair("stime",tv_plan_time.getText().toString()));
    		paramList.add(new BasicNameValuePair("sid", sid));
    		HttpPostTask task = new HttpPostTask(this, paramList,
    				new HttpPostTask.OnPostListener() {

    					@Override
						public void onResult(String result) {
    						// Dismissed before parsing so every outcome closes the dialog.
    						progress.dismiss();
    						if (result != null) {
    							try {
    								JSONObject jsonObj = new JSONObject(result);
    								int resultCode = jsonObj.getInt("code");
    								if (resultCode > 0) {// 错误
    									Toast.makeText(AddNewPlanActivity.this, jsonObj.getString("errorMsg"),
    											Toast.LENGTH_SHORT).show();
    								} else {
    									// The new schid and the same sid go to the action list.
    									// finish keeps Back from returning to this form.
    									String schid = jsonObj.getJSONObject("data").getString("schid");
    									Intent intent = new Intent(AddNewPlanActivity.this,FitPlanActionListActivtiy.class);
    									intent.putExtra("schid", schid);
    									intent.putExtra("sid",sid);
    									startActivity(intent);
    									finish();
    								}
    							} catch (JSONException e) {
    								e.printStackTrace();
    								Toast.makeText(AddNewPlanActivity.this, "数据返回格式错误",
    										Toast.LENGTH_SHORT).show();
    							}
    						}
    					}

    					@Override
						public void onPrePost() {
    					}
    				});
    		String url = Constant.URL_HOST + Constant.URL_ADD_PLAN;
    		task.execute(url);
		}
	}

	@Override
	public void timeOk() {
		
	}
}
