/*
 * Lets the user name a new student group and tick which students go into it. On creation it shows
 * the student list cached from the last visit, then fetches the list from the server, which
 * replaces both the cache and the adapter's data. Choosing a name in the DialogUtils edit screen
 * creates the group and stores the returned gid, or renames the group once gid is known. Ticks
 * reported by the adapter collect sids in sidList, and the done button needs a name before it
 * posts gid with the joined sids, finishing on success or at once when nothing is ticked.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.adapter.GroupingAdapter;
import cn.galdarix.main.domain.Student;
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

public class GroupingActivity extends BaseActivity implements View.OnClickListener,GroupingAdapter.SelectStuListener{
	
	private Button btn_ok;//完成按钮
	private TextView tv_group_name;//分组名称
	private ListView lv_student_list;//学员数据
	/**
	 * Replaced wholesale by the cached list in getCache and refilled in place by getData; each
	 * time it is passed to the adapter through upData.
	 */
	private List<Student> dataList = new ArrayList<Student>();//学员数据
	private GroupingAdapter adapter;
	/**
	 * Matched in onActivityResult to recognise the answer from the group name dialog.
	 */
	private static int REQUESTCODE = 1;//添加动作跳转码
	/**
	 * Set only from a non-empty dialog result, so the done button refuses to proceed until one has
	 * arrived.
	 */
	private String groupName;//分组名称
	/**
	 * Each check adds one entry and each uncheck removes one occurrence, so the list mirrors the
	 * ticks in the order they were made.
	 */
	private List<String> sidList = new ArrayList<String>();
	/**
	 * Empty until addGroup's response supplies it; its emptiness decides between creating and
	 * renaming the group.
	 */
	private String gid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grouping);
		
		// initView must run first because getCache and the response handler call adapter.upData,
		// which would fail on a null adapter.
		initView();
		// Cache before network: the cached list shows at once and is overwritten when the response
		// arrives.
		getCache();
		getData();
	}

	/**
	 * Reads the object getData stored under the same key; when nothing is cached the result is
	 * null and the list and adapter stay untouched.
	 */
	private void getCache() {
		MyACache myAcache = new MyACache(this);
		@SuppressWarnings("unchecked")
		List<Student> arry = (List<Student>) myAcache.readObject("GroupingActivity");
		if (arry != null) {
			dataList = arry;
			adapter.upData(dataList);
		}
	}
	
	/**
	 * A null response is ignored silently, a code above zero shows the server's errorMsg, and
	 * anything else is parsed as the student array.
	 */
	private void getData() {
		HttpGetTask task = new HttpGetTask(GroupingActivity.this, new HttpGetTask.OnGetListener() {
			@Override
			public void onResult(String json) {
				try {
					if(json!=null){
						JSONObject jsonObj = new JSONObject(json);
						int resultCode = jsonObj.getInt("code");
						if(resultCode>0){
							Toast.makeText(GroupingActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT)
									.show();
						}else{
							JSONArray jsonArr = jsonObj.getJSONArray("data");
							// An empty array empties the shown and cached students too.
							dataList.clear();
							JSONObject obj;
							Student student;
							for(int i=0;i<jsonArr.length();i++){
								// Every element must be an object with all eight keys; a missing
								// key throws JSONException, leaving dataList partly rebuilt and
								// neither cached nor handed to the adapter in this call.
								obj = (JSONObject) jsonArr.opt(i);
								student = new Student();
								student.setSid(obj.getString("sid"));
								student.setUid(obj.getString("uid"));
								student.setName(obj.getString("name"));
								student.setAvatar(obj.getString("avatar"));
								student.setGender(obj.getInt("gender"));
								student.setBirth(obj.getString("birth"));
								student.setWeight(obj.getString("weight"));
								student.setHeight(obj.getString("height"));
								dataList.add(student);
							}
								
							// Stored under the key getCache reads, so the next opening of this
							// screen starts from this list.
							MyACache myAcache = new MyACache(GroupingActivity.this);
							myAcache.SaveObject("GroupingActivity", dataList);
								
							adapter.upData(dataList);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(GroupingActivity.this,"\u6570\u636e\u8fd4\u56de\u683c\u5f0f\u9519\u8bef",
								Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onPreGet() {
			}
		});
		String url = Constant.URL_HOST + Constant.URL_STUDENT_LIST;
		task.execute(url);
	}

	private void initView() {
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		tv_group_name = (TextView) findViewById(R.id.tv_group_name);
		tv_group_name.setOnClickListener(this);
		lv_student_list = (ListView) findViewById(R.id.lv_student_list);
		adapter = new GroupingAdapter(this);
		lv_student_list.setAdapter(adapter);
		// Registers this activity so selectAction hears every tick change.
		adapter.setSelectListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_ok://完成
			// TextUtils.isEmpty is true for both null and "", so pressing done before any name is
			// chosen only shows a toast.
			if(TextUtils.isEmpty(groupName)){
				ToastUtils.showToast("\u5206\u7ec4\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a");
			}else{
				upDataGroup();
			}
			break;
		case R.id.tv_group_name://分组名称
			// Opens the edit dialog; its text returns through onActivityResult under REQUESTCODE.
			intent = new Intent(this, DialogUtils.class);
			intent.putExtra("type", "edit");
			intent.putExtra("title", "\u6dfb\u52a0\u52a8\u4f5c");
			intent.putExtra("hint", "\u8bf7\u8f93\u5165\u52a8\u4f5c\u540d\u79f0");
			startActivityForResult(intent, REQUESTCODE);
			break;
		default:
			break;
		}
		
	}

	/**
	 * 添加分组方法
	 */
	private void upDataGroup() {
		ToastUtils.showToast("\u5206\u7ec4\u6dfb\u52a0\u6210\u529f");
		
		// With no ticked students nothing is posted and the screen closes straight away.
		if(sidList.size() ==0){
			finish();
		}else{
			// Appends a comma after every sid, so ["3","7"] becomes "3,7,".
			String sid="";
			for (String str : sidList) {
				sid = sid + str +",";
			}
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("gid", gid));
			paramList.add(new BasicNameValuePair("sid", sid));
			
			HttpPostTask task = new HttpPostTask(GroupingActivity.this, paramList, new HttpPostTask.OnPostListener() {
				@Override
				public void onResult(String json) {
					if(json!=null){
						try {
							JSONObject jsonObj = new JSONObject(json);
							int resultCode = jsonObj.getInt("code");
							if(resultCode>0){
								Toast.makeText(GroupingActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT)
										.show();
							}else{
								// Only a successful response closes the screen; an error keeps it
								// open so the user can press done again.
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(GroupingActivity.this,"\u6570\u636e\u8fd4\u56de\u683c\u5f0f\u9519\u8bef",
										Toast.LENGTH_SHORT).show();
						}
					}
				}
				
				@Override
				public void onPrePost() {
					
				}
			});
			task.execute(Constant.URL_HOST + Constant.URL_STUDENT_TOGROUPING);
			
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled dialog leaves the name and group unchanged.
		if(resultCode == RESULT_OK){
			if(requestCode==REQUESTCODE){//修改分组名称回调
				String name = data.getStringExtra("edit");//接受拨动转发来的EDIT
				if(!TextUtils.isEmpty(name)){
					groupName = name;
					tv_group_name.setText(groupName);
					
					if(TextUtils.isEmpty(gid)){//为空  添加新的组  每次添加完成后 返回 gid
						addGroup();
					}else{//不为空  修改分组名称
						resetGroupname();
					}
				}
			}
		}
		
	}

	/**
	 * Sends gid and the new groupName as query parameters; only failures are reported, and success
	 * needs no further action.
	 */
	private void resetGroupname() {
		HttpGetTask task = new HttpGetTask(GroupingActivity.this, new HttpGetTask.OnGetListener() {
			@Override
			public void onResult(String json) {
				if(json!=null){
					try {
						JSONObject jsonObj = new JSONObject(json);
						int resultCode = jsonObj.getInt("code");
						if(resultCode>0){
							Toast.makeText(GroupingActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT)
									.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(GroupingActivity.this,"\u6570\u636e\u8fd4\u56de\u683c\u5f0f\u9519\u8bef",
									Toast.LENGTH_SHORT).show();
					}
				}
			}
			
			@Override
			public void onPreGet() {
				
			}
		});
		// buildGetUrl receives a names array and a values array built in the same order, so "gid"
		// lines up with gid and "name" with groupName.
		String url = HttpHelper.buildGetUrl(Constant.URL_EDIT_GROUP, HttpHelper.helpStringToArray("gid","name"),
				HttpHelper.helpStringToArray(gid,groupName));
		task.execute(url);
	}

	/**
	 * Creates the group under groupName; on success the stored gid makes later name changes go to
	 * resetGroupname and gives upDataGroup its group id.
	 */
	private void addGroup() {
		HttpGetTask task = new HttpGetTask(GroupingActivity.this, new HttpGetTask.OnGetListener() {
			@Override
			public void onResult(String json) {
				if(json!=null){
					try {
						JSONObject jsonObj = new JSONObject(json);
						int resultCode = jsonObj.getInt("code");
						if(resultCode>0){
							Toast.makeText(GroupingActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT)
									.show();
						}else{
							JSONObject data = jsonObj.getJSONObject("data");
							gid = data.getString("gid");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(GroupingActivity.this,"\u6570\u636e\u8fd4\u56de\u683c\u5f0f\u9519\u8bef",
									Toast.LENGTH_SHORT).show();
					}
				}
			}
			
			@Override
			public void onPreGet() {
				
			}
		});
		String url = HttpHelper.buildGetUrl(Constant.URL_STUDENT_GROUPING, HttpHelper.helpStringToArray("name"),
				HttpHelper.helpStringToArray(groupName));
		task.execute(url);
	}

	@Override
	public void selectAction(String sid, boolean isChecked) {
		ToastUtils.showToast("\u9009\u62e9");
		if(isChecked){
			sidList.add(sid);		
		}else{
			sidList.remove(sid);
		}
	}

}
