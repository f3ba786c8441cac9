/*
 * Shows the actions of one fitness plan and lets the user edit them. It receives the action list
 * and the plan id (schid) by intent and shows them through FitPlanActionAdapter. Tapping the
 * header adds an action, tapping a row edits it, and a long press deletes it after a confirm
 * dialog and a server call. AddUpDataClassActivity reports edits back through the AmendFitAction
 * callbacks, amendDone and addDone. dataList is the single shared list: every change mutates it
 * and hands it to adapter.upData again, so list positions and adapter rows must stay in the same
 * order.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.app.AlertDialog;
import android.content.Context;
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
import cn.galdarix.main.adapter.FitPlanActionAdapter;
import cn.galdarix.main.domain.FitGroup;
import cn.galdarix.main.domain.ListForIntent;
import cn.galdarix.main.task.HttpGetTask;
import cn.galdarix.main.utils.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改计划里面动作列表的Activity
 */
public class FitPlanActionListActivtiy extends BaseActivity implements AddUpDataClassActivity.AmendFitAction{
    private String schid;
    private LinearLayout lin_add_action;
    private ListView lv_fit_action;
    private List<FitGroup> dataList = new ArrayList<>();
    private FitPlanActionAdapter adapter;
    /**
     * Static launcher. listdata goes in as a Serializable extra, and schid is carried along so
     * actions added from this screen belong to that plan.
     */
    public static void startPlanActionList(ListForIntent listdata, Context context, String schid){
        Intent intent = new Intent(context,FitPlanActionListActivtiy.class);
        intent.putExtra("listdata" ,listdata);
        intent.putExtra("schid",schid);
        context.startActivity(intent);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fitplan_action);
        schid = getIntent().getStringExtra("schid");
        ListForIntent  listdata= (ListForIntent) getIntent().getSerializableExtra("listdata");
        // The listener is set through a static method of AddUpDataClassActivity, so its amend and
        // add callbacks reach the instance that registered most recently.
        AddUpDataClassActivity.setAmendListener(this);
        initView();
        // Without a listdata extra, dataList stays the empty list from the field initializer and
        // the adapter shows no rows.
        if(listdata != null) {
            // The reference is replaced, so all later edits change the list read from the intent,
            // not the initial empty one.
            dataList = listdata.getDataList();
            adapter.upData(dataList);
        }
    }

    private void initView() {
        lin_add_action = (LinearLayout) findViewById(R.id.lin_add_action);
        lin_add_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding sends only the plan id; editing, below, sends the chosen FitGroup and its
                // position instead.
                Intent intent = new Intent(FitPlanActionListActivtiy.this, AddUpDataClassActivity.class);
                intent.putExtra("schid",schid);
                startActivity(intent);
            }
        });
        lv_fit_action = (ListView) findViewById(R.id.lv_fit_action);
        adapter = new FitPlanActionAdapter(this);
        lv_fit_action.setAdapter(adapter);
        lv_fit_action.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(FitPlanActionListActivtiy.this,AddUpDataClassActivity.class);
                FitGroup  fitobj= dataList.get(position);
                intent.putExtra("fitobj",fitobj);
                // The position goes with the item so that amendDone can write the result back to
                // the same index in dataList.
                intent.putExtra("position",position);
                startActivity(intent);
            }
        });
        lv_fit_action.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                String schaid = dataList.get(position).getSchaid();
                String name = dataList.get(position).getName();
                deldialog(schaid,position,name);
                return  true;
            }
        });

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void amendDone(int position,String id, String aid, String repeat, String duration,String name) {
        dataList.get(position).setId(aid);
        dataList.get(position).setSchaid(id);
        dataList.get(position).setName(name);
        dataList.get(position).setRepeat(repeat);
        dataList.get(position).setDuration(duration);
        adapter.upData(dataList);
    }

    @Override
    public void addDone(String id, String aid, String repeat, String duration,String name) {
        FitGroup fitgroup = new FitGroup();
        fitgroup.setId(aid);
        fitgroup.setSchaid(id);
        fitgroup.setName(name);
        fitgroup.setRepeat(repeat);
        fitgroup.setDuration(duration);
        dataList.add(fitgroup);
        adapter.upData(dataList);
    }
    /**
     * Asks for confirmation, showing the action name, before any server call; cancelling just
     * dismisses the dialog.
     */
    private void deldialog( final String schaid, final int location,String name) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确定删除分组");
        builder.setMessage("是否确认删除"+name);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // 删除动作
                dialog.dismiss();
                delAction(schaid,location);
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
     * Deletes one plan action on the server with a GET carrying id=schaid. A null result is
     * ignored without feedback. A code above 0 shows the server's errorMsg, and only a code of 0
     * or below removes the row locally.
     */
    protected void delAction(String schaid,final int location) {
        HttpGetTask task= new HttpGetTask(this, new HttpGetTask.OnGetListener() {

            @Override
            public void onResult(String result) {
                if (result != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        int resultCode = jsonObj.getInt("code");
                        if (resultCode > 0) {
                            Toast.makeText(FitPlanActionListActivtiy.this,
                                    jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                        } else {
                           // location is the index captured at the long press, so the row is
                           // dropped only after the server confirms.
                           dataList.remove(location);
                            adapter.upData(dataList);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(FitPlanActionListActivtiy.this, "数据返回格式错误", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }

            @Override
            public void onPreGet() {

            }
        });
        // The URL carries a single query parameter, id, with the action's schaid as its value.
        String url = HttpHelper.buildGetUrl(Constant.URL_DEL_FITACTION,
                HttpHelper.helpStringToArray("id"),
                HttpHelper.helpStringToArray(schaid));
        task.execute(url);
    }
}
