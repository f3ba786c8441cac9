/*
 * Lists the action groups and lets the user add one through a DialogUtils name screen, delete one
 * by long-pressing it, or tap one to open FitActionActivity for that group. The list starts from
 * the cached copy under a fixed key, then is fetched in onCreate and again in every onResume, so
 * returning from the action screen or the dialog refreshes it. Each successful fetch clears
 * dataList, refills it, saves it to the cache and hands it to the adapter. Adding posts the name
 * and refetches on success. Deleting shows a confirmation, then a progress dialog during the GET
 * request, and removes the row locally on success.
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
import cn.galdarix.main.adapter.FitGroupAdapter;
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
 * 分组界面：添加分组，长按删除分组
 */
public class FitGroupActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Read from the intent in initView and passed on to FitActionActivity.
	 */
	private boolean flag = false;
	private ImageView iv_add_group;// 添加分组
	private ListView lv_fit_group;
	private FitGroupAdapter adapter;
	/**
	 * The list the adapter shows and the click handlers index into; getCache may swap in the
	 * cached list object, and later fetches refill it in place.
	 */
	private List<FitGroup> dataList = new ArrayList<FitGroup>();
	/**
	 * Request code for the name dialog, checked in onActivityResult.
	 */
	private static int ADDGROUP = 1;// 添加分组请求码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fitgroup);

		initView();

		// Runs after initView because it hands the list to the adapter created there.
		getCache();
		
		getData();// 获取网络数据
	}

	// 取出上次缓存
	private void getCache() {
		MyACache myAcache = new MyACache(this);
		// A single fixed key, unlike the action screen, because this list is not filtered by any
		// id.
		List<FitGroup> list = (List<FitGroup>) myAcache.readObject("FitGroupActivity");
		if(list!=null){
			dataList = list;
			adapter.upData(dataList);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also follows onCreate, so a fresh start issues two fetches; later resumes
		// refresh the list after the action screen or the name dialog closes.
		getData();
	}

	// 联网获取分组数据
	private void getData() {
		HttpGetTask task = new HttpGetTask(FitGroupActivity.this, new HttpGetTask.OnGetListener() {

			@Override
			public void onPreGet() {
			}

			@Override
			public void onResult(String result) {
				try {
					if (result != null) {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						// Positive codes are server errors; zero or less is success. A null result
						// changes nothing and shows nothing.
						if (resultCode > 0) {
							Toast.makeText(FitGroupActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT)
									.show();
						} else {
							JSONArray jsonArr = jsonObj.getJSONArray("data");
							// As on the action screen, an empty data array clears the list and
							// caches the empty result.
							dataList.clear();
							for (int i = 0; i < jsonArr.length(); i++) {
								// Example: [{"id":"2","name":"Legs"}] becomes one FitGroup with id
								// 2 and name Legs; a missing id or name throws JSONException and
								// shows the format toast.
								JSONObject obj = (JSONObject) jsonArr.opt(i);
								FitGroup fitGroup = new FitGroup();
								fitGroup.setId(obj.getString("id"));
								fitGroup.setName(obj.getString("name"));
								dataList.add(fitGroup);
							}
							MyACache myAcache = new MyACache(FitGroupActivity.this);
							myAcache.SaveObject("FitGroupActivity", dataList);
							adapter.upData(dataList);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(FitGroupActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// No query parameters: the whole group list is fetched.
		String url = Constant.URL_HOST + Constant.URL_ACTGRO_LIST;
		task.execute(url);
	}

	private void initView() {
		iv_add_group = (ImageView) findViewById(R.id.iv_add_group);
		iv_add_group.setOnClickListener(this);

		lv_fit_group = (ListView) findViewById(R.id.lv_fit_group);
		adapter = new FitGroupAdapter(FitGroupActivity.this);
		lv_fit_group.setAdapter(adapter);
		flag = getIntent().getBooleanExtra("flag", false);
		// 点击动作，管理其下的动作
		lv_fit_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row's id becomes the pid extra, which the action screen uses for its
				// cache key and list request; flag is forwarded unchanged.
				startActivity(new Intent(FitGroupActivity.this, FitActionActivity.class)
						.putExtra("pid", dataList.get(position).getId()).putExtra("flag", flag));
			}
		});

		lv_fit_group.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Id, position and name are read from dataList at press time; the name fills the
				// confirmation message.
				deldialog(dataList.get(position).getId(), position,dataList.get(position).getName());
				// Returning true consumes the long press, so the row's click listener does not
				// also open the action screen.
				return true;
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_add_group:// 添加分组
			// 弹出提示框，输入分组名称
			Intent intent = new Intent(FitGroupActivity.this, DialogUtils.class);
			intent.putExtra("type", "edit");
			intent.putExtra("title", "添加分组");
			intent.putExtra("hint", "请输入分组名称");
			startActivityForResult(intent, ADDGROUP);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == ADDGROUP) {
				// 添加分组网络请求
				String groupName = data.getStringExtra("edit");
				// isEmpty also rejects a null extra, so an empty name never reaches the server.
				if (TextUtils.isEmpty(groupName)) {
					ToastUtils.showToast("分组名称不能为空");
				} else {
					addActionGroup(groupName);
				}
			}
		}
	}

	private void addActionGroup(String groupName) {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		// Only the name is posted with this request.
		paramList.add(new BasicNameValuePair("name", groupName));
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
							Toast.makeText(FitGroupActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT)
									.show();
						} else {
							// Success refetches the whole list rather than inserting a row, so the
							// new group's id comes from the server.
							getData();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(FitGroupActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		task.execute(Constant.URL_HOST + Constant.URL_ADD_ACTION);
	}
	
	// 删除分组
	private void deldialog(final String aid, final int location,String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("确定删除分组");
		builder.setMessage("是否确认删除"+name);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Nothing is sent unless the user confirms; the negative button only closes the
				// dialog.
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
		// progress comes from BaseActivity; it is shown before the request and dismissed first
		// thing in onResult, whatever the response holds.
		progress.setMessage("正在删除...");
		progress.show();
		HttpGetTask task = new HttpGetTask(FitGroupActivity.this, new HttpGetTask.OnGetListener() {

			@Override
			public void onResult(String result) {
				progress.dismiss();
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode > 0) {
							Toast.makeText(FitGroupActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT)
									.show();
						} else {
							// Removes by index, so location must still match the pressed row; the
							// cache keeps the old list until the next fetch.
							dataList.remove(location);
							adapter.upData(dataList);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(FitGroupActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onPreGet() {
			}
		});
		// Sends the group id as the aid parameter, the same delete endpoint and key the action
		// screen uses.
		String url = HttpHelper.buildGetUrl(Constant.URL_DEL_ACTGRO, HttpHelper.helpStringToArray("aid"),
				HttpHelper.helpStringToArray(aid));
		task.execute(url);
	}
}
