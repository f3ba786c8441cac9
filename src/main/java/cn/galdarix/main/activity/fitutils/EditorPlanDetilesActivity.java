/*
 * Shows one fitness plan, identified by the schid extra, and lets the user change its name or
 * start time or open its action list. getData loads the plan's name, remark, start time and
 * actions into the labels and the list adapter; it runs from onCreate and again on every onResume.
 * Name and time edits come back through onActivityResult from separate screens and are kept in
 * planname and stime. upDataPlan posts both values together with schid, so changing one always
 * resends the current value of the other.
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
import cn.galdarix.main.adapter.FitPlanActionAdapter;
import cn.galdarix.main.domain.FitGroup;
import cn.galdarix.main.domain.ListForIntent;
import cn.galdarix.main.task.HttpGetTask;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.test.TestActivity;
import cn.galdarix.main.utils.DialogUtils;
import cn.galdarix.main.utils.HttpHelper;
import cn.galdarix.main.widget.UnScrollListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改健身方案
 */
public class EditorPlanDetilesActivity extends BaseActivity implements View.OnClickListener, DateTimePickDialogUtil.TimeChoiseListener
{
	private TextView tv_plan_name;
	private TextView tv_plan_time;
	private UnScrollListView lv_fit_action;
	/**
	 * Filled from the server reply and handed to the action-list screen when the add-action row is
	 * tapped.
	 */
	private List<FitGroup> actionList = new ArrayList<FitGroup>();
	private FitPlanActionAdapter adapter;
	private String schid;
	/**
	 * Request codes 0 and 1 for the two editing screens, told apart in onActivityResult.
	 */
	private static int EDITPLANNAME = 0;
	private static int EDITPLANTIME = EDITPLANNAME + 1;
	private String remark;
	private String stime;
	private String planname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editor_plan);
		schid = getIntent().getStringExtra("schid");
		initView();
		getData();
	}

	private void getData() {

		HttpGetTask task = new HttpGetTask(EditorPlanDetilesActivity.this, new HttpGetTask.OnGetListener() {

			@Override
			public void onResult(String result) {
				progress.dismiss();
				try {
					// A null result is ignored without any message; a code above 0 is a server
					// error whose errorMsg is shown.
					if (result != null) {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode > 0) {
							Toast.makeText(EditorPlanDetilesActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
						} else {
							JSONObject obj=jsonObj.getJSONObject("data");
							// The value is unused, but getString still throws if id is missing,
							// which sends the reply to the format-error toast.
							obj.getString("id");
							planname = obj.getString("name");
							remark = obj.getString("remark");
							stime = obj.getString("stime");
							tv_plan_name.setText(planname);
							tv_plan_time.setText(stime);
							JSONArray actionArry = obj.getJSONArray("actionList");
							// Clearing first makes each reload, including the one from onResume,
							// replace the list instead of appending to it.
							actionList.clear();
							for (int i = 0; i < actionArry.length(); i++) {
								JSONObject action = (JSONObject) actionArry.opt(i);
								FitGroup fitGroup = new FitGroup();
								fitGroup.setId(action.getString("id"));
								fitGroup.setSchaid(action.getString("schaid"));
								fitGroup.setName(action.getString("name"));
								fitGroup.setRepeat(action.getString("repeat"));
								fitGroup.setDuration(action.getString("duration"));
								actionList.add(fitGroup);
							}
							adapter.upData(actionList);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(EditorPlanDetilesActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onPreGet() {
			}
		});
		// Builds a GET url whose only query parameter is schid.
		String url = HttpHelper.buildGetUrl(Constant.URL_PLAN_MESSAGE, HttpHelper.helpStringToArray("schid"), HttpHelper.helpStringToArray(schid));
		task.execute(url);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		tv_plan_name = (TextView) findViewById(R.id.tv_plan_name);
		tv_plan_time = (TextView) findViewById(R.id.tv_plan_time);
		lv_fit_action = (UnScrollListView) findViewById(R.id.lv_fit_action);
		adapter = new FitPlanActionAdapter(this);
		lv_fit_action.setAdapter(adapter);
		findViewById(R.id.lin_add_action).setOnClickListener(this);
		tv_plan_name.setOnClickListener(this);
		tv_plan_time.setOnClickListener(this);
	}

	/**
	 * 点击
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.tv_plan_name:
			// The editing screen returns the typed text in the edit extra, read back under
			// EDITPLANNAME.
			intent.setClass(this, DialogUtils.class);
			intent.putExtra("type", "edit");
			intent.putExtra("title", "修改计划名称");
			intent.putExtra("hint", "请输入计划名称");
			startActivityForResult(intent, EDITPLANNAME);
			break;
		case R.id.tv_plan_time:
			// This screen returns the chosen start time in the time extra, read back under
			// EDITPLANTIME.
			intent.setClass(this, TestActivity.class);
			startActivityForResult(intent, EDITPLANTIME);
			break;
		case R.id.lin_add_action:
			// The loaded actions are wrapped in ListForIntent so they can be passed, together with
			// schid, to the action-list screen.
			ListForIntent listdata = new ListForIntent();
			listdata.setDataList(actionList);
			FitPlanActionListActivtiy.startPlanActionList(listdata, this, schid);
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled screens change nothing, and empty text from either screen is also ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == EDITPLANNAME) {
				if (!TextUtils.isEmpty(data.getStringExtra("edit"))) {
					planname = data.getStringExtra("edit");
					upDataPlan();
				}
			}
			else if (requestCode == EDITPLANTIME) {
				String time=data.getStringExtra("time");
				if (!TextUtils.isEmpty(time)) {
					// timeOk reads the time back from this label and saves it.
					tv_plan_time.setText(time);
					timeOk();
				}
			}
		}
	}

	/**
	 * 提交修改的计划
	 */
	private void upDataPlan() {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("schid", schid));
		paramList.add(new BasicNameValuePair("name", planname));
		// stime holds the last loaded or picked start time, so a rename sends the stored time back
		// unchanged.
		paramList.add(new BasicNameValuePair("stime", stime));

		HttpPostTask task = new HttpPostTask(EditorPlanDetilesActivity.this, paramList, new HttpPostTask.OnPostListener() {

			@Override
			public void onResult(String result) {
				progress.dismiss();
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode > 0) {
							Toast.makeText(EditorPlanDetilesActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
						} else {
							// The name label changes only after the server accepts the edit, while
							// the time label was already set before posting.
							tv_plan_name.setText(planname);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(EditorPlanDetilesActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
					}

				}
			}

			@Override
			public void onPrePost() {
			}
		});

		// 提交的API网址
		String url = Constant.URL_HOST + Constant.URL_EDIT_FITPLAN;
		task.execute(url);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and on every return to this screen, such as from the action list, so
		// the shown plan and actions are re-read from the server.
		getData();
	}

	/**
	 * 完成时间选择
	 */
	@Override
	public void timeOk() {
		// The time comes from the label rather than a parameter, so the label must already hold
		// the new time when this is called.
		stime=tv_plan_time.getText().toString();
		upDataPlan();
	}
}
