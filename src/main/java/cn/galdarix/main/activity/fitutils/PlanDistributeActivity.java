/*
 * Shows the coach's students in an expandable list grouped by server-side groups, lets the user
 * tick single students or whole groups, and posts the ticked student ids with the "schild" extra
 * to the schedule-copy endpoint. Loading is a chain: getGroupData fills groupdataList and posts
 * message 3, the handler then calls getData, which fills dataList and posts message 1. Message 1
 * makes initData rebuild parent and map, which MyAdapter reads. The text strings chance and
 * chancenum hold the selection. The checkbox listeners change them, and savePost reads chance.
 * Searching, adding groups, moving students and deleting students all change the server and then
 * rerun the same load chain.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import cn.galdarix.main.task.HttpPostTask;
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按分组选择学员并保存分配
 */
public class PlanDistributeActivity extends BaseActivity implements
        View.OnClickListener {
    private LinearLayout lv_student_manage;
    private ImageButton clearSearch;
    private LinearLayout ll_search;
    private EditText query;
    private Sidebar sidebar;
    private ProgressDialog pd;
    private RelativeLayout rly_title;
    private LinearLayout lin_btn_save;
    private Button btn_save;
    private ListView lv_student_list;
    private ImageView iv_menu;
    private PopupWindow popupWindow;
    UnScrollExpandListView mainlistview = null;
    private MyAdapter adapter;
    /**
     * Group labels in display order. Every label here must also be a key of map, because MyAdapter
     * looks up the children of a group by its label.
     */
    List<String> parent = new ArrayList<String>();
    /**
     * Maps a group label to the students shown under it. initData, the search watcher and the
     * handler rebuild it together with parent.
     */
    Map<String, List<Student>> map = new HashMap<String, List<Student>>();
    /**
     * All students from the last successful student-list reply. Search filters this list, and
     * initData splits it into groups.
     */
    private List<Student> dataList = new ArrayList<Student>();
    /**
     * Groups in server order. PopupWindows sends their names to the choice dialog in this same
     * order, so the index the dialog returns maps back to a group id here.
     */
    private List<FitGroup> groupdataList = new ArrayList<FitGroup>();

    private Handler handler;
    private int requestCode;
    private static final int REQUEST_ADD_GROUP = 1;
    private static final int REQUEST_CHANCE_GROUP = 2;
    /**
     * Read from the launching Intent and sent as the "schid" parameter by savePost.
     */
    private String schild;
    private String chance = "";// 选中得孩子
    /**
     * Set from the "gid" field of a successful add-group reply.
     */
    private String gid;

    /**
     * One shared empty list used as the child list of every group with no students, so anything
     * added to it would show under all of those groups.
     */
    private List <Student> emptyStudents = new ArrayList<Student>();
    private boolean ischance = true;
    private String stringsid;
    private boolean isopen = true;
    private boolean isfirst = false;
    private List<Student> dataListstu =new ArrayList<Student>();
    private List<Student> searchdataListstu =new ArrayList<Student>();
    private List <Student> remdataListstu =new ArrayList<Student>();
    private Boolean issearch=false;
    /**
     * Positions of the ticked groups in parent, comma-terminated like chance, for example "0,2,".
     * These are positions, not ids, so after parent is rebuilt (by a search, for example) a stored
     * position marks whichever group now sits there.
     */
    private String chancenum="";
    private CheckBox parent_chance;
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_plan_distribute);
        // The value is kept as is and only used later as the schid parameter of the save request.
        schild = getIntent().getStringExtra("schild");
        adapter = new MyAdapter();
        // initView must run before any reply arrives, because the handler and the watcher use
        // mainlistview and adapter.
        initView();
        // Starts the load chain. The group reply leads to message 3 and then to the student
        // request.
        getGroupData();
          // 网络请求返回后在主线程刷新列表
            handler = new Handler() {
                public void handleMessage(Message msg) {
                    // Message 1 comes after a student reply. The adapter is set again, and each
                    // group is expanded so every student's checkbox is visible.
                    if (msg.what == 1) {
                        initData();
                        mainlistview.setAdapter(adapter);
                        // The loop runs over groupdataList, not parent. When only one group
                        // exists, initData still puts a single label in parent, so both counts
                        // match.
                        for (int i = 0; i < groupdataList.size(); i++) {
                            mainlistview.expandGroup(i);
                        }

                    }
                    if (msg.what == 2) {
                        mainlistview.expandGroup(0);
                    }
                    if (msg.what == 3) { // 分组
                        // With no groups on the server, a local "我的学员" entry is shown at once and
                        // a group of that name is created. addGroup's success then reruns
                        // getGroupData, which now finds one group and leads on to getData.
                        if(groupdataList.size()==0){
                            parent.add("我的学员");
                            map.put("我的学员", emptyStudents);
                            addGroup("我的学员");
                            }else{
                                getData();
                            }
                    }

                }

            };
    }

    /**
     * 初始化视图
     */
    @SuppressLint("InflateParams")
    private void initView() {
        query = (EditText) findViewById(R.id.query);
        query.clearFocus();
        query.setSelected(false);
        clearSearch = (ImageButton) findViewById(R.id.search_clear);
        TextView tvReminder = (TextView) findViewById(R.id.tv_reminder);
        tvReminder.setVisibility(View.GONE);
        mainlistview = (UnScrollExpandListView) findViewById(R.id.main_expandablelistview);
        // Each edit either replaces the whole list with one result group or, when the box becomes
        // empty, reloads everything from the server.
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Makes group headers show the bare label, without a student count, while results
                // are shown.
                issearch=true;

                String ss = s.toString();
                if (ss.length() > 0) {
                    clearSearch.setVisibility(View.VISIBLE);
                }
                // Matching is a case-sensitive substring test on the name against every loaded
                // student. For example, "李" matches "李明" and "小李".
                if (!TextUtils.isEmpty(ss)) {
                    searchdataListstu.clear();
                    for(int i = 0; i < dataList.size(); i++) {
                        if (dataList.get(i).getName().contains(ss)) {
                            String gourpname=dataList.get(i).getGroupName();
                            searchdataListstu.add(dataList.get(i));
                        }
                    }
                    // parent and map are reset so the adapter sees exactly one group: "搜索结果" with
                    // the matches, or "无结果" with the same empty list.
                    parent.clear();
                    map.clear();
                    parent.add("搜索结果");
                    map.put("搜索结果", searchdataListstu);
                    Logger.e("333", searchdataListstu.size()+"333");

                    if (searchdataListstu.size()==0){
                        parent.clear();
                        map.clear();
                        parent.add("无结果");
                        map.put("无结果", searchdataListstu);
                    }

                        // Group 0 is the only group at this point, so expanding it shows every
                        // match.
                        mainlistview.expandGroup(0);
                        adapter.notifyDataSetChanged();


                }else {
                    // Clearing the query restores the grouped view by reloading from the server.
                    // getData runs here and again through message 3 after the group reply.
                    issearch=false;
                    clearSearch.setVisibility(View.INVISIBLE);
                    parent.clear();
                    map.clear();
                    adapter.notifyDataSetChanged();
                    getGroupData();

                    getData();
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
        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text fires onTextChanged with an empty string, which takes the
                // reload path.
                query.getText().clear();

            }
        });
        btn_save = (Button) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);
        lv_student_manage = (LinearLayout) findViewById(R.id.lv_student_manage);
        findViewById(R.id.btn_addstudent).setOnClickListener(this);
        findViewById(R.id.btn_addgroup).setOnClickListener(this);
        }

    /**
     * 填充数据
     */
    public void initData() {
        Logger.i("123",groupdataList.size()+"132");
        Logger.e("sss", dataList.size()+"21");
        // All three collections are emptied first so that no label or list from an earlier load or
        // search survives the rebuild.
        dataListstu.clear();
        parent.clear();
        map.clear();

        Logger.e("123", groupdataList.size()+"123");
        // Four cases are chosen from the counts. One group gets the fixed label "我的学员", with
        // either the shared empty list or every student. More groups with no students all get the
        // empty list. Otherwise each group gets its own students.
        if (groupdataList.size() == 1 && dataList.size() ==0) {
            map.put("我的学员", emptyStudents);
            parent.add("我的学员");
        } else if (groupdataList.size() == 1 && dataList.size() > 0) {
            // With exactly one group, every student is listed under it whatever their group field
            // says, and the group's own name is not used as the label.
            map.put("我的学员", dataList);
            parent.add("我的学员");
        } else if (dataList.size() == 0) {
            for (int i = 0; i < groupdataList.size(); i++) {
                map.put(groupdataList.get(i).getName(), emptyStudents);
                parent.add(groupdataList.get(i).getName());
            }
        } else {
            Logger.e("grsize",groupdataList.size()+"");
            Logger.e("susize",dataList.size()+"");
                // Students are picked for each group by comparing their group field with the group
                // id.
                for (int i = 0; i < groupdataList.size(); i++) {
                    // Each group needs a fresh list. Reusing one list would put the same students
                    // under every group.
                    dataListstu=new ArrayList<Student>();
                    String groupdataId = groupdataList.get(i).getId();
                    for (int j = 0; j < dataList.size(); j++) {
                       // The first group also takes students whose group is "0". For example,
                       // groups A(id 5) and B(id 7) with students s1(group "0"), s2("7") and
                       // s3("5") give A: s1, s3 and B: s2.
                       if (groupdataId.equals(groupdataList.get(0).getId())) {
                            if (dataList.get(j).getGroup().equals(groupdataId)
                                    || dataList.get(j).getGroup().equals("0")) {
                                dataListstu.add(dataList.get(j));
                            }
                        } else if (dataList.get(j).getGroup().equals(groupdataId)) {
                            dataListstu.add(dataList.get(j));
                        }
                    }
                    Logger.e("hehe", dataListstu.size()+"");
                    parent.add(groupdataList.get(i).getName());
                    Logger.e("231", dataListstu.size()+"234");
                    // Groups with no students share emptyStudents instead of getting an empty list of
                    // their own.
                    if (dataListstu.size() == 0) {
                        map.put(groupdataList.get(i).getName(), emptyStudents);
                    } else {
                        map.put(groupdataList.get(i).getName(), dataListstu);
                    }
                }
        }
    }

    /**
     * Reads the lists that getData and getGroupData cache under these keys. Both fields are
     * replaced only when the cached student list exists.
     */
    private void getCache() {
        MyACache myAcache = new MyACache(this);
        List<Student> list = (List<Student>) myAcache
                .readObject("StudyListActivity");
        List<FitGroup> list2 = (List<FitGroup>) myAcache
                .readObject("FitGroupPlanActivity");
        if (list != null) {
            dataList = list;
            groupdataList = list2;
        }
    }

    /**
     * 获取学生信息
     */
    private void getData() {
        // Requests the full student list. A success rebuilds dataList and posts message 1, so the
        // UI is refreshed on the main thread through the handler.
        HttpGetTask task = new HttpGetTask(this, new HttpGetTask.OnGetListener() {

            @Override
            public void onPreGet() {
                // Each call makes a new dialog and stores it in the shared pd field that other
                // replies also dismiss.
                pd = new ProgressDialog(PlanDistributeActivity.this);
                pd.setCanceledOnTouchOutside(false);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
                pd.setMessage("获取数据中...");
                pd.show();

            }

            @Override
            public void onResult(String result) {
                Logger.e("result+stu", result);
                // The dialog is dismissed before parsing, so it also closes on an error code or a
                // format error.
                pd.dismiss();
                try {
                    if (result != null) {
                        JSONObject jsonObj = new JSONObject(result);
                        int resultCode = jsonObj.getInt("code");
                        // A positive code is an error: its errorMsg is shown and dataList and the
                        // list are left as they are.
                        if (resultCode > 0) {
                            Toast.makeText(PlanDistributeActivity.this,
                                    jsonObj.getString("errorMsg"),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            JSONArray jsonArr = jsonObj.getJSONArray("data");
                            // A missing field in any entry throws JSONException partway through.
                            // dataList then keeps the entries parsed so far, and no message is
                            // posted.
                            if (jsonArr.length() >= 1) {
                                dataList.clear();
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONObject obj = (JSONObject) jsonArr.opt(i);
                                    Student student = new Student();
                                    student.setSid(obj.getString("sid"));
                                    student.setUid(obj.getString("uid"));
                                    student.setName(obj.getString("name"));
                                    student.setAvatar(obj.getString("avatar"));
                                    student.setGender(obj.getInt("gender"));
                                    student.setBirth(obj.getString("birth"));
                                    student.setWeight(obj.getString("weight"));
                                    student.setHeight(obj.getString("height"));
                                    student.setGroup(obj.getString("group")); // 该学员分组的id
                                    student.setGroupName(obj
                                            .getString("groupName")); // 该学员的分组名称
                                    student.setPhone(obj.getString("mobile")); // 手机号
                                    Logger.e("phone", student.getPhone());
                                    dataList.add(student);
                                }
                                // The message is only queued here, so the cache save below still
                                // finishes before the handler runs initData.
                                Message msg = new Message();
                                msg.what =1;
                                handler.sendMessage(msg);
                                MyACache myAcache = new MyACache(
                                        PlanDistributeActivity.this);
                                myAcache.SaveObject("StudyListActivity",
                                        dataList);
                            } else {
                                // An empty array still refreshes the list, so groups show with no
                                // students. The cache is not updated in this case.
                                dataList.clear();
                                Message msg = new Message();
                                msg.what =1;
                                handler.sendMessage(msg);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Covers a reply that is not JSON and a missing code, data or student field.
                    e.printStackTrace();
                    Toast.makeText(PlanDistributeActivity.this, "数据返回格式错误",
                            Toast.LENGTH_SHORT).show();
                }

            }
        });
        String url = Constant.URL_HOST + Constant.URL_STUDENT_LIST;
        task.execute(url);
    }

    @Override
    public void onClick(View v) {
        // Only the save button and the two add buttons are registered with this listener in
        // initView.
        switch (v.getId()) {

            case R.id.btn_save:
                savePost();
                break;
            case R.id.btn_addstudent:
                Intent intent = new Intent(this, AddStudentPhone.class);
                startActivity(intent);
                break;

            case R.id.btn_addgroup:
                // DialogUtils is opened in edit mode. The typed name comes back in the "edit"
                // extra of onActivityResult.
                intent = new Intent(this, DialogUtils.class);
                intent.putExtra("title", "添加分组");
                intent.putExtra("type", "edit");
                requestCode = REQUEST_ADD_GROUP;
                startActivityForResult(intent, requestCode);
                break;
            default:
                break;
        }
    }



    private void savePost() {
        // The body is the schid form field plus the ticked sids. An empty selection sends an empty
        // sid string.
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair("schid", schild));

        // chance is built as comma-terminated ids, for example "12,34,"; "12,34" is sent and chance
        // stays as it is for the next tap.
        paramList.add(new BasicNameValuePair("sid", TextUtils.isEmpty(chance) ? chance
                : chance.substring(0, chance.length() - 1)));
        // Unlike the GET requests, these parameters go as a POST body through HttpPostTask.
        HttpPostTask task = new HttpPostTask(this, paramList,
                new HttpPostTask.OnPostListener() {

                    @Override
                    public void onPrePost() {
                        pd = new ProgressDialog(PlanDistributeActivity.this);
                        pd.setCanceledOnTouchOutside(false);
                        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                            }
                        });
                        pd.setMessage("保存中...");
                        pd.show();

                    }

                    @Override
                    public void onResult(String result) {
                        Logger.e("result", result);
                        pd.dismiss();
                        if (result != null) {
                            try {
                                JSONObject jsonObj = new JSONObject(result);
                                int resultCode = jsonObj.getInt("code");
                                // Any positive code is reported as "choose students" and the
                                // screen stays open.
                                if (resultCode > 0) {
                                    ToastUtils.showToast("请选择学员");

                                } else {

                                        // A save closes the screen. The selection strings are not
                                        // cleared, since the activity ends here.
                                        ToastUtils.showToast("保存成功!");
                                        finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        String url = Constant.URL_HOST + Constant.COPY_SCHEDULE;
        task.execute(url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK)// 未成功返回时不处理
            return;
        // The new group name goes straight to the server. The list is refreshed only after
        // addGroup gets a success reply.
        if (requestCode == REQUEST_ADD_GROUP) {
            String report = data.getStringExtra("edit");
            addGroup(report);
        }
        if (requestCode == REQUEST_CHANCE_GROUP) { // 选择该学员分组
            String groupname = data.getStringExtra("value");
            String sid = data.getStringExtra("sid");
            // CurrentItem indexes the name array built from groupdataList, so it must still be in
            // range here. A missing extra selects the first group.
            int CurrentItem = data.getIntExtra("CurrentItem", 0);
            String groupid = groupdataList.get(CurrentItem).getId();
            removeToGroup(sid, groupid);
        }
    }

    /**
     * 移动到分组
     * @param sid
     * @param gid
     */
    public void removeToGroup(String sid, String gid) {
        // Moves one student into a group on the server and, on success, reloads groups and
        // students so the list shows the new placement.
        HttpGetTask task = new HttpGetTask(this, new HttpGetTask.OnGetListener() {

            @Override
            public void onPreGet() {
            }

            @Override
            public void onResult(String result) {
                // pd is not set by this method, so this dismisses whatever dialog the field holds
                // when the reply arrives.
                pd.dismiss();
                try {
                    if (result != null) {
                        JSONObject jsonObj = new JSONObject(result);
                        Logger.e("remove", result);
                        int resultCode = jsonObj.getInt("code");
                        if (resultCode > 0) {
                            Toast.makeText(PlanDistributeActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                        } else {
                            ToastUtils.showLongToast("移动成功");
                            // getData runs here and again when the group reply posts message 3.
                            getGroupData();
                            getData();
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(PlanDistributeActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
                }
            }

        });
        Logger.e("yidong", gid + sid);
        // Builds a GET URL with the gid and sid query parameters, in the same order as their
        // names.
        String url = HttpHelper.buildGetUrl(Constant.URL_STUDENT_TOGROUPING,
                HttpHelper.helpStringToArray("gid", "sid"),
                HttpHelper.helpStringToArray(gid, sid));
        task.execute(url);

    }

    /**
     * 分组
     */
    private void getGroupData() {

        // The dialog is created and stored in pd but not shown here. The reply handler dismisses
        // it.
        pd = new ProgressDialog(this);

        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        pd.setMessage("获取分组列表...");
        HttpGetTask task = new HttpGetTask(this, new HttpGetTask.OnGetListener() {

            @Override
            public void onPreGet() {

            }

            @Override
            public void onResult(String result) {
                Logger.e("groupname", result);
                // This dismisses whichever dialog pd holds at this point, which may be one made by
                // another request.
                pd.dismiss();
                try {
                    if (result != null) {
                        Logger.e("1234", result);
                        JSONObject jsonObj = new JSONObject(result);

                        int resultCode = jsonObj.getInt("code");
                        if (resultCode > 0) {
                            Toast.makeText(PlanDistributeActivity.this,
                                    jsonObj.getString("errorMsg"),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            JSONArray jsonArr = jsonObj.getJSONArray("data");
                            // As with students, an empty group array still posts message 3,
                            // after groupdataList is emptied.
                            if (jsonArr.length() >= 1) {
                                Logger.e("123", "12345");
                                // The old groups are cleared only once a non-empty array has
                                // arrived, so an error code keeps the groups already loaded.
                                groupdataList.clear();
                                Logger.e("shanchu", jsonArr.length()+"11");
                                    for (int i = 0; i < jsonArr.length(); i++) {
                                        JSONObject obj = (JSONObject) jsonArr.opt(i);
                                        FitGroup fitGroup = new FitGroup();
                                        fitGroup.setId(obj.getString("id"));
                                        fitGroup.setName(obj.getString("name"));
                                        groupdataList.add(fitGroup);
                                        Logger.i("1", groupdataList.get(i).getName());

                                    }
                                // Message 3 makes the handler either create a default group or
                                // request the students.
                                Message msg = new Message();
                                msg.what =3;
                                handler.sendMessage(msg);
                                MyACache myAcache = new MyACache(PlanDistributeActivity.this);
                                // The cached list is the live groupdataList object, which later
                                // replies clear and refill.
                                myAcache.SaveObject("FitGroupPlanActivity", groupdataList);

                            } else {
                                Logger.e("123", "1234");
                                groupdataList.clear();
                                Message msg = new Message();
                                msg.what =3;
                                handler.sendMessage(msg);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(PlanDistributeActivity.this, "数据返回格式错误",
                            Toast.LENGTH_SHORT).show();
                }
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
        // Unlike getGroupData, this dialog is shown right away and stays up until the create
        // request replies.
        pd = new ProgressDialog(this);
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        pd.setMessage("添加分组中...");
        pd.show();
        HttpGetTask task = new HttpGetTask(this, new HttpGetTask.OnGetListener() {

            @Override
            public void onPreGet() {
            }

            @Override
            public void onResult(String result) {
                pd.dismiss();
                if (result != null) {
                    try {

                        JSONObject jsonObj = new JSONObject(result);
                        int resultCode = jsonObj.getInt("code");
                        if (resultCode > 0) {
                            Toast.makeText(PlanDistributeActivity.this,
                                    jsonObj.getString("errorMsg"),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            JSONObject data = jsonObj.getJSONObject("data");
                            // The returned id is stored in the shared gid field. Nothing in this
                            // method reads it again.
                            gid = data.getString("gid");
                            // The label is mapped to the shared empty list without adding it to
                            // parent, so it does not show until the reload rebuilds both.
                            map.put(report, emptyStudents);
                            Logger.e("name", "map=" + map.size());
                            Logger.e("name", report);
                            // Reloads from the server so the new group gets its real id and
                            // position. getData then runs twice, once here and once through
                            // message 3.
                            getGroupData();
                            getData();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(PlanDistributeActivity.this, "数据返回格式错误",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // The group name is the only parameter and is passed as the name query value.
        String url = HttpHelper.buildGetUrl(Constant.URL_STUDENT_GROUPING, // 创建分组的URL
                HttpHelper.helpStringToArray("name"),
                HttpHelper.helpStringToArray(report));
        task.execute(url);
    }



    /**
     *  删除分组的
     */
    private void delStudentGroup(String gid,int position) {
        // Deletes a group by id and, on success, reloads groups and students. The position
        // argument is not used in the request.
        pd = new ProgressDialog(this);
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        pd.setMessage("删除分组中...");
        HttpGetTask task = new HttpGetTask(this, new HttpGetTask.OnGetListener() {

            @Override
            public void onPreGet() {
            }

            @Override
            public void onResult(String result) {
                pd.dismiss();
                if (result != null) {
                    try {

                        JSONObject jsonObj = new JSONObject(result);
                        int resultCode = jsonObj.getInt("code");
                        if (resultCode > 0) {
                            Toast.makeText(PlanDistributeActivity.this,
                                    jsonObj.getString("errorMsg"),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // The reload moves students to wherever the server now places them
                            // after the group is removed.
                            getGroupData();
                            getData();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(PlanDistributeActivity.this, "数据返回格式错误",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        String url = HttpHelper.buildGetUrl(Constant.URL_DEL_STUGROUP, // 删除分组的URL
                HttpHelper.helpStringToArray("gid"),
                HttpHelper.helpStringToArray( gid));
        task.execute(url);
    }
    /**
     * 长按item弹出的popupwindow：删除学员或选择分组
     */
    public class PopupWindows extends PopupWindow {

        @SuppressLint("InflateParams") @SuppressWarnings("deprecation")
        public PopupWindows(Context mContext, View parent, String sid,int position) {
            // The popup's content is inflated with no parent, so the WRAP_CONTENT sizes below are
            // what decide its size.
            View view = View
                    .inflate(mContext, R.layout.activity_itemlong, null);
            view.startAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.fade_ins));
            LinearLayout ll_popup = (LinearLayout) view
                    .findViewById(R.id.ll_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.push_bottom_in_2));
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            Log.e("height", "-2");
            // A background drawable is set so that touches outside the popup dismiss it, as
            // setOutsideTouchable requires on Android.
            setBackgroundDrawable(new BitmapDrawable());
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(view);
            update();

            Button bt0 = (Button) view
                    .findViewById(R.id.item_popupwindows_del);
            Button bt1 = (Button) view
                    .findViewById(R.id.item_popupwindows_chance);
            // 删除按钮的点击事件
            bt0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup closes at once. The delete itself waits for the confirmation
                    // dialog.
                    deldialog(sid);
                    dismiss();
                }
            });


            // 选择孩子的分组
            bt1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(PlanDistributeActivity.this,
                            DialogUtils.class);
                    intent.putExtra("sid", sid);
                    Logger.e("groupdataList", groupdataList.size()+"长度");

                    // Group names are copied in groupdataList order, so the index the dialog
                    // returns in CurrentItem selects the matching group in onActivityResult.
                    String[] group = new String[groupdataList.size()];
                    Logger.e("123", groupdataList.size() + sid);
                    for (int i = 0; i < groupdataList.size(); i++) {
                        group[i] = groupdataList.get(i).getName();
                        Logger.e("213", group[i]+"");
                    }
                    intent.putExtra("pramers", group);
                    intent.putExtra("type", "simple");
                    intent.putExtra("title", "选择分组");
                    // The shared requestCode field records which dialog is open. onActivityResult
                    // compares the code it is given with the two constants.
                    requestCode = REQUEST_CHANCE_GROUP;
                    startActivityForResult(intent, requestCode);
                    dismiss();
                }
            });
        }
    }

    class MyAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {

            // Children come from map via the group's label. A label in parent with no map entry
            // would throw NullPointerException here.
            String key = parent.get(groupPosition);
            return map.get(key).get(childPosition);

        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {

            // Ids are just positions within the group, so the same student gets a new id when the
            // group's order changes.
            return childPosition;
        }

        @SuppressLint("InflateParams") @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // Rows are reused. A new row caches its views in a ViewHolder so that recycled rows
            // skip the findViewById calls.
            if (view == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) PlanDistributeActivity.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.layout_childrenchance,
                        null);
                holder.rl_student = (RelativeLayout) view
                        .findViewById(R.id.rl_student);
                holder.tvname = (TextView) view
                        .findViewById(R.id.tv_student_name);
                holder.tv_age = (TextView) view.findViewById(R.id.tv_age);
                holder.tv_height = (TextView) view.findViewById(R.id.tv_height);
                holder.tv_weight = (TextView) view.findViewById(R.id.tv_weight);
                holder.ci_head_student = (CircularImage) view
                        .findViewById(R.id.ci_head_student);
                holder.iv_man = (ImageView) view.findViewById(R.id.iv_man);
                holder.iv_woman = (ImageView) view.findViewById(R.id.iv_woman);
                holder.cb_chance = (CheckBox) view.findViewById(R.id.cb_chance);
                // The holder is stored under a resource id key, as View.setTag(int, Object)
                // requires. Reads must use the same R.id.query key.
                view.setTag(R.id.query, holder);
            } else {
                holder = (ViewHolder) view.getTag(R.id.query);
            }
            // 绑定该孩子的个人信息
            bindView(holder, groupPosition, childPosition);
            // When its group is selected, the box is set to the opposite state first so the final
            // setChecked always fires the listener and adds the student's sid to chance, even if the
            // recycled box was already checked. Otherwise the box shows whether the sid is in chance,
            // so a student ticked alone stays ticked when the list refreshes.
            if(("," + chancenum).contains("," + groupPosition + ",")){
                holder.cb_chance.setChecked(false);
                holder.cb_chance.setChecked(true);
            }else {
                holder.cb_chance.setChecked(("," + chance).contains("," + ((Student) getChild(groupPosition, childPosition)).getSid() + ","));
            }

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {

            String key = parent.get(groupPosition);
            // The group's child count is the size of its mapped list. Groups backed by
            // emptyStudents report zero.
            return map.get(key).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return parent.get(groupPosition);

        }

        @Override
        public int getGroupCount() {
            return parent.size();
        }

        @Override
        public long getGroupId(int groupPosition) {

            return groupPosition;
        }

        @SuppressLint("InflateParams") @Override
        public View getGroupView(final int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            // The header layout is reused as is. Only the text, the checkbox state and the click
            // listener are rebound on each call.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) PlanDistributeActivity.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.layout_parent, null);
            }

            TextView tv = (TextView) convertView
                    .findViewById(R.id.parent_textview);
             // The field is overwritten on every header bind, so after a refresh it holds the
             // checkbox of the header bound last.
             parent_chance = (CheckBox) convertView
                    .findViewById(R.id.parent_chancess);
            // A group tap toggles that position in chancenum and adds or removes every sid of the
            // group in chance. It then refreshes so the child boxes follow the group state. Both
            // hold comma-terminated items, e.g. "1,10,", and are matched item by item.
            parent_chance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(("," + chancenum).contains("," + groupPosition + ",")){
                        // Example: chancenum "1,10," and group 1 gives ",1,10,". Replacing ",1,"
                        // with "," leaves ",10,", and substring(1) gives "10,". The comma on each
                        // side keeps group 1 from matching 10.
                        chancenum=("," + chancenum).replace("," + groupPosition + ",", ",").substring(1);
                        String key = PlanDistributeActivity.this.parent.get(groupPosition);
                        List<Student> list=map.get(key);
                        for (int i=0;i<list.size();i++){
                            String sid=list.get(i).getSid();
                            if(("," + chance).contains("," + sid + ",")){
                                chance=("," + chance).replace("," + sid + ",", ",").substring(1);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }else {
                        // The position is appended with its trailing comma. The check above has
                        // already ruled out a second copy.
                        chancenum=chancenum+groupPosition+",";
                        String key = PlanDistributeActivity.this.parent.get(groupPosition);
                        List<Student> list=map.get(key);
                        for (int i=0;i<list.size();i++){
                            String sid=list.get(i).getSid();
                            // A sid is appended with a trailing comma only if it is not already
                            // an item of chance, which keeps an id from being added twice.
                            if(!("," + chance).contains("," + sid + ",")){
                                chance=chance+sid+",";
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            // setChecked only changes what is shown. The click listener above handles taps alone,
            // so restoring the state here never changes chance or chancenum.
            if(("," + chancenum).contains("," + groupPosition + ",")){
                parent_chance.setChecked(true);
            }else {
                parent_chance.setChecked(false);
            }

            // 搜索时只显示分组名，否则附带人数
            if (issearch) {
                tv.setText(PlanDistributeActivity.this.parent.get(groupPosition));
            } else {
                // Outside a search the header shows the label and the size of its mapped list, for
                // example "我的学员(3)".
                tv.setText(PlanDistributeActivity.this.parent
                        .get(groupPosition)
                        + "("
                        + map.get(PlanDistributeActivity.this.parent
                        .get(groupPosition)).size() + ")");
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {

            // Returns true even though group and child ids are positions.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition,
                                         int childPosition) {

            return true;
        }

        class ViewHolder { // 缓存初始化数据
            private RelativeLayout rl_student;
            private TextView tvname;
            private TextView tv_age;
            private TextView tv_height;
            private TextView tv_weight;
            private ImageView iv_man;
            private ImageView iv_woman;
            private CheckBox cb_chance;
            private CircularImage ci_head_student;
        }

        /**
         * 绑定个人信息
         *
         * @param holder
         * @param groupPosition
         * @param childPosition
         */
        private void bindView(ViewHolder holder, int groupPosition,
                              int childPosition) {
            // 孩子的 人体信息
            String key = parent.get(groupPosition);
            // The student is read from the same label-to-list lookup that getChild uses. Its sid
            // is captured for the listeners below.
            final Student stu = map.get(key).get(childPosition);
            final String StuSid = stu.getSid();
            MainApplication.getInstance().loadImage(stu.getAvatar(),
                    holder.ci_head_student);
            holder.tvname.setText(stu.getName());
            Log.e("ss", stu.getHeight() + stu.getWeight()
                    + stu.getGender());

            // Gender 1 shows the male icon. Any other value shows the female icon.
            if (stu.getGender() == 1) {
                holder.iv_woman.setVisibility(View.GONE);
                holder.iv_man.setVisibility(View.VISIBLE);
            } else {
                holder.iv_woman.setVisibility(View.VISIBLE);
                holder.iv_man.setVisibility(View.GONE);
            }

            // The age is written only when the birth field is not the all-zero date, and
            // TimeUtils.getAge turns the date into the number shown.
            if (!"0000-00-00".equals(stu.getBirth())) {
                holder.tv_age.setText(String.format(
                        getString(R.string.user_age),
                        TimeUtils.getAge(stu.getBirth())));
            }

            holder.tv_height.setText(stu.getHeight());
            holder.tv_weight.setText(stu.getWeight());
            // The row gets a click listener that does nothing, while long presses open the popup
            // below.
            holder.rl_student.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // 长按：删除学员或选择分组
            holder.rl_student.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The popup appears at the bottom of the window. Returning true consumes the
                    // long press, so no click follows it.
                    new PopupWindows(PlanDistributeActivity.this, v, StuSid, childPosition)
                            .showAtLocation(v, Gravity.BOTTOM, 0, 0);
                    return true;
                }
            });

            // 选择孩子
            holder.cb_chance
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            // The same comma-wrapped test used for groups keeps a sid from being
                            // added twice. For example, sid "2" does not match inside "12,".
                            if (isChecked) {
                                if (!("," + chance).contains("," + StuSid + ",")) {
                                    chance = chance + StuSid + ",";
                                }
                            } else {
                                if (("," + chance).contains("," + StuSid + ",")) {
                                    // Example: chance "12,34," with StuSid "12" becomes ",34,"
                                    // after the replace and "34," after substring(1).
                                    chance = ("," + chance).replace("," + StuSid + ",", ",").substring(1);
                                }

                            }
                        }
                    });
        }
    }

    /**
     * 长按删除的dialog
     *
     * @param sid
     *            学生的id
     */
    private void deldialog(final String sid) {
        // The delete runs only from the positive button. Cancel just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确定删除学员");
        builder.setMessage("是否确认删除XXX");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The dialog is dismissed before the request, so the popup and the dialog are both
                // gone while it runs.
                delIt(sid);
            }
        });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * 删除学员的方法
     *
     * @param sid
     *            学员sid
     */
    private void delIt(final String sid) {

        // Deletes one student on the server and then reloads groups and students. This request
        // uses no progress dialog.
        HttpGetTask task = new HttpGetTask(this, new HttpGetTask.OnGetListener() {

            @Override
            public void onPreGet() {
            }

            @Override
            public void onResult(String result) {
                Logger.e("student", result);
                if (result != null) {
                    try {

                        JSONObject jsonObj = new JSONObject(result);
                        int resultCode = jsonObj.getInt("code");
                        if (resultCode > 0) {
                            Toast.makeText(PlanDistributeActivity.this,
                                    jsonObj.getString("errorMsg"),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            ToastUtils.showLongToast("删除成功");
                            // Only the flag is set here. No code in this class reads isopen.
                            isopen = true;
                            getGroupData();
                            getData();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(PlanDistributeActivity.this, "数据返回格式错误",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // The sid is the only query parameter of the delete URL.
        String url = HttpHelper.buildGetUrl(Constant.URL_DEL_STUDENT,
                HttpHelper.helpStringToArray("sid"),
                HttpHelper.helpStringToArray(sid));
        task.execute(url);
    }

    /**
     * 删除分组的dialog
     *
     * @param gid
     *            删除的组id
     */
    private void deldialoggroup(final String gid,final int position) {
        // Confirmation for group removal. The positive button passes the group id and position to
        // delStudentGroup.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确定删除分组");
        builder.setMessage("是否确认删除XXX");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The position is passed through unchanged. delStudentGroup does not use it in the
                // request.
                delStudentGroup(gid,position);
            }
        });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    public void hideSoftKeyboard() {
        // The keyboard is hidden only when the window is not already set to keep it hidden and
        // some view has focus, because that view's window token is needed.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(getCurrentFocus()
                                        .getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
