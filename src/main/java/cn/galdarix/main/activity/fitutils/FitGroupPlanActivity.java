/*
 * Lists student groups from a cached copy and then from the server, refreshing again on every
 * resume so groups created in GroupingActivity show up on return. The add control only opens
 * GroupingActivity; creation happens there. A long press on a row asks for confirmation with the
 * group's name, then sends a delete request with the gid under a progress dialog and removes the
 * row locally on success. dataList is shared by the fetch, the long-press handler and the delete
 * callback, and is the list handed to the adapter.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.adapter.FitPlanGroupAdapter;
import cn.galdarix.main.domain.FitGroup;
import cn.galdarix.main.task.HttpGetTask;
import cn.galdarix.main.utils.HttpHelper;
import cn.galdarix.main.utils.MyACache;
import cn.galdarix.main.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 学生分组计划
 * 
 * 长按删除分组(标注分组名称)：长按选项，弹出提示框，点击确定，联网进行删除操作，成功，删除该条数据；
 */
public class FitGroupPlanActivity extends BaseActivity implements FitPlanGroupAdapter.DelActionListener, View.OnClickListener {
	private ListView lv_student_group;
	private FitPlanGroupAdapter adapter;
	private LinearLayout lin_add_group;// 加号，添加分组
	/**
	 * Swapped for the cached list in getCache, then cleared and refilled by each fetch; rows are
	 * addressed by their index in it.
	 */
	private List<FitGroup> dataList = new ArrayList<FitGroup>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fit_plan);
		initView();

		// Must follow initView, which creates the adapter this hands the cached list to.
		getCache();

		getData();// 获取网络数据

	}

	// 取出上次缓存
	private void getCache() {
		MyACache myAcache = new MyACache(this);
		List<FitGroup> list = (List<FitGroup>) myAcache.readObject("FitGroupPlanActivity");
		if (list != null) {
			dataList = list;
			adapter.upData(dataList);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also runs right after onCreate, so the first display sends two requests; later calls
		// pick up changes made in GroupingActivity.
		getData();// 返回数据，网络刷新
	}

	// 获取已有学生分组
	private void getData() {
		HttpGetTask task = new HttpGetTask(FitGroupPlanActivity.this, new HttpGetTask.OnGetListener() {

			@Override
			public void onPreGet() {
			}

			@Override
			public void onResult(String result) {
				try {
					if (result != null) {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						// Positive codes are errors shown as toasts; zero or below is success. A
						// null result is ignored.
						if (resultCode > 0) {
							Toast.makeText(FitGroupPlanActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT)
									.show();
						} else {
							JSONArray jsonArr = jsonObj.getJSONArray("data");
							// An empty array empties the shown and cached groups too.
							dataList.clear();
							for (int i = 0; i < jsonArr.length(); i++) {
								// For example, [{"id":"9","name":"Morning"}] yields one FitGroup
								// with id 9 and name Morning.
								JSONObject obj = (JSONObject) jsonArr.opt(i);
								FitGroup fitGroup = new FitGroup();
								fitGroup.setId(obj.getString("id"));
								fitGroup.setName(obj.getString("name"));
								dataList.add(fitGroup);
							}

							MyACache myAcache = new MyACache(FitGroupPlanActivity.this);
							myAcache.SaveObject("FitGroupPlanActivity", dataList);
							adapter.upData(dataList);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(FitGroupPlanActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// The student-group list is requested with no parameters.
		String url = Constant.URL_HOST + Constant.URL_STUDENT_GROUP;
		task.execute(url);
	}

	private void initView() {
		lin_add_group = (LinearLayout) findViewById(R.id.lin_add_group);
		lin_add_group.setOnClickListener(this);

		lv_student_group = (ListView) findViewById(R.id.lv_student_group);
		adapter = new FitPlanGroupAdapter(this);
		// The adapter reports presses on its row control to delAction below.
		adapter.setDelListener(this);
		lv_student_group.setAdapter(adapter);
		lv_student_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Taps on a row do nothing; only the long press acts on a row.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});

		lv_student_group.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final String gid = dataList.get(position).getId();
				String name = dataList.get(position).getName();
				deldialog(gid, name, position);
				// Returning true consumes the long press, so no click is delivered for it.
				return true;
			}
		});
	}

	@Override
	public void delAction() {
		// The adapter's callback passes no id or position, so this can only show a toast.
		ToastUtils.showToast("编辑学员分组");
	}

	// 删除首页分组
	private void deldialog(final String gid, String name, final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("确定删除分组");
		builder.setMessage("是否确认删除" + name);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Delete is sent only after confirmation; cancel just closes the dialog.
				delStudentGroup(gid, position);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	// 删除学生分组
	private void delStudentGroup(String gid, final int position) {
		progress.setMessage("正在删除...");
		progress.show();
		HttpGetTask task = new HttpGetTask(FitGroupPlanActivity.this, new HttpGetTask.OnGetListener() {

			@Override
			public void onResult(String result) {
				// Dismissed before parsing, so the progress dialog closes on every onResult call,
				// even a null result.
				progress.dismiss();
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode > 0) {
							Toast.makeText(FitGroupPlanActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT)
									.show();
						} else {
							// Removes by the long-pressed index, and only when the code is zero or
							// less; the cache keeps the group until the next fetch.
							dataList.remove(position);
							adapter.upData(dataList);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(FitGroupPlanActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onPreGet() {
			}
		});
		// Sends the group id as the gid parameter to the student-group delete endpoint.
		String url = HttpHelper.buildGetUrl(Constant.URL_DEL_STUGROUP, HttpHelper.helpStringToArray("gid"),
				HttpHelper.helpStringToArray(gid));
		task.execute(url);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lin_add_group:
			// 跳转添加分组页面
			startActivity(new Intent(FitGroupPlanActivity.this, GroupingActivity.class));
			break;
		}
	}
}
