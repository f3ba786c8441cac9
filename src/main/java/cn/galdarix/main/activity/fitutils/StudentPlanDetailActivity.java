/*
 * Shows one training plan opened from the plan list. onCreate reads the plan id and status from
 * the launching intent. initView binds the header texts, the action list and the video grid, then
 * getData fetches the plan and fills all three from one response. The callback rebuilds actionList
 * and videoList in place before handing each to its adapter. Tapping a video opens a preview
 * screen for the path stored at that grid position in videoList.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.adapter.FitPlanActionAdapter;
import cn.galdarix.main.adapter.FitPlanVideoAdapter;
import cn.galdarix.main.domain.FitGroup;
import cn.galdarix.main.domain.Video;
import cn.galdarix.main.task.HttpGetTask;
import cn.galdarix.main.utils.HttpHelper;
import cn.galdarix.main.videorecord.VideoPreviewActivity;
import cn.galdarix.main.widget.UnScrollGridView;
import cn.galdarix.main.widget.UnScrollListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentPlanDetailActivity extends BaseActivity{

	private TextView tv_plan_name,tv_plan_time,tv_remark;
	private UnScrollListView lv_fit_action;
	private String schid,planname,remark,stime;
	private FitPlanActionAdapter adapter;
	private UnScrollGridView gv_fitplan_video;
	private List<Video> videoList = new ArrayList<Video>();	//视频列表
	private FitPlanVideoAdapter grAdapter;
	private List<FitGroup> actionList = new ArrayList<FitGroup>();
	private int status;
	private boolean falg;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_student_plan_detile);
		schid = getIntent().getStringExtra("schid");
		status = getIntent().getIntExtra("status", 0);
		// The flag becomes false only when the intent passes status 2; any other value, including
		// a missing extra that defaults to 0, leaves it true.
		falg = status != 2;
		// initView must run before getData, because the response callback writes to the text views
		// and adapters that initView creates.
		initView();
		getData();
	}

	private void getData() {
		HttpGetTask task = new HttpGetTask(this, new HttpGetTask.OnGetListener() {
			
			@Override
			public void onResult(String result) {
				progress.dismiss();
				try {
					if(result!=null){
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						// A code of zero or below counts as success; a positive code shows the
						// server's errorMsg instead and leaves the screen unchanged.
						if(resultCode<=0){
							JSONObject obj = jsonObj.getJSONObject("data");
							obj.getString("id");
							planname = obj.getString("name");
							remark = obj.getString("remark");
							stime = obj.getString("stime");
							
							tv_plan_name.setText(planname);
							tv_plan_time.setText(stime);
							tv_remark.setText(remark);

							JSONArray actionArry = obj.getJSONArray("actionList");
							// Cleared before refilling, so a repeated response replaces the rows
							// rather than appending to them.
							actionList.clear();
							for (int i = 0; i < actionArry.length(); i++) {
								JSONObject ObjAction = (JSONObject) actionArry.opt(i);
								FitGroup fitGroup = new FitGroup();
								fitGroup.setId(ObjAction.getString("id"));
								fitGroup.setName(ObjAction.getString("name"));
								fitGroup.setRepeat(ObjAction.getString("repeat"));
								fitGroup.setDuration(ObjAction.getString("duration"));
								actionList.add(fitGroup);
							}
							adapter.upData(actionList);
							
							JSONArray videoArry = obj.getJSONArray("videoList");
							// Cleared and refilled in the same order it is handed to the grid
							// adapter, so a grid position maps to the matching entry when a video
							// is tapped.
							videoList.clear();
							for(int i=0;i<videoArry.length();i++){
								JSONObject ObjAction = (JSONObject) videoArry.opt(i);
								Video video = new Video();
								video.setVideoId(ObjAction.getString("id"));
								video.setVideoPath(ObjAction.getString("url"));
								video.setCtime(ObjAction.getString("ctime"));
								videoList.add(video);
							}
							grAdapter.upData(videoList);
						}else{
							Toast.makeText(StudentPlanDetailActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();	
						}
					}
				} catch (JSONException e) {
					// A missing key or wrong type stops parsing where it occurs; views and
					// adapters already updated keep their new content, and the rest keep what they
					// showed before.
					e.printStackTrace();
					Toast.makeText(StudentPlanDetailActivity.this,"数据返回格式错误", Toast.LENGTH_SHORT).show();	
				}
				
			}

			@Override
			public void onPreGet() {
				
			}
		});
		// The plan is requested by schid as the single query parameter.
		String url = HttpHelper.buildGetUrl(Constant.URL_PLAN_MESSAGE, 
				HttpHelper.helpStringToArray("schid"),
				HttpHelper.helpStringToArray(schid));
		task.execute(url);
	}

	private void initView() {
		tv_plan_name = (TextView) findViewById(R.id.tv_plan_name);
		tv_plan_time = (TextView) findViewById(R.id.tv_plan_time);
		tv_remark = (TextView) findViewById(R.id.tv_remark);
		lv_fit_action = (UnScrollListView) findViewById(R.id.lv_fit_action);
		adapter = new FitPlanActionAdapter(this);
		lv_fit_action.setAdapter(adapter);
		gv_fitplan_video = (UnScrollGridView) findViewById(R.id.gv_fitplan_video);
		grAdapter = new FitPlanVideoAdapter(this,false);
		gv_fitplan_video.setAdapter(grAdapter);
		gv_fitplan_video.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(StudentPlanDetailActivity.this,VideoPreviewActivity.class);
				// position indexes videoList directly, which relies on the grid showing exactly
				// the list passed to grAdapter.upData.
				String path = videoList.get(position).getVideoPath();
				intent.putExtra("path", path);
				intent.putExtra("flag", true);
				startActivity(intent);
			}
		});
	}
}
