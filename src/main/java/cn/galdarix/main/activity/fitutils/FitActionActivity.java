/*
 * Shows the actions under one group, whose id arrives as the pid intent extra, and lets the user
 * add or delete them over the network. onCreate wires the views and reads pid, shows any cached
 * list for that pid, then fetches the list; each successful fetch rewrites both the adapter and
 * the cache. Adding goes through a DialogUtils edit screen whose result triggers a POST and then a
 * fresh fetch. Deleting goes from the adapter's delete callback through a confirmation dialog to a
 * GET request that drops the row locally on success. dataList is the one list shared by all these
 * paths and handed to the adapter.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.adapter.FitActionAdapter;
import cn.galdarix.main.domain.FitGroup;
import cn.galdarix.main.task.HttpGetTask;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.utils.DialogUtils;
import cn.galdarix.main.utils.HttpHelper;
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
 * 动作界面
 * 
 * 添加动作：点击按钮，弹出输入框，输入动作名称，点击确定按钮，联网添加
 * 删除动作：弹出提示框，点击确定删除，联网进行删除操作
 */
public class FitActionActivity extends BaseActivity implements View.OnClickListener, FitActionAdapter.DelActionListener {
	private ListView lv_fit_action;
	private FitActionAdapter adapter;
	private ImageView iv_add_action;// 添加动作按钮
	/**
	 * Replaced by the cached list in getCache, then cleared and refilled in place by each fetch;
	 * delGroup removes from it by position, so its order must match what the adapter shows.
	 */
	private List<FitGroup> dataList = new ArrayList<FitGroup>();
	/**
	 * Group id from the launching intent; it keys the cache, filters the list request and is sent
	 * with new actions. It is set in initView, so it is null before that runs.
	 */
	private String pid;
	/**
	 * Request code sent with the name dialog and matched in onActivityResult.
	 */
	private static int ADDACTION = 1;// 添加动作请求码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fitaction);
		// initView must run first: getCache needs the adapter, and both getCache and getData need
		// pid.
		initView();
		getCache();
		getData();
	}

	// 取缓存数据
	private void getCache() {
		MyACache myAcache = new MyACache(this);
		// Each pid has its own cache entry, e.g. pid "5" reads key FitActionActivity5; a missing
		// entry leaves the empty list in place.
		List<FitGroup> list = (List<FitGroup>) myAcache.readObject("FitActionActivity" + pid);
		if (list != null) {
			dataList = list;
			adapter.upData(dataList);
		}
	}

	private void getData() {
		HttpGetTask task = new HttpGetTask(FitActionActivity.this, new HttpGetTask.OnGetListener() {

			@Override
			public void onPreGet() {
			}

			@Override
			public void onResult(String result) {
				try {
					if (result != null) {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						// Any positive code is a server error shown as a toast; zero or negative
						// counts as success. A null result is dropped with no message.
						if (resultCode > 0) {
							Toast.makeText(FitActionActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT)
									.show();
						} else {
							JSONArray jsonArr = jsonObj.getJSONArray("data");
							// An empty data array empties the shown and cached list too.
							dataList.clear();
							for (int i = 0; i < jsonArr.length(); i++) {
								// Worked example: data [{"id":"3","name":"Squat"}] yields one
								// FitGroup with id 3 and name Squat; a missing id or name throws
								// JSONException and shows the format toast.
								JSONObject obj = (JSONObject) jsonArr.opt(i);
								FitGroup fitGroup = new FitGroup();
								fitGroup.setId(obj.getString("id"));
								fitGroup.setName(obj.getString("name"));
								dataList.add(fitGroup);
							}
							MyACache myAcache = new MyACache(FitActionActivity.this);
							// The cache is written before the adapter update, so the next onCreate
							// starts from this list.
							myAcache.SaveObject("FitActionActivity" + pid, dataList);

							adapter.upData(dataList);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(FitActionActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Pairs the parameter name pid with this screen's pid value.
		String url = HttpHelper.buildGetUrl(Constant.URL_ACTGRO_LIST, HttpHelper.helpStringToArray("pid"),
				HttpHelper.helpStringToArray(pid));
		task.execute(url);
	}

	private void initView() {
		iv_add_action = (ImageView) findViewById(R.id.iv_add_action);
		iv_add_action.setOnClickListener(this);

		lv_fit_action = (ListView) findViewById(R.id.lv_fit_action);
		adapter = new FitActionAdapter(FitActionActivity.this);
		adapter.setDelListener(this);
		lv_fit_action.setAdapter(adapter);
		pid = getIntent().getStringExtra("pid");
		boolean flag = getIntent().getBooleanExtra("flag", false);
		// Only when flag is true do rows react to taps; otherwise the list has no item click
		// listener.
		if (flag) {
			lv_fit_action.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ToastUtils.showToast("跳转回任务计划");
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_add_action:
			// 弹出对话框输入
			Intent intent = new Intent(FitActionActivity.this, DialogUtils.class);
			intent.putExtra("type", "edit");
			intent.putExtra("title", "添加动作");
			intent.putExtra("hint", "请输入动作名称");
			startActivityForResult(intent, ADDACTION);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled dialogs and other request codes are ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == ADDACTION) {
				// 添加动作网络请求
				String groupName = data.getStringExtra("edit");
				// isEmpty also covers a null extra, so nothing is posted without a name.
				if (TextUtils.isEmpty(groupName)) {
					ToastUtils.showToast("动作名称不能为空");
				} else {
					addAction(groupName);
				}
			}
		}
	}

	private void addAction(String groupName) {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("name", groupName));
		// Sending pid attaches the new action to the group shown on this screen.
		paramList.add(new BasicNameValuePair("pid", pid));
		HttpPostTask task = new HttpPostTask(this, paramList, new HttpPostTask.OnPostListener() {

			@Override
			public void onPrePost() {
			}

			@Override
			public void onResult(String result) {
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode > 0) {
							Toast.makeText(FitActionActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT)
									.show();
						} else {
							// On success the list is refetched instead of inserting the row
							// locally, so the new action's id comes from the server.
							getData();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(FitActionActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		task.execute(Constant.URL_HOST + Constant.URL_ADD_ACTION);
	}

	// 删除动作
	private void deldialog(final String aid, final int location) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("确定删除动作");
		builder.setMessage("是否确认删除XXX");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The request is sent only after confirmation; cancelling just closes the dialog.
				delGroup(aid, location);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void delGroup(String aid, final int location) {
		HttpGetTask task = new HttpGetTask(FitActionActivity.this, new HttpGetTask.OnGetListener() {

			@Override
			public void onResult(String result) {
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode > 0) {
							Toast.makeText(FitActionActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT)
									.show();
						} else {
							// Removes by index, so location must still point to the chosen row; a
							// positive code leaves the list untouched.
							dataList.remove(location);
							// The cache is not rewritten here, so it keeps the deleted row until
							// the next successful fetch.
							adapter.upData(dataList);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(FitActionActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onPreGet() {
			}
		});
		String url = HttpHelper.buildGetUrl(Constant.URL_DEL_ACTGRO, HttpHelper.helpStringToArray("aid"),
				HttpHelper.helpStringToArray(aid));
		task.execute(url);
	}

	@Override
	public void delAction(String aid, int location) {
		deldialog(aid, location);
	}
}
