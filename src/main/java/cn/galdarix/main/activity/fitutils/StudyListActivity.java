/*
 * Lists students fetched from the server and lets the user open one, delete one, or reach the
 * group pages from a popup menu. getData fetches the list, appends the rows to dataList, saves
 * them in the cache under a fixed key and hands them to the adapter. A tap on a row opens
 * StudentManagerActivity with that Student; a long press or the adapter's delete callback opens
 * deldialog. On confirm, delIt sends the student's sid to the delete URL and, on success, removes
 * that position from dataList. The add_student icon toggles popupWindow, whose two entries open
 * FitGroupActivity and FitGroupPlanActivity.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.adapter.StudentListAdapter;
import cn.galdarix.main.domain.Student;
import cn.galdarix.main.task.HttpGetTask;
import cn.galdarix.main.utils.HttpHelper;
import cn.galdarix.main.utils.MyACache;
import cn.galdarix.main.widget.Sidebar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudyListActivity extends BaseActivity implements View.OnClickListener {

	private ListView lv_student_list;
	private RelativeLayout rly_title;
	/**
	 * Students in list order. Positions from the list view, the dialog and delIt all index into
	 * it, so it must stay in step with what the adapter shows.
	 */
	private List<Student> dataList = new ArrayList<Student>();
	private StudentListAdapter adapter;
	private Sidebar sidebar;
	private LinearLayout lin_add_student;
	private ImageView iv_menu;
	private PopupWindow popupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_study_list);
		initView();
		getData();
	}

	private void initView() {
		lv_student_list = (ListView) findViewById(R.id.lv_student_list);
		sidebar = (Sidebar) findViewById(R.id.sidebar);
		adapter = new StudentListAdapter(this);
		// Delete buttons inside rows report their position here and share the confirm dialog with
		// a long press.
		adapter.setDelListener(new StudentListAdapter.DelStudentListener() {

			@Override
			public void delStudent(int position) {
				deldialog(position);
			}
		});
		lv_student_list.setAdapter(adapter);
		lin_add_student = (LinearLayout) findViewById(R.id.lv_student_manage);
		iv_menu = (ImageView) findViewById(R.id.add_student);
		lin_add_student.setOnClickListener(this);
		iv_menu.setOnClickListener(this);
		rly_title = (RelativeLayout) findViewById(R.id.rly_title);
		lv_student_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(StudyListActivity.this,
						StudentManagerActivity.class);
				// The Student goes as a serializable extra under the key "student", the key the
				// fit screens read.
				intent.putExtra("student", dataList.get(position));
				startActivity(intent);

			}
		});
		lv_student_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				deldialog(position);
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
	}

	private void getData() {
		HttpGetTask task = new HttpGetTask(this, new HttpGetTask.OnGetListener() {

			@Override
			public void onResult(String result) {
				try {
					if (result != null) {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						// A code above zero is a server error, and its errorMsg is shown as a
						// toast.
						if (resultCode > 0) {
							Toast.makeText(StudyListActivity.this,
									jsonObj.getString("errorMsg"),
									Toast.LENGTH_SHORT).show();
						} else {
							JSONArray jsonArr = jsonObj.getJSONArray("data");
							// An empty data array is cached too, so the screens that show this cache
							// first do not show students deleted since.
							for (int i = 0; i < jsonArr.length(); i++) {
								JSONObject obj = (JSONObject) jsonArr
										.opt(i);
								Student student = new Student();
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
							MyACache myAcache = new MyACache(
									StudyListActivity.this);
							// A fixed key rather than one per student: the whole list is a single
							// cache entry that each successful load replaces.
							myAcache.SaveObject("StudyListActivity",
									dataList);
							adapter.upData(dataList);

						}
					}
				} catch (JSONException e) {
					// A missing field in any row ends up here; rows parsed before it stay in
					// dataList but are neither cached nor shown.
					e.printStackTrace();
					Toast.makeText(StudyListActivity.this, "数据返回格式错误",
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

	@Override
	public void onClick(View v) {

		// Handles the menu icon and both popup entries, because initPopwindow registers this
		// activity as the listener of each entry.
		switch (v.getId()) {
		case R.id.add_student:
			getPopupWindow();
			break;
		case R.id.tv_action_manage:
			startActivity(new Intent(StudyListActivity.this,
					FitGroupActivity.class));
			// The popup is dismissed and the field is set to null together, so the next tap on the
			// menu icon builds a new popup.
			popupWindow.dismiss();
			popupWindow = null;
			break;
		case R.id.tv_plan_manage:

			startActivity(new Intent(StudyListActivity.this,
					FitGroupPlanActivity.class));
			popupWindow.dismiss();
			popupWindow = null;

			break;
		}
	}

	private void initPopwindow() {
		View popupWindow_view = getLayoutInflater().inflate(
				R.layout.pop_student_menu, null, false);
		TextView tv_action_manage = (TextView) popupWindow_view
				.findViewById(R.id.tv_action_manage);
		tv_action_manage.setOnClickListener(this);
		TextView tv_plan_manage = (TextView) popupWindow_view
				.findViewById(R.id.tv_plan_manage);
		tv_plan_manage.setOnClickListener(this);
		// The last argument makes the popup focusable, so it takes focus while shown.
		popupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);

		// A touch that reaches the popup's root view dismisses it and sets the field to null, so
		// getPopupWindow builds a new one next time.
		popupWindow_view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;

				}
				return false;
			}
		});

		// Shown below the title bar, at its right.
		popupWindow.showAsDropDown(rly_title, 0, 0, Gravity.RIGHT);
	}

	private void getPopupWindow() {
		// When a popup exists, this only dismisses it; otherwise a new one is built and shown.
		if (null != popupWindow) {
			popupWindow.dismiss();
			return;
		} else {
			initPopwindow();
		}
	}

	private void deldialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("确定删除学员");
		// position must still be a valid index into dataList when the dialog is built.
		builder.setMessage("是否确认删除" + dataList.get(position).getName());
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The same position is passed on; dataList stays unchanged until the server
				// confirms the delete.
				delIt(position);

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

	private void delIt(final int position) {
		HttpGetTask task = new HttpGetTask(this, new HttpGetTask.OnGetListener() {

			@Override
			public void onResult(String result) {
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode > 0) {
							Toast.makeText(StudyListActivity.this,
									jsonObj.getString("errorMsg"),
									Toast.LENGTH_SHORT).show();
						} else {
							// Only checks that "data" is an object; a missing or differently typed
							// value goes to the catch and shows the format error toast.
							jsonObj.getJSONObject("data");
							// Removes by the position captured when the dialog opened, only after
							// a success reply. The cached list is not updated here.
							dataList.remove(position);
							adapter.upData(dataList);

						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(StudyListActivity.this, "数据返回格式错误",
								Toast.LENGTH_SHORT).show();
					}
				}

			}

			@Override
			public void onPreGet() {

			}
		});
		// Builds a GET URL with a single parameter, sid, set to the sid of the student at
		// position.
		String url = HttpHelper.buildGetUrl(Constant.URL_DEL_STUDENT,
				HttpHelper.helpStringToArray("sid"), HttpHelper.helpStringToArray(dataList.get(position).getSid()));
			task.execute(url);
	}
}
