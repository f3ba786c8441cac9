/*
 * Shows a trainer's students as an expandable list grouped by the groups loaded from the server,
 * with name search, group creation and deletion, student deletion, and moving a student to another
 * group. Start-up first fills the lists from the on-device cache and then reloads from the server.
 * The group request posts message 3 to the handler, which either creates a default group or
 * requests the students. The student request posts message 1, which rebuilds the rows. The adapter
 * reads only the shared label list and the label-to-students map, and each successful change on
 * the server ends by calling getGroupData to reload both lists.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.domain.FitGroup;
import cn.galdarix.main.domain.Student;
import cn.galdarix.main.task.HttpGetTask;
import cn.galdarix.main.task.HttpGetTask.OnGetListener;
import cn.galdarix.main.utils.CircularImage;
import cn.galdarix.main.utils.DialogUtils;
import cn.galdarix.main.utils.HttpHelper;
import cn.galdarix.main.utils.Logger;
import cn.galdarix.main.utils.MyACache;
import cn.galdarix.main.utils.TimeUtils;
import cn.galdarix.main.utils.ToastUtils;
import cn.galdarix.main.widget.Sidebar;
import cn.galdarix.main.widget.UnScrollExpandListView;

import com.yixia.camera.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the buttons wired in initView; onClick dispatches on the view
 * id.
 */
public class StudentListActivity extends BaseActivity implements OnClickListener {
    private RelativeLayout rly_title;
    private ImageView add_student;
    private PopupWindow popupWindow;
    private ProgressDialog pd;
    /**
     * Request codes for the two DialogUtils screens. onActivityResult reads a new group name for
     * the first and a chosen group index for the second.
     */
    private static final int REQUEST_ADD_GROUP = 1;
    private static final int REQUEST_CHANCE_GROUP = 2;
    /**
     * Set just before each startActivityForResult call and passed to it; onActivityResult compares
     * its own parameter, not this field.
     */
    private int requestCode;
    private String stringsid;
    private LinearLayout lv_student_manage;
    private MyAdapter adapter;
    UnScrollExpandListView mainlistview = null;
    /**
     * Ordered row labels the adapter shows; a group row's position is an index into this list.
     */
    List<String> parent = new ArrayList<String>();
    /**
     * Maps each label to the students under it. It is keyed by name, so two groups with the same
     * name share the entry that was put last.
     */
    Map<String, List<Student>> map = new HashMap<String, List<Student>>();
    /**
     * Every student from the cache or the last student request; search and long-press lookups work
     * from this list.
     */
    private List<Student> dataList = new ArrayList<Student>();
    /**
     * Groups in server order. The long-press handler and the move dialog index it by row position,
     * which matches because initData adds labels in this same order.
     */
    private List<FitGroup> groupdataList = new ArrayList<FitGroup>();
    private FitGroup fitGroup;
    /**
     * One empty list shared by every group without students, and saved to the cache when the
     * server returns none; anything added to it would appear under all such groups at once.
     */
    private List<Student> emptyStudents = new ArrayList<Student>();
    private String gid;
    /**
     * True until the first student load has expanded the first group; later loads do not queue
     * that expansion again.
     */
    private boolean isopen = true;
    private boolean isfirst = true;
    private Handler handler;
    private EditText query;
    private Sidebar sidebar;
    private ImageButton clearSearch;
    private Button btn_addstudent;
    private Button btn_addgroup;
    private Button but_lib;
    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_study_list);
        getCache();
        adapter = new MyAdapter();
        initView();
        getGroupData();
        initData();


        mainlistview.setAdapter(adapter);
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Message 1 follows a student load: the rows are rebuilt from dataList and
                // groupdataList, and the adapter is set again so the list rereads every count.
                if (msg.what==1){
                    initData();
                    mainlistview.setAdapter(adapter);
                    if (isopen){
                        // Expansion is queued as message 2 rather than done inline, so it runs
                        // after this message has finished handling.
                        Message msg1 = new Message();
                        msg1.what=2;
                        handler.sendMessage(msg1);
                        isopen=false;
                    }
                }
                if (msg.what==2){
                    mainlistview.expandGroup(0);
                }
                if (msg.what==3){
                    // Message 3 follows a group load. An empty group list, or the placeholder id
                    // "00" that getCache adds, means there is no real group yet. A default group
                    // row is shown and created on the server, and that request's success reloads
                    // the groups. Otherwise the students are requested.
                    if (groupdataList.size()==0||groupdataList.get(0).getId().equals("00")){
                        parent.add("我的学员");
                        map.put("我的学员", emptyStudents);
                        addGroup("我的学员");
                    }else {
                        getData();
                    }
                }
            }
        };
    }

    private ImageView iv_menu;
    private LinearLayout ll_search;

    @SuppressLint("NewApi")
    private void initView() {
        query = (EditText) findViewById(R.id.query);
        // Focus and selection are cleared so the search box starts inactive.
        query.clearFocus();
        query.setSelected(false);
        clearSearch = (ImageButton) findViewById(R.id.search_clear);
        btn_addstudent = (Button) findViewById(R.id.btn_addstudent);
        btn_addstudent.setOnClickListener(this);
        btn_addgroup = (Button) findViewById(R.id.btn_addgroup);
        btn_addgroup.setOnClickListener(this);
        but_lib = (Button) findViewById(R.id.but_lib);
        but_lib.setOnClickListener(this);
        findViewById(R.id.but_approve).setOnClickListener(this);
        findViewById(R.id.but_study_list).setOnClickListener(this);
        mainlistview = (UnScrollExpandListView) findViewById(R.id.main_expandablelistview);
        // onTextChanged does all the work on each edit; the other two callbacks are empty.
        query.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                String ss = s.toString();
                // Non-empty text switches to search mode; issearch is read by the long-press
                // handler and by removeToGroup.
                if (!TextUtils.isEmpty(ss)){
                    issearch=true;

                    if(ss.length()>0){
                        clearSearch.setVisibility(View.VISIBLE);
                    }
                    // The search list is refilled from scratch on each keystroke.
                    searchdataListstu.clear();
                    // Matching is a plain substring test on the name across all students,
                    // regardless of group. For example, "an" keeps every name containing "an"
                    // anywhere.
                    for (int i = 0; i<dataList.size();i++){
                        Logger.e("12334",dataList.get(i).getName()+"");
                        if (dataList.get(i).getName().contains(ss)){
                            String groupName = dataList.get(i).getGroupName();
                            searchdataListstu.add(dataList.get(i));
                        }
                    }
                    // The grouped rows are replaced by a single result group, so group position 0
                    // is the only group while searching.
                    parent.clear();
                    map.clear();
                    parent.add("搜索结果");
                    map.put("搜索结果", searchdataListstu);
                    Logger.e("333",searchdataListstu.size()+"333");
                    // With no match, the single group gets a different label but still holds the
                    // empty search list, so its header shows a count of 0.
                    if (searchdataListstu.size()==0){
                        parent.clear();
                        map.clear();
                        parent.add("无结果");
                        map.put("无结果", searchdataListstu);
                    }
                    // Group 0 is expanded so the matches are visible without a tap.
                    mainlistview.expandGroup(0);
                    adapter.notifyDataSetChanged();
                }else {
                    // Empty text leaves search mode and clears every row. getGroupData then
                    // reloads groups and students from the server before the rows return.
                    issearch=false;
                    clearSearch.setVisibility(View.INVISIBLE);
                    parent.clear();
                    map.clear();
                    adapter.notifyDataSetChanged();
                    getGroupData();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        clearSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with an empty string, and that branch
                // performs the whole reset.
                query.getText().clear();
            }
        });


        add_student = (ImageView) findViewById(R.id.add_student);
        mainlistview.setOnChildClickListener(new OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                // The student is looked up the same way the adapter binds it, so it matches the
                // tapped row.
                String key = StudentListActivity.this.parent
                        .get(groupPosition);
                Student stu = map.get(key).get(childPosition);
                Intent intent = new Intent(StudentListActivity.this, StudentManagerActivity.class);
                intent.putExtra("student",stu);
                startActivity(intent);
                return true;
            }
        });
        mainlistview
                .setOnItemLongClickListener(new OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> arg0,
                            View arg1, int arg2, long arg3) {
                        // Both position tags are set by the adapter on every row it returns. A
                        // child position of -1 marks a group header.
                        int groupPos = (Integer) arg1
                                .getTag(R.layout.layout_parent);
                        int childPos = (Integer) arg1
                                .getTag(R.layout.layout_children);
                        Logger.e("1234", (groupPos + childPos) + "23");
                        if (childPos == -1) {
                            // The first group's header cannot be deleted; returning false leaves
                            // the long press unhandled.
                            if (groupPos == 0) {
                                return false;
                            } else {

                                // For any other header, the group at the same index in
                                // groupdataList is offered for deletion.
                                deldialoggroup(
                                        groupdataList.get(groupPos).getId(),
                                        groupPos);

                            }
                        } else {
                            // For a student row, the list that row came from is rebuilt so
                            // childPos can be turned into a sid.
                            if (issearch) {
                                 View view = View.inflate(StudentListActivity.this,
                                         R.layout.layout_children, null);
                                 remdataListstu.clear();
                                String groupdataId = groupdataList.get(groupPos).getId(); 
                                 // While searching, issearch makes this condition true, so all
                                 // search results are copied; they are exactly what the single
                                 // result group shows.
                                 if (groupdataList.size()==1||issearch){
                                     for (int j = 0; j < searchdataListstu.size(); j++) {
                                           remdataListstu.add(searchdataListstu.get(j));  
                                     }
                                     
                                 }else {
                                     for (int j = 0; j <searchdataListstu.size(); j++) {
                                        if (groupdataId.equals(groupdataList.get(0).getId())){
                                            if (searchdataListstu.get(j).getGroup().equals(groupdataId)||searchdataListstu.get(j).getGroup().equals("0")){
                                                remdataListstu.add(searchdataListstu.get(j));
                                            }
                                        }else {           
                                            if (searchdataListstu.get(j).getGroup().equals(groupdataId)){
                                                remdataListstu.add(searchdataListstu.get(j));
                                            }
                                         }
                                      }
                                    }
                                // childPos indexes the rebuilt list, so its order must match the
                                // order the adapter used.
                                String sid = remdataListstu.get(childPos).getSid();
                                int[] location = new int[2]; 
                                arg1.getLocationOnScreen(location);
                                 View view1 = View.inflate(StudentListActivity.this, R.layout.activity_itemlong, null);
                               // Half the gap between a 300-pixel width and the row width. For a
                               // 1080-pixel row, dalta = (300 - 1080) / 2 = -390, so the x offset
                               // below is location[0] + 390 - 200.
                               int dalta = (300-arg1.getWidth())/2;
                              Log.e(getClass().getName(), ":" + location[0]
                                        + "=======" + location[1]);
                                popupWindow = new PopupWindows(StudentListActivity.this, view,sid,groupPos);
                                // The popup is placed relative to the top centre, 100 pixels above
                                // the row's screen top.
                                popupWindow.showAtLocation(arg1, Gravity.TOP|Gravity.CENTER_HORIZONTAL, location[0]-dalta-200, location[1]-100);
                                
                            } else {
                                 View view = View.inflate(StudentListActivity.this,
                                         R.layout.layout_children, null);
                                // Outside search, this repeats initData's partition for groupPos
                                // so that childPos points at the same student the row shows.
                                remdataListstu.clear();
                               String groupdataId = groupdataList.get(
                                         groupPos).getId();
                                 // With a single group, all students sit in one row group,
                                 // matching initData's single-group case.
                                 if (groupdataList.size()==1||issearch){
                                    for (int j = 0; j < dataList.size(); j++) {
                                          remdataListstu.add(dataList.get(j));
                                     }
                                    
                                 }else {
                                     // The first group also takes students whose group is "0";
                                     // every other group takes only students whose group equals
                                     // its id.
                                     for (int j = 0; j < dataList.size(); j++) {
                                        if (groupdataId.equals(groupdataList.get(0).getId())){
                                          if (dataList.get(j).getGroup().equals(groupdataId)||dataList.get(j).getGroup().equals("0")){
                                             remdataListstu.add(dataList.get(j));
                                           }
                                        }else {
                                         if (dataList.get(j).getGroup().equals(groupdataId)){
                                            remdataListstu.add(dataList.get(j));
                                         }
                                        }
                                    }
                                  }
                                 Logger.e("111", remdataListstu.size() + "");
                                  Logger.e("121", childPos + "");
                                // The sid is handed to the popup for the delete and move actions.
                                String sid = remdataListstu.get(childPos).getSid();
                                int[] location = new int[2]; 
                               arg1.getLocationOnScreen(location);
                                View view1 = View.inflate(StudentListActivity.this, R.layout.activity_itemlong, null);
                               int dalta = (300-arg1.getWidth())/2;
                              Log.e(getClass().getName(), ":" + location[0]
                                        + "=======" + location[1]);
                                popupWindow = new PopupWindows(StudentListActivity.this, view,sid,groupPos);
                              popupWindow.showAtLocation(arg1, Gravity.TOP|Gravity.CENTER_HORIZONTAL, location[0]-dalta-200, location[1]-100);

                            }
                        }
                        return true;

                    }
                });
        add_student.setOnClickListener(this);
        lv_student_manage = (LinearLayout) findViewById(R.id.lv_student_manage);

    }

    /**
     * Rebuilds parent and map from dataList and groupdataList without touching the adapter;
     * callers refresh or reset it afterwards.
     */
    public void initData() {
        // Emptied before the rebuild; the partition below then assigns a fresh list for each
        // group, so map entries do not share one list.
        dataListstu.clear();
        parent.clear();
        map.clear();
        Logger.e("123", groupdataList.size() + "123");
        // A single group shows under the fixed default label rather than its own name, using
        // either the shared empty list or all students.
        if (groupdataList.size() == 1 && dataList.size() == 0) {
            map.put("我的学员", emptyStudents);
            parent.add("我的学员");
        } else if (groupdataList.size() == 1 && dataList.size() > 0) {
            map.put("我的学员", dataList);
            parent.add("我的学员");
        } else if (dataList.size() == 0) {
            for (int i = 0; i < groupdataList.size(); i++) {
                map.put(groupdataList.get(i).getName(), emptyStudents);
                parent.add(groupdataList.get(i).getName());
            }
        } else {
            Logger.e("grsize", groupdataList.size() + "");
            Logger.e("susize", dataList.size() + "");
            // Example: groups A (id "5") and B (id "7"), with students in groups "5", "0" and "7".
            // A gets the first two, because "0" students join the first group, and B gets the
            // third.
            for (int i = 0; i < groupdataList.size(); i++) {
                dataListstu = new ArrayList<Student>();
                String groupdataId = groupdataList.get(i).getId();
                for (int j = 0; j < dataList.size(); j++) {
                    if (groupdataId.equals(groupdataList.get(0).getId())) {
                        if (dataList.get(j).getGroup().equals(groupdataId)
                                || dataList.get(j).getGroup().equals("0")) {
                            dataListstu.add(dataList.get(j));
                        }
                    } else {
                        if (dataList.get(j).getGroup().equals(groupdataId)) {
                            dataListstu.add(dataList.get(j));
                        }
                    }
                }
                Logger.e("hehe", dataListstu.size() + "");
                parent.add(groupdataList.get(i).getName());
                Logger.e("231", dataListstu.size() + "234");
                // A group with no matches gets the shared empty list instead of its own.
                if (dataListstu.size() == 0) {
                    map.put(groupdataList.get(i).getName(), emptyStudents);
                } else {
                    map.put(groupdataList.get(i).getName(), dataListstu);
                }
            }
        }
    }

    /**
     * Reads the two lists that getData and getGroupData save under these keys.
     */
    private void getCache() {  
        @SuppressWarnings("unchecked")
        MyACache mAcache= new MyACache(this);
        @SuppressWarnings("unchecked")
        List<Student> cachedStudents= (List<Student>) mAcache.readObject("StudyListActivity"); 
        @SuppressWarnings("unchecked")
        List<FitGroup> cachedGroups= (List<FitGroup>) mAcache.readObject("FitGroupPlanActivity"); 
        // With no cached groups, one placeholder group with id "00" is added so groupdataList is
        // never empty.
        if(cachedGroups==null){
            fitGroup = new FitGroup();
            fitGroup.setId("00");
            groupdataList.add(fitGroup);
        }
        // A cached student list replaces both lists together, when groups are cached too.
        if(cachedStudents!=null&&cachedGroups!=null){
            dataList.clear();
            groupdataList.clear();
            // The list objects read from the cache become the working lists, so later clear and
            // add calls act on those same objects.
            dataList=cachedStudents;
            groupdataList=cachedGroups;
        }
       
    }

    /**
     * Requests all students. On success it replaces dataList, posts message 1 and saves the list
     * to the cache.
     */
    private void getData() {
        HttpGetTask task = new HttpGetTask(this, new OnGetListener() {

            @Override
            public void onResult(String result) {
                Logger.e("result+stu", result);
                // Closes the dialog that onPreGet created for this request.
                pd.dismiss();
                try {
                    if (result!=null){
                        JSONObject jsonObj = new JSONObject(result);
                        int resultCode = jsonObj.getInt("code");
                        // A positive code is a server error: its message is shown, dataList is
                        // kept and no message is posted.
                        if (resultCode > 0) {
                            Toast.makeText(StudentListActivity.this,
                                    jsonObj.getString("errorMsg"),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // Each getString or getInt throws JSONException when a field is
                            // missing. That ends the loop with dataList holding only the entries
                            // parsed so far and no message posted.
                            JSONArray jsonArr = jsonObj.getJSONArray("data");
                            if (jsonArr.length() >= 1) {
                                dataList.clear();
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONObject obj = (JSONObject) jsonArr.opt(i);
                                    Student student = new Student();
                                    student.setSid(obj.getString("sid"));
                                    student.setUid(obj.getString("uid"));
                                    student.setName(obj.getString("name"));
                                    student.setBloodType(obj
                                            .getString("bloodType"));
                                    student.setAvatar(obj.getString("avatar"));
                                    student.setGender(obj.getInt("gender"));
                                    student.setBirth(obj.getString("birth"));
                                    student.setWeight(obj.getString("weight"));
                                    student.setHeight(obj.getString("height"));
                                    student.setGroup(obj.getString("group"));
                                    student.setGroupName(obj
                                            .getString("groupName"));
                                    student.setPhone(obj.getString("mobile"));
                                    Logger.e("phone", student.getPhone());
                                    dataList.add(student);
                                }

                                // The rows are rebuilt through the handler; the cache save that
                                // follows does not affect that rebuild.
                                Message msg = new Message();
                                msg.what = 1;
                                handler.sendMessage(msg);
                                @SuppressWarnings("unchecked")
                                MyACache mAcache= new MyACache(StudentListActivity.this);
                                mAcache.SaveObject("StudyListActivity", dataList);
                            } else {
                                // An empty array clears the students and caches the shared empty
                                // list, so the next start shows no students.
                                dataList.clear();
                                @SuppressWarnings("unchecked")
                                MyACache mAcache= new MyACache(StudentListActivity.this);
                                mAcache.SaveObject("StudyListActivity", emptyStudents);
                                Message msg = new Message();
                                msg.what = 1;
                                handler.sendMessage(msg);
                            }
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(StudentListActivity.this, "数据返回格式错误",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPreGet() {
                // Replaces pd with a new dialog shown for the length of this request.
                pd = new ProgressDialog(StudentListActivity.this);
                pd.setCanceledOnTouchOutside(false);
                pd.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                pd.setMessage("获取数据中...");
                pd.show();
            }
        });
        // The URL has no query parameters.
        String url = Constant.URL_HOST + Constant.URL_STUDENT_LIST;
        task.execute(url);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.add_student:
            // Toggles the panel holding the add-student and add-group buttons.
            if (lv_student_manage.getVisibility() == View.GONE) {
                lv_student_manage.setVisibility(View.VISIBLE);
            } else {
                lv_student_manage.setVisibility(View.GONE);
            }
            break;
        case R.id.btn_addstudent:
            // This screen is finished after starting the next one, so it is not left underneath
            // it.
            startActivity(new Intent(StudentListActivity.this, AddStudentPhone.class));
            finish();
            break;
        case R.id.btn_addgroup:
            // DialogUtils is started as an activity; the "edit" type returns the typed group name
            // in the "edit" extra.
            Intent intent = new Intent(this, DialogUtils.class);
            intent.putExtra("title", "添加分组");
            intent.putExtra("type", "edit");
            requestCode = REQUEST_ADD_GROUP;
            startActivityForResult(intent, requestCode);
            break;
        case R.id.but_lib:
            startActivity(new Intent(this,FitplanLibraryActivity.class));
            break;
        case R.id.but_approve:
            startActivity(new Intent(this, FitGroupActivity.class));
            break;
        case R.id.but_study_list:
            startActivity(new Intent(this, StudyListActivity.class));
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 添加分组
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_ADD_GROUP) {
                // The typed name is sent as-is as the new group's name.
                String report = data.getStringExtra("edit");
                addGroup(report);
            }
            if (requestCode == REQUEST_CHANCE_GROUP) {
                String value = data.getStringExtra("value");
                String sid = data.getStringExtra("sid");
                // The index of the chosen entry in the names array built by PopupWindows, which
                // follows groupdataList's order; a missing extra means the first group.
                int CurrentItem = data.getIntExtra("CurrentItem", 0);
                String groupid = groupdataList.get(CurrentItem).getId();
                removeToGroup(sid, groupid);

            }
        }
    }

    /**
     * remove到其他组
     * 
     * @param gid
     */
    public void removeToGroup(final String sid, String gid) {
        // Moves one student into the given group on the server and reloads on success.
        HttpGetTask task = new HttpGetTask(this, new OnGetListener() {
            @Override
            public void onResult(String result) {
                // onPreGet is empty here, so this dismisses whatever dialog pd last referred to.
                pd.dismiss();
                if (result != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        Logger.e("remove", result + "");
                        int resultCode = jsonObj.getInt("code");
                        if (resultCode > 0) {
                            Toast.makeText(StudentListActivity.this,
                                    jsonObj.getString("errorMsg"),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // While searching, clearing the query fires the watcher's reset, which
                            // calls getGroupData itself, so no direct reload is made in that case.
                            if (issearch) {
                               query.setText("");
                               issearch=false;
                            } else {
                            // Outside search, a toast confirms the move and groups and students
                            // are reloaded.
                            ToastUtils.showLongToast("移动成功"); 
                            getGroupData();                       
                            }
                                                                               
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(StudentListActivity.this, "数据返回格式错误",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onPreGet() {
            }
        });
        Logger.e("yidong", gid + sid);
        // Builds a GET URL carrying the target group id and the student id as the gid and sid
        // parameters.
        String url = HttpHelper.buildGetUrl(Constant.URL_STUDENT_TOGROUPING,
                HttpHelper.helpStringToArray("gid", "sid"),
                HttpHelper.helpStringToArray(gid, sid));
        task.execute(url);
    }

    /**
     * 获取分组名称
     */
    private void getGroupData() {
        // pd is replaced here so the dismiss in the callback acts on this dialog.
        pd = new ProgressDialog(StudentListActivity.this);
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        pd.setMessage("获取分组列表...");
        HttpGetTask task = new HttpGetTask(this, new OnGetListener() {

            @Override
            public void onResult(String result) {
                Logger.e("groupname", result);
                pd.dismiss();
                try {
                    if (result != null) {
                        Logger.e("1234", result + "");
                        JSONObject jsonObj = new JSONObject(result);
                        int resultCode = jsonObj.getInt("code");
                        // On a server error the groups are kept and no message is posted, so the
                        // screen keeps its current rows and the groups they stand for.
                        if (resultCode > 0) {
                            Toast.makeText(StudentListActivity.this,
                                    jsonObj.getString("errorMsg"),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            JSONArray jsonArr = jsonObj.getJSONArray("data");
                            if (jsonArr.length() >= 1) {
                                Logger.e("123", "12345");
                                groupdataList.clear();
                                Logger.e("shanchu", jsonArr.length() + "11");

                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONObject obj = (JSONObject) jsonArr.opt(i);
                                    FitGroup fitGroup = new FitGroup();
                                    fitGroup.setId(obj.getString("id"));
                                    fitGroup.setName(obj.getString("name"));
                                    groupdataList.add(fitGroup);
                                    Logger.i("1",
                                            groupdataList.get(i).getName());

                                }
                                Message msg = new Message();
                                msg.what = 3;
                                handler.sendMessage(msg);
                                @SuppressWarnings("unchecked")
                                MyACache mAcache= new MyACache(StudentListActivity.this);
                                mAcache.SaveObject("FitGroupPlanActivity", groupdataList);
                            } else {
                                Logger.e("123", "1234");
                                groupdataList.clear();
                                Message msg = new Message();
                                msg.what = 3;
                                handler.sendMessage(msg);
                            }

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(StudentListActivity.this, "数据返回格式错误",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPreGet() {
            }
        });
        String url = Constant.URL_HOST + Constant.URL_STUDENT_GROUP;
        task.execute(url);
    }

    /**
     * 添加分组
     * 
     * @param report
     */
    private void addGroup(final String report) {
        // Creates a group with the given name on the server, showing a dialog until the reply
        // arrives.
        pd = new ProgressDialog(StudentListActivity.this);
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        pd.setMessage("添加分组中...");
        pd.show();
        HttpGetTask task = new HttpGetTask(this, new OnGetListener() {
            @Override
            public void onResult(String result) {
                pd.dismiss();
                if (result != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        int resultCode = jsonObj.getInt("code");
                        if (resultCode > 0) {
                            Toast.makeText(StudentListActivity.this,
                                    jsonObj.getString("errorMsg"),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            JSONObject data = jsonObj.getJSONObject("data");
                            // The new group's id is kept in the gid field.
                            gid = data.getString("gid");
                            // A temporary empty entry for the new name; getGroupData then reloads,
                            // and message 3 rebuilds parent and map.
                            map.put(report, emptyStudents);
                            Logger.e("name", "map=" + map.size());
                            Logger.e("name", report);
                            getGroupData();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(StudentListActivity.this, "数据返回格式错误",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onPreGet() {
            }
        });
        // The name is the only parameter.
        String url = HttpHelper.buildGetUrl(Constant.URL_STUDENT_GROUPING,
                HttpHelper.helpStringToArray("name"),
                HttpHelper.helpStringToArray(report));
        task.execute(url);
    }

    /**
     * Deletes the group with the given id on the server and reloads groups and students on
     * success.
     */
    private void delStudentGroup(String gid, final int groupPos) {
        pd = new ProgressDialog(StudentListActivity.this);
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        pd.setMessage("删除分组中...");
        HttpGetTask task = new HttpGetTask(this, new OnGetListener() {
            @Override
            public void onResult(String result) {
                pd.dismiss();
                if (result != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        int resultCode = jsonObj.getInt("code");
                        if (resultCode > 0) {
                            Toast.makeText(StudentListActivity.this,
                                    jsonObj.getString("errorMsg"),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            getGroupData();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(StudentListActivity.this, "数据返回格式错误",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onPreGet() {
            }
        });
        // Only the group id is sent.
        String url = HttpHelper.buildGetUrl(Constant.URL_DEL_STUGROUP,
                HttpHelper.helpStringToArray("gid"),
                HttpHelper.helpStringToArray(gid));
        task.execute(url);
    }

    /**
     * 删除分组的对话款
     * 
     * @param gid
     * @param groupPos
     */
    private void deldialoggroup(final String gid, final int groupPos) {
        // Confirmation before a group is deleted; only the positive button calls delStudentGroup.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确认删除分组");
        builder.setMessage("确认删除此分组吗?");
        builder.setPositiveButton("确定",
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        delStudentGroup(gid, groupPos);
                    }
                });
        builder.setNegativeButton("取消",
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * 删除学员的才对话框
     * 
     * @param sid
     */
    private void deldialog(final String sid) {
        // Confirmation before a student is deleted; only the positive button calls delIt.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确认删除学员");
        builder.setMessage("确认删除此学员吗?");
        builder.setPositiveButton("确定",
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        delIt(sid);
                    }
                });
        builder.setNegativeButton("取消",
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * 删除学员
     */
    private void delIt(String sid) {
        // Deletes one student by sid; no progress dialog is shown for this request.
        HttpGetTask task = new HttpGetTask(this, new OnGetListener() {
            @Override
            public void onResult(String result) {
                Logger.e("student", result);
                if (result != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        int resultCode = jsonObj.getInt("code");
                        if (resultCode > 0) {
                            Toast.makeText(StudentListActivity.this,
                                    jsonObj.getString("errorMsg"),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // On success, a toast is shown and both lists are reloaded.
                            ToastUtils.showLongToast("删除成功");
                            getGroupData();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(StudentListActivity.this, "数据返回格式错误",
                                Toast.LENGTH_SHORT).show();
                    }

                }
            }

            @Override
            public void onPreGet() {
            }
        });
        String url = HttpHelper.buildGetUrl(Constant.URL_DEL_STUDENT,
                HttpHelper.helpStringToArray("sid"),
                HttpHelper.helpStringToArray(sid));
        task.execute(url);
    }

    /** 隐藏虚拟键盘 **/
    public void hideSoftKeyboard() {
        // The keyboard is hidden only when the window's soft-input mode is not the hidden state
        // and a view has focus to supply the window token.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null) {
                InputMethodManager manager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Long-press menu for one student, holding the sid used by its delete and move buttons.
     */
    public class PopupWindows extends PopupWindow {  
    
        public PopupWindows(final Context mContext, View parent,final String sid,final int position) {
            
            View view = View.inflate(mContext, R.layout.activity_itemlong,
                    null);
            // Both the root and the inner panel are animated as the menu opens.
            view.startAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.fade_ins));
            LinearLayout ll_popup = (LinearLayout) view
                    .findViewById(R.id.ll_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.push_bottom_in_2));

            setWidth(LayoutParams.WRAP_CONTENT);  
            setHeight(LayoutParams.WRAP_CONTENT);  
            Log.e("height", "-2");
            // A transparent background is set together with focusable and outside-touchable, so a
            // tap outside the popup dismisses it.
            setBackgroundDrawable(new ColorDrawable(0x00000000));  
            setFocusable(true);  
            setOutsideTouchable(true);  
            setContentView(view);  
            update();
            Button bt0 = (Button) view
                    .findViewById(R.id.item_popupwindows_del);
            Button bt1 = (Button) view
                    .findViewById(R.id.item_popupwindows_chance);
            // Delete opens the confirmation dialog and closes the menu.
            bt0.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    deldialog(sid);
                    dismiss();
                }
            });
            // Move opens DialogUtils with the group names; the chosen index comes back to
            // onActivityResult under REQUEST_CHANCE_GROUP.
            bt1.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(StudentListActivity.this,
                    DialogUtils.class);
                    intent.putExtra("sid", sid);
                    Logger.e("groupdataList", groupdataList.size()+"长度");
                    // The names are copied in groupdataList order, so the returned index maps
                    // straight back to a group id.
                    String[] group = new String[groupdataList.size()];
                    Logger.e("123", groupdataList.size()+sid);
                    for(int i = 0;i<groupdataList.size();i++){
                    group[i] = groupdataList.get(i).getName();                        
                    Logger.e("213", group[i]+"");
                    }
                    intent.putExtra("pramers", group);
                    intent.putExtra("type", "simple");
                    intent.putExtra("title", "选择分组");  
                    requestCode = REQUEST_CHANCE_GROUP;
                    startActivityForResult(intent, requestCode); 
                    dismiss();
                }
            });
        }  
    } 
    
    /**
     * Reads only parent and map, so its output changes only when those two lists change and the
     * view is refreshed or the adapter is set again.
     */
    class MyAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            String key = StudentListActivity.this.parent.get(groupPosition);
            return map.get(key).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are the positions themselves, which hasStableIds reports as stable.
            return childPosition;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            // The holder is stored under its own tag key so it does not collide with the two
            // position tags.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater viewInflater = (LayoutInflater)
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = viewInflater.inflate(R.layout.layout_children, null);
                holder.cli_phone=(CircularImage) convertView.findViewById(R.id.cli_phone);
                holder.tvname = (TextView) convertView.findViewById(R.id.tv_student_name);
                holder.tv_age=(TextView)convertView.findViewById(R.id.tv_age);
                holder.tv_height=(TextView)convertView.findViewById(R.id.tv_height);
                holder.tv_weight=(TextView)convertView.findViewById(R.id.tv_weight);
                holder.ci_head_student=(CircularImage) convertView.findViewById(R.id.ci_head_student);
                holder.iv_man=(ImageView)convertView.findViewById(R.id.iv_man);
                holder.iv_woman=(ImageView)convertView.findViewById(R.id.iv_woman);
                convertView.setTag(R.id.query,holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.query);
            }
            // Positions are written on every bind because a recycled view may carry another row's
            // tags; the long-press handler reads them.
            convertView.setTag(R.layout.layout_parent, groupPosition);
            convertView.setTag(R.layout.layout_children, childPosition);
            bindView(holder, groupPosition, childPosition);

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
        	String key = StudentListActivity.this.parent.get(groupPosition);
            // The count is the size of the list the label maps to.
            return map.get(key).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return StudentListActivity.this.parent.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return StudentListActivity.this.parent.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater viewInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = LayoutInflater.from(StudentListActivity.this)
                        .inflate(R.layout.layout_parent, null);
            }
            convertView.setTag(R.layout.layout_parent, groupPosition);
            // -1 marks this row as a group header for the long-press handler.
            convertView.setTag(R.layout.layout_children, -1);
            final CheckBox cb_chance_statu= (CheckBox) convertView.findViewById(R.id.parent_chancess);
            // The checkbox in the header layout is not used on this screen.
            cb_chance_statu.setVisibility(View.GONE);
            TextView tv = (TextView) convertView.findViewById(R.id.parent_textview);
            // Both branches show the label followed by the student count, for example "A(3)".
            if (issearch) {
            tv.setText(StudentListActivity.this.parent
                    .get(groupPosition)+"("+ map.get(StudentListActivity.this.parent.get(groupPosition)).size()+")");
            } else {
            tv.setText(StudentListActivity.this.parent
                    .get(groupPosition)+"("+ map.get(StudentListActivity.this.parent.get(groupPosition)).size()+")");
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Fills one student row from the map entry for its group.
         */
        private void bindView(ViewHolder holder, int groupPosition,
                int childPosition) {

            String key = StudentListActivity.this.parent.get(groupPosition);
            final Student stu = map.get(key).get(childPosition);
            MainApplication.getInstance().loadImage(stu.getAvatar(), holder.ci_head_student);
            holder.tvname.setText(stu.getName());
            Log.e("ss",stu.getHeight()+stu.getWeight()+stu.getGender());

            // Gender 1 shows the man icon; any other value shows the woman icon.
            if (stu.getGender() == 1) {
                holder.iv_woman.setVisibility(View.GONE);
                holder.iv_man.setVisibility(View.VISIBLE);
            } else {
                holder.iv_woman.setVisibility(View.VISIBLE);
                holder.iv_man.setVisibility(View.GONE);
            }
            // For the birth value "0000-00-00", the age text is not set, so a reused row keeps
            // whatever age it showed before.
            if(!"0000-00-00".equals(stu.getBirth())){
                holder.tv_age.setText(String.format(getString(R.string.user_age), TimeUtils.getAge(stu.getBirth())));
            }
            holder.tv_height.setText(String.format(getString(R.string.user_high), stu.getHeight()));
            holder.tv_weight.setText(String.format(getString(R.string.user_wight), stu.getWeight()));

            holder.cli_phone.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // ACTION_DIAL opens the dialer with the number filled in, without placing the
                    // call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + stu.getPhone()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }
            });

        }
    }
    /**
     * Holds the row's views so that reused rows skip the findViewById lookups.
     */
    class ViewHolder{
        private TextView tvname;
        private CircularImage cli_phone;
        private TextView tv_age;
        private TextView tv_height;
        private TextView tv_weight;
        private ImageView iv_man;
        private ImageView iv_woman;
        private CircularImage ci_head_student;
    }
    /**
     * Scratch list that initData reassigns for each group while partitioning.
     */
    private List<Student> dataListstu = new ArrayList<Student>();
    /**
     * Current search matches; also the list behind the single result group while searching.
     */
    private List<Student> searchdataListstu = new ArrayList<Student>();
    /**
     * Rebuilt on each student long press to turn the row position into a sid.
     */
    private List<Student> remdataListstu = new ArrayList<Student>();
    /**
     * True while the search box holds text; it changes the long-press lookup and removeToGroup's
     * reload path.
     */
    private Boolean issearch=false;

}
