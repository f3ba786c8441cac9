/*
 * Lists the plan library, up to 50 plans in one request, and lets the user create, send, edit or
 * delete plans. onCreate shows the list cached under a fixed key and then fetches, and onResume
 * fetches again, so a fresh start issues two requests. Each accepted reply replaces the list and
 * the cache. Row actions arrive from the adapter through ActionListener. Delete confirms in a
 * dialog and then calls the delete endpoint; send and edit open other screens with the plan id.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.adapter.FitPlanLibraryAdapter;
import cn.galdarix.main.domain.FitPlan;
import cn.galdarix.main.task.HttpGetTask;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.utils.HttpHelper;
import cn.galdarix.main.utils.MyACache;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FitplanLibraryActivity extends BaseActivity implements FitPlanLibraryAdapter.ActionListener{
	
	private ImageView iv_add_fitplan;
	private ListView lv_fit_plan;
	private List<FitPlan>	dataList=new ArrayList<FitPlan>();
	private FitPlanLibraryAdapter adapter;
	/**
	 * Stays empty in this class, so every library request asks from the start.
	 */
	private String lastid = "";
	private String stime;
	private String id;
	/**
	 * Request code that onActivityResult matches to apply a rename result.
	 */
	private static int RENAMEPLAN=1;
	/**
	 * Row index that editPlanName updates once the server accepts the new name.
	 */
	private int position;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_plan_library);
		initView();
		// Called after initView because it hands the cached list to the adapter created there.
		getCache();
		getData();
		
	}
       // 读取缓存
	private void getCache() {
		
	      MyACache myAcache=new MyACache(FitplanLibraryActivity.this);
	      List<FitPlan>  list=(List<FitPlan>) myAcache.readObject("FitplanLibraryActivity");
	      if(list!=null){
	    	  dataList=list;
	    	  adapter.upData(dataList);
	      }	
	}
      //获取数据
	private void getData() {
		progress.setMessage("拉取计划库列表...");
		progress.show();
		// 1.实例化HttpGetTask
		HttpGetTask getTask =new HttpGetTask(this, new HttpGetTask.OnGetListener() {
			
			@Override
			public void onResult(String result) {
				progress.dismiss();
				try {
					if(result!=null){
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode > 0) {
							Toast.makeText(FitplanLibraryActivity.this,
									jsonObj.getString("errorMsg"),
									Toast.LENGTH_SHORT).show();
						} else {
							JSONArray jsonArr = jsonObj.getJSONArray("data");
							// The library loads everything in one request, so every reply, an
							// empty one too, replaces the list and the cache rather than appending.
							dataList.clear();

							for (int i = 0; i < jsonArr.length(); i++) {
								JSONObject obj = (JSONObject) jsonArr.opt(i);
								FitPlan fitPlan=new FitPlan();
								fitPlan.setId(obj.getString("id"));
								fitPlan.setName(obj.getString("name"));
								fitPlan.setRemark(obj.getString("remark"));
								fitPlan.setStatus(obj.getInt("status"));
								fitPlan.setVideo(obj.getString("video"));
								fitPlan.setVideoCount(obj.getString("videoCount"));
								fitPlan.setCtime(obj.getString("ctime"));
								fitPlan.setStime(obj.getString("stime"));
								dataList.add(fitPlan);
							}
							// 保存数据
							MyACache myAcache=new MyACache(FitplanLibraryActivity.this);
							// The fixed key means there is a single cached library, shared by
							// every student.
							myAcache.SaveObject("FitplanLibraryActivity", dataList);				
							adapter.upData(dataList);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(FitplanLibraryActivity.this, "数据返回格式错误",
							Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onPreGet() {
				
			}
		});

		String[] key = HttpHelper.helpStringToArray("sid", "limit", "lastid");
		// Sends an empty sid, a limit of 50 and lastid; no later page is ever requested.
		String[] values = HttpHelper.helpStringToArray("","50",lastid);
		String url = HttpHelper.buildGetUrl(Constant.URL_PLAN_LIST, key, values);
		
		getTask.execute(url);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetching on every resume shows plans created or edited in the screens opened from
		// here.
		getData();
	}
	// 初始化资源
	private void initView() {
		iv_add_fitplan = (ImageView) findViewById(R.id.iv_add_fitplan);
		iv_add_fitplan.setOnClickListener(new View.OnClickListener() {
			// 新建重课表
			@Override
			public void onClick(View v) {				
				 Intent intent=new Intent(FitplanLibraryActivity.this, AddNewPlanActivity.class);
				startActivity(intent);
				
			}
		});
		lv_fit_plan = (ListView) findViewById(R.id.lv_fit_plan);
		adapter = new FitPlanLibraryAdapter(this);
		adapter.setListener(this);
		lv_fit_plan.setAdapter(adapter);

	}
	// 删除重课表
	@Override
	public void delAction(String schid,String name,int position) {
		// Deletion only happens after the user confirms in the dialog.
		deldialog(schid,name,position);
	}
	// 发送
	@Override
	public void sendAction(String schid) {
         Intent i = new Intent(FitplanLibraryActivity.this, PlanDistributeActivity.class);
         // The receiving screen must read the extra under the key "schild" exactly as spelled
         // here.
         i.putExtra("schild", schid);
         startActivity(i);

	}
	// 编辑计划
	@Override
	public void renameAction(String schid,int position) {
		Intent i=new Intent(FitplanLibraryActivity.this,EditorPlanDetilesActivity.class);
		i.putExtra("schid", schid);
		startActivity(i);
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only an OK result with the rename request code is handled, so other results never read
		// data.
		if(resultCode==RESULT_OK&&requestCode==RENAMEPLAN){
			String planName=data.getStringExtra("edit");
			// An empty or missing name is ignored, and no request is sent.
			if (!TextUtils.isEmpty(planName)) {				
				// 修改计划名称, 更新数据
				editPlanName(planName);
				
			}	
		}	
	}
	//重命名
	private void editPlanName(final String planName) {
		List<NameValuePair> paramList=new ArrayList<NameValuePair>();
		// The plan id and stime come from the fields, not from the dialog result; only the name is
		// new.
		paramList.add(new BasicNameValuePair("schid", id));
		paramList.add(new BasicNameValuePair("name", planName));
		paramList.add(new BasicNameValuePair("stime", stime));
		HttpPostTask task=new HttpPostTask(this, paramList, new HttpPostTask.OnPostListener() {
			
			@Override
			public void onResult(String result) {
				progress.dismiss();
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode > 0) {
							Toast.makeText(
									FitplanLibraryActivity.this,
									jsonObj.getString("errorMsg"),
									Toast.LENGTH_SHORT).show();
						} else {
							// The row name is changed locally only after the server reports
							// success; the cache keeps the old name until the next getData reply
							// replaces it.
							dataList.get(position).setName(planName);
							adapter.upData(dataList);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(
								FitplanLibraryActivity.this,
								"数据返回格式错误",
								Toast.LENGTH_SHORT).show();
					}
				}	
			}
			
			@Override
			public void onPrePost() {
				
			}
		 });
		 // The POST target is built from host plus path, unlike the GET calls that go through
		 // buildGetUrl.
		 task.execute(Constant.URL_HOST + Constant.URL_EDIT_FITPLAN);
		
	}
	
	//删除
	private void deldialog(final String schid, String name, final int location) {
		
		// location is captured here and used later to remove the row, so the list must not be
		// reordered while the dialog is open.
		AlertDialog.Builder builder=new AlertDialog.Builder(FitplanLibraryActivity.this);
		builder.setTitle("确定删除计划");
		builder.setMessage("是否确认删除"+name);
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				    dialog.dismiss();
				    // Closes the dialog first; the delete request then runs while the row stays
				    // visible.
				    delPlan(schid, location);
				
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
		builder.create().show();		
	}
	/**
	 * The server must confirm the delete before the row is removed. The cache is not rewritten
	 * here, so it still lists the plan until the next getData reply replaces it.
	 */
	protected void delPlan(String schid, final int location) {
		HttpGetTask  getTask=new HttpGetTask(FitplanLibraryActivity.this,	new HttpGetTask.OnGetListener() {
			
			@Override
			public void onResult(String result) {
				if(result!=null){
                      try {
						JSONObject jsonObj=new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode > 0) {
							Toast.makeText(
									FitplanLibraryActivity.this,
									jsonObj.getString("errorMsg"),
									Toast.LENGTH_SHORT).show();
						} else {
							// Removes by the index captured when the dialog opened; an intervening
							// refresh that shrank the list would make this throw
							// IndexOutOfBoundsException.
							dataList.remove(location);
							adapter.upData(dataList);
						}
                      } catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(
								FitplanLibraryActivity.this,
								"数据返回格式错误",
								Toast.LENGTH_SHORT).show();
					}
				}
				
			}
			
			@Override
			public void onPreGet() {
				
			}
		});
		
		String[] key=HttpHelper.helpStringToArray("schid");
		String[] values=HttpHelper.helpStringToArray(schid);
		String url=HttpHelper.buildGetUrl(Constant.URL_DEL_FITPLAN, key, values);
		getTask.execute(url);

		
	}

}
