/*
 * Shows one fitness plan. getData fetches the plan by schid, filling the name, start time and
 * remark labels, the action list and a video grid; it runs in onCreate and again in every
 * onResume. The status extra picks the mode: 1 shows the title menu for renaming, changing the
 * time, editing actions, copying, deleting and marking done, while any other value hides that menu
 * and uses btn_ok to open the distribute screen. falg (status != 2) tells the video adapter and
 * the click handler whether grid cell 0 is a record entry. Edits run through child screens started
 * for a result; onActivityResult stores their replies in planname, stime or remark and posts them
 * with upDataPlan or markDone.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.adapter.FitPlanActionAdapter;
import cn.galdarix.main.adapter.FitPlanVideoAdapter;
import cn.galdarix.main.domain.FitGroup;
import cn.galdarix.main.domain.ListForIntent;
import cn.galdarix.main.domain.Video;
import cn.galdarix.main.task.HttpGetTask;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.test.TestActivity;
import cn.galdarix.main.utils.DialogUtils;
import cn.galdarix.main.utils.HttpHelper;
import cn.galdarix.main.utils.ToastUtils;
import cn.galdarix.main.videorecord.MediaRecorderActivity;
import cn.galdarix.main.videorecord.VideoPreviewActivity;
import cn.galdarix.main.widget.UnScrollGridView;
import cn.galdarix.main.widget.UnScrollListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 健身计划详情页
 */
public class FitPlanDetailsActivity extends BaseActivity implements View.OnClickListener,DateTimePickDialogUtil.TimeChoiseListener{

    private TextView tv_plan_name,tv_plan_time,tv_edit_action,tv_remark,tv_copy,tv_del_plan,
            tv_mark_done;
    private LinearLayout lin_title_menu;
    private UnScrollListView lv_fit_action;
    private UnScrollGridView gv_fitplan_video;
    private FitPlanVideoAdapter grAdapter;
    private List<Video> videoList = new ArrayList<Video>();
    private List<FitGroup> actionList = new ArrayList<>();
    private FitPlanActionAdapter adapter;
    private Button btn_ok;
    private String schid;
    private int status;
    private boolean falg;
    private String planname,stime,remark;
    /**
     * Request codes 0, 1 and 2 tell onActivityResult which child screen replied: name edit, remark
     * for marking done, or time pick.
     */
    private static int EDITPLANNAME = 0,EDITPLANREMARK=EDITPLANNAME+1,ADDPLANTIME=EDITPLANREMARK+1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fitplan_details);
        schid = getIntent().getStringExtra("schid");
        status = getIntent().getIntExtra("status", 0);
        // Only status 2 turns falg off. For example, status 0 or 1 gives a grid with a leading
        // record cell, and status 2 gives a grid of videos only.
        falg = (status !=2);
        initView();
        // onResume also calls getData, so a fresh screen fetches the plan twice: once here and
        // once when it first resumes.
        getData();
    }

    private void getData() {

        HttpGetTask task= new HttpGetTask(this, new HttpGetTask.OnGetListener() {

            @Override
            public void onResult(String result) {
                // The inherited progress dialog is dismissed whatever the outcome, including a
                // null result.
                progress.dismiss();
                try {
                    if (result != null) {
                        JSONObject jsonObj = new JSONObject(result);
                        int resultCode = jsonObj.getInt("code");
                        if (resultCode > 0) {
                            Toast.makeText(FitPlanDetailsActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                        } else {

                            JSONObject obj = jsonObj.getJSONObject("data");
                            // The id value is read and discarded, but a response without it still
                            // throws JSONException and ends in the format-error toast.
                            obj.getString("id");
                            planname = obj.getString("name");
                            remark = obj.getString("remark");
                            stime = obj.getString("stime");
                            tv_plan_name.setText(planname);
                            tv_plan_time.setText(stime);
                            tv_remark.setText(remark);
                            JSONArray actionArry = obj.getJSONArray("actionList");
                            // Clearing before refilling keeps repeated fetches from onResume from
                            // duplicating rows; the same is done for videoList below.
                            actionList.clear();
                            for (int i = 0; i < actionArry.length(); i++) {
                                JSONObject action = (JSONObject) actionArry.opt(i);
                                FitGroup fitGroup  = new FitGroup();
                                fitGroup.setId(action.getString("id"));
                                fitGroup.setSchaid(action.getString("schaid"));
                                fitGroup.setName(action.getString("name"));
                                fitGroup.setRepeat(action.getString("repeat"));
                                fitGroup.setDuration(action.getString("duration"));
                                actionList.add(fitGroup);
                            }
                            // The adapter is refreshed before the video array is parsed, so a JSON
                            // error in the video part leaves the new actions shown but the old
                            // videos in place.
                            adapter.upData(actionList);

                            JSONArray videoArry = obj.getJSONArray("videoList");
                            videoList.clear();
                            for (int i = 0; i < videoArry.length(); i++) {
                                JSONObject action = (JSONObject) videoArry.opt(i);
                                Video video = new Video();
                                video.setVideoId(action.getString("id"));
                                video.setVideoPath(action.getString("url"));
                                video.setCtime(action.getString("ctime"));
                                videoList.add(video);
                            }
                            // Each Video keeps its server id, its url as the path, and ctime; the
                            // grid click handler later reads only the path.
                            grAdapter.upData(videoList);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(FitPlanDetailsActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPreGet() {
            }
        });
        // GET request with the single query parameter schid.
        String url = HttpHelper.buildGetUrl(Constant.URL_PLAN_MESSAGE,
                HttpHelper.helpStringToArray("schid"),
                HttpHelper.helpStringToArray(schid));
        task.execute(url);
    }

    private void initView() {
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        lin_title_menu = (LinearLayout) findViewById(R.id.lin_title_menu);
        tv_edit_action = (TextView) findViewById(R.id.tv_edit_action);
        tv_copy = (TextView) findViewById(R.id.tv_copy);
        tv_del_plan = (TextView) findViewById(R.id.tv_del_plan);
        tv_mark_done = (TextView) findViewById(R.id.tv_mark_done);
        tv_plan_name = (TextView) findViewById(R.id.tv_plan_name);
        tv_plan_time = (TextView) findViewById(R.id.tv_plan_time);
        tv_remark = (TextView) findViewById(R.id.tv_remark);
        lv_fit_action = (UnScrollListView) findViewById(R.id.lv_fit_action);
        adapter = new FitPlanActionAdapter(this);
        lv_fit_action.setAdapter(adapter);
        gv_fitplan_video = (UnScrollGridView) findViewById(R.id.gv_fitplan_video);
        grAdapter = new FitPlanVideoAdapter(this,falg);
        gv_fitplan_video.setAdapter(grAdapter);
        gv_fitplan_video.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With falg set, the grid holds one extra leading cell, so video indexes are
                // shifted by one. Tapping cell 3 previews videoList[2], and cell 0 opens the
                // recorder. Without falg, cell positions map straight onto videoList.
                if(falg){
                    if(position == 0){
                        //跳转视频拍摄
                        Intent intent  = new Intent(FitPlanDetailsActivity.this,MediaRecorderActivity.class);
                        // The recorder gets the mode flag and the plan id so it knows which plan
                        // the recording belongs to.
                        intent.putExtra("falg",falg);
                        intent.putExtra("schid",schid);
                        startActivity(intent);
                    }else{
                        String path = videoList.get(position-1).getVideoPath();
                        Intent intent  = new Intent(FitPlanDetailsActivity.this,VideoPreviewActivity.class);
                        intent.putExtra("path",path);
                        intent.putExtra("flag",true);
                        startActivity(intent);
                    }
                }else{
                    Intent intent  = new Intent(FitPlanDetailsActivity.this,VideoPreviewActivity.class);
                    String path = videoList.get(position).getVideoPath();
                    intent.putExtra("path",path);
                    intent.putExtra("flag",true);
                    startActivity(intent);
                }
            }
        });
        // Status 1 is the editable mode: the distribute button is hidden and the labels and
        // title-menu items become clickable.
        if(status == 1){
            btn_ok.setVisibility(View.GONE);
            tv_plan_name.setOnClickListener(this);
            tv_plan_time.setOnClickListener(this);
            tv_edit_action.setOnClickListener(this);
            tv_copy.setOnClickListener(this);
            tv_del_plan.setOnClickListener(this);
            tv_mark_done.setOnClickListener(this);
        }else{
            lin_title_menu.setVisibility(View.GONE);
            btn_ok.setOnClickListener(this);
        }
    }
    @Override
    public void onClick(View v) {
        // One Intent is shared by all cases; each case sets its own target class and extras before
        // starting it.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.btn_ok://分配
                intent.setClass(this,PlanDistributeActivity.class);
                // The plan id is passed to PlanDistributeActivity under the key "schild", and the
                // copy action below uses the same key.
                intent.putExtra("schild",schid);
                startActivity(intent);
                break;
            case R.id.tv_plan_name://计划名称
                intent.setClass(this, DialogUtils.class);
                intent. putExtra("type","edit");
                intent. putExtra("title","修改计划名称");
                intent. putExtra("hint","请输入计划名称");
                startActivityForResult(intent, EDITPLANNAME);
                break;
            case R.id.tv_plan_time://修改计划时间
                // The time is picked in TestActivity, which replies with a "time" extra that
                // onActivityResult reads.
                intent. setClass(this, TestActivity.class);
                startActivityForResult(intent,ADDPLANTIME );
                break;
            case R.id.tv_edit_action:
                // actionList is wrapped in a ListForIntent so it can travel as a serializable
                // extra. When the user comes back, onResume fetches the plan again, so this screen
                // shows the server's list.
                ListForIntent listdata = new ListForIntent();
                listdata. setDataList(actionList);
                FitPlanActionListActivtiy.startPlanActionList(listdata,this,schid);
                break;
            case R.id.tv_copy://复制
                intent. setClass(this, PlanDistributeActivity.class);
                intent. putExtra("schild",schid);
                startActivity(intent);
                break;
            case R.id.tv_del_plan:
                deldialog();
                break;
            case R.id.tv_mark_done:
                intent. setClass(this, DialogUtils.class);
                intent. putExtra("type","edit");
                intent. putExtra("title","计划点评");
                intent. putExtra("hint","请输入计划点评");
                startActivityForResult(intent, EDITPLANREMARK);
                break;
            default:
                break;
        }
    }
    /**
     * Confirms before deleting the whole plan; only the positive button calls delPlan.
     */
    private void deldialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确定删除计划");
        builder.setMessage("是否确认删除");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
             // 删除计划
                dialog.dismiss();
                delPlan();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    /**
     * Deletes the plan with a GET carrying schid. On a code of 0 or below it shows a toast and
     * closes this screen; a code above 0 shows errorMsg and the screen stays open.
     */
    private void delPlan() {
        HttpGetTask task= new HttpGetTask(this, new HttpGetTask.OnGetListener() {

            @Override
            public void onResult(String result) {
                progress.dismiss();
                if (result != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        int resultCode = jsonObj.getInt("code");
                        if (resultCode > 0) {
                            Toast.makeText(FitPlanDetailsActivity.this,
                                    jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                        } else {
                            ToastUtils.showToast("删除成功");
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(FitPlanDetailsActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }

            @Override
            public void onPreGet() {

            }
        });
        String url = HttpHelper.buildGetUrl(Constant.URL_DEL_FITPLAN,
                HttpHelper.helpStringToArray("schid"),
                HttpHelper.helpStringToArray(schid));
        task.execute(url);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK) {
            if (requestCode == EDITPLANNAME) {
                if (!TextUtils.isEmpty(data.getStringExtra("edit"))) {
                    planname = data.getStringExtra("edit");
                    // upDataPlan sends the new name together with the current stime, so the start
                    // time is posted unchanged.
                    upDataPlan();
                }
            } else if (requestCode == EDITPLANREMARK) {
                if (!TextUtils.isEmpty(data.getStringExtra("edit"))) {
                    remark = (data.getStringExtra("edit"));
                    tv_remark.setText(remark);
                    // The remark label is updated before the server answers, and a successful
                    // markDone closes the screen.
                    markDone();
                }else{
                    ToastUtils.showToast("点评内容不能为空");
                }
            }else if(requestCode == ADDPLANTIME){
                String time = data.getStringExtra("time");
                if(!TextUtils.isEmpty(time)){
                    // timeOk reads the time back from this label and saves it.
                    tv_plan_time.setText(time);
                    timeOk();
                }
            }
        }
    }
    /**
     * Posts schid and remark to the mark-done endpoint. It shows the progress dialog first, which
     * onResult dismisses. On success the activity finishes; on an error code it shows errorMsg and
     * stays open.
     */
    private void markDone() {
        progress.show();
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair("schid",schid));
        paramList.add(new BasicNameValuePair("remark",remark));
        HttpPostTask task = new HttpPostTask(this,paramList,new HttpPostTask.OnPostListener() {
            @Override
            public void onResult(String result) {
                progress.dismiss();
                if (result != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        int resultCode = jsonObj.getInt("code");
                        if (resultCode > 0) {
                            Toast.makeText(FitPlanDetailsActivity.this,
                                    jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                        } else {
                           finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(FitPlanDetailsActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }

            @Override
            public void onPrePost() {
            }
        });
        // POST URLs are built by joining the host and the path, while the GET calls here use
        // HttpHelper.buildGetUrl.
        task.execute(Constant.URL_HOST + Constant.URL_DONE_FITPLAN);
    }

    /**
     * Sends name and stime together for schid, serving both renames and time changes. On success
     * only the name label is set; when the time changes, the time label was already set before
     * timeOk called this method.
     */
    private void upDataPlan() {
        List<NameValuePair> paramList = new ArrayList<>();
        paramList.add(new BasicNameValuePair("schid",schid));
        paramList.add(new BasicNameValuePair("name",planname));
        paramList.add(new BasicNameValuePair("stime",stime));
        HttpPostTask task = new HttpPostTask(this,paramList,new HttpPostTask.OnPostListener() {
            @Override
            public void onResult(String result) {
                progress.dismiss();
                if (result != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        int resultCode = jsonObj.getInt("code");
                        if (resultCode > 0) {
                            Toast.makeText(FitPlanDetailsActivity.this,
                                    jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                        } else {
                            tv_plan_name.setText(planname);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(FitPlanDetailsActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }

            @Override
            public void onPrePost() {
            }
        });
        task.execute(Constant.URL_HOST + Constant.URL_EDIT_FITPLAN);
    }
    @Override
    protected void onResume() {
        // Fetching again on every resume picks up changes made in child screens, such as action
        // edits or new recordings.
        super.onResume();
        getData();
    }

    @Override
    public void timeOk() {
        stime =  tv_plan_time.getText().toString();
        upDataPlan();
    }
}
