/*
 * Lets a coach add a student by mobile number: it requests an SMS verification code, then submits
 * the number, the code and the current location, and opens the student approval screen for the
 * returned student id. On creation it fetches the coach's student groups into groupdataList. Once
 * a student is added, that list decides whether the student goes into the first group or into a
 * newly created default group. A one-second Timer counts down from 60 on the code button and hands
 * each remaining value to the handler, and the code request's failure paths cut the countdown
 * short by setting time to 1.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.domain.FitGroup;
import cn.galdarix.main.domain.Student;
import cn.galdarix.main.task.HttpGetTask;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.utils.HttpHelper;
import cn.galdarix.main.utils.Logger;
import cn.galdarix.main.utils.MyACache;
import cn.galdarix.main.utils.ToastUtils;
import cn.galdarix.main.utils.Utils;

import com.baidu.location.BDLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddStudentPhone extends BaseActivity implements View.OnClickListener {
	private TextView tv_title_coach;
	private EditText et_phone;
	private TextView tv_getauth;
	private EditText et_auth;
	private TextView tv_next;
	private String phone;
	private String auth;
	/**
	 * Seconds left on the code-button countdown. The Timer thread decrements it, getAuth's
	 * callbacks set it to 1 to end the wait early, and it is reset to 60 when a countdown
	 * finishes.
	 */
	private int time = 60;
	/**
	 * Filled by getGroupData; upData's callback reads only its first entry, and an empty list
	 * means a default group must be created.
	 */
	private List<FitGroup> groupdataList = new ArrayList<FitGroup>();
	/**
	 * Captured once in onCreate; upData sends its province, city code, city and district with the
	 * new student.
	 */
	private BDLocation curLoc = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coach_phone);
		curLoc = MainApplication.getInstance().getCurLoc();
		// The request is asynchronous and nothing waits on it, so upData sees an empty list if the
		// add finishes before the groups arrive.
		getGroupData();
		initView();
	}

	private void initView() {
		tv_title_coach = (TextView) findViewById(R.id.tv_title_coach);
		et_phone = (EditText) findViewById(R.id.et_phone);
		tv_getauth = (TextView) findViewById(R.id.tv_getauth);
		tv_getauth.setOnClickListener(this);
		et_auth = (EditText) findViewById(R.id.et_auth);
		tv_next = (TextView) findViewById(R.id.tv_next);
		tv_next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Read for both buttons, so the code request and the final submit both use the number as
		// currently typed.
		phone = et_phone.getText().toString().trim();

		switch (v.getId()) {
		case R.id.tv_next:
			auth = et_auth.getText().toString().trim();
			// Checks run in the order code, empty number, number format; only the first failing
			// one is reported.
			if (TextUtils.isEmpty(auth)) {
				ToastUtils.showToast("验证码不能为空");
			} else if (TextUtils.isEmpty(phone)) {
				ToastUtils.showToast("手机号不能为空");
			} else {
				if (!Utils.isValidMobile(phone)) {
					ToastUtils.showToast("请填写正确的手机号码");
				} else {
					upData();
				}
			}
			break;
		case R.id.tv_getauth:
			if (TextUtils.isEmpty(phone)) {
				ToastUtils.showToast("手机号不能为空");
			} else {
				if (!Utils.isValidMobile(phone)) {
					ToastUtils.showToast("请填写正确的手机号码");

				} else {
					// The button stays disabled until the handler receives 0. Trace: the task runs
					// at once (delay 0), sending 60 and leaving time at 59; each second sends one
					// less, and the tick that sends 0 resets time to 60 and cancels the timer, so
					// a full run is 61 ticks.
					tv_getauth.setEnabled(false);
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							handler.sendEmptyMessage(time);
							if (time <= 0) {
								time = 60;
								timer.cancel();
							} else {
								time--;
							}
						}
					}, 0, 1000);
					// The code is requested after the countdown starts; on failure getAuth sets
					// time to 1, so the next two ticks send 1 and 0 and the button comes back.
					getAuth();
				}
			}
			break;
		}
	}

	/**
	 * Submits the new student. When code is not above 0 it reads sid from data, shows a notice
	 * when isAutoReg is "1", places the student in a group and opens StudentApprove with the sid.
	 * A code above 0 shows the server's errorMsg and keeps the screen open.
	 */
	private void upData() {
		progress.setMessage("正在提交...");
		progress.show();
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();

		paramList.add(new BasicNameValuePair("captcha", auth));
		paramList.add(new BasicNameValuePair("mobile", phone));
        paramList.add(new BasicNameValuePair("province", curLoc.getProvince()));
        paramList.add(new BasicNameValuePair("citycode", curLoc.getCityCode()));
        paramList.add(new BasicNameValuePair("city", curLoc.getCity()));
        paramList.add(new BasicNameValuePair("district", curLoc.getDistrict()));

		HttpPostTask task = new HttpPostTask(this, paramList,
				new HttpPostTask.OnPostListener() {
					private String sid;

					@Override
					public void onResult(String result) {
						progress.dismiss();
						if (result != null) {
							try {
								JSONObject jsonObj = new JSONObject(result);
								int resultCode = jsonObj.getInt("code");

								if (resultCode > 0) {
									Toast.makeText(AddStudentPhone.this,
											jsonObj.getString("errorMsg"),
											Toast.LENGTH_SHORT).show();
								} else {
									// data is read as a string and parsed again, which accepts
									// both a nested object and a JSON-encoded string.
									JSONObject data = new JSONObject(jsonObj
											.getString("data"));
									Student student = new Student();
									sid = data.getString("sid");
									if (data.getString("isAutoReg").equals("1")) {
										ToastUtils
												.showLongToast("学员自动注册，密码默认为是验证码");
									}
									student.setSid(sid);

									// The group request is fired without waiting, and the activity
									// finishes right after, so any group error shows only as a
									// toast.
									if (groupdataList.isEmpty()) {
										addGroup(sid);
									} else {
										removeToGroup(sid, groupdataList.get(0)
												.getId());
									}

									Intent intent = new Intent(
											AddStudentPhone.this,
											StudentApprove.class);
									intent.putExtra("sid", sid);
									startActivity(intent);
									finish();
								}
							} catch (JSONException e) {
								Toast.makeText(AddStudentPhone.this, "失败了",
										Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}

						} else {

							Toast.makeText(AddStudentPhone.this, "失败",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onPrePost() {

					}
				});

		String url = Constant.URL_HOST + Constant.ADD_STUDENT;
		task.execute(url);

	}

	/**
	 * Asks the server to send a verification code (type 1) to phone. Every failure path (code
	 * above 0, unparsable reply, null reply) sets time to 1 so the running countdown ends within
	 * two ticks; success only shows a toast.
	 */
	private void getAuth() {
		progress.setMessage("正在提交...");
		progress.show();
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("type", "1"));
		paramList.add(new BasicNameValuePair("mobile", phone));
		HttpPostTask task = new HttpPostTask(this, paramList,
				new HttpPostTask.OnPostListener() {
					@Override
					public void onResult(String result) {
						progress.dismiss();
						if (result != null) {
							// 有数据返回
							try {
								JSONObject jsonObj = new JSONObject(result);
								int resultCode = jsonObj.getInt("code");
								if (resultCode > 0) {
									Toast.makeText(AddStudentPhone.this,
											jsonObj.getString("errorMsg"),
											Toast.LENGTH_SHORT).show();
									// 执行显示60s结束
									time = 1;
								} else {
									Toast.makeText(AddStudentPhone.this,
											"验证码已发送", Toast.LENGTH_SHORT)
											.show();
								}
							} catch (JSONException e) {
								time = 1;
								e.printStackTrace();
							}

						} else {

							Toast.makeText(AddStudentPhone.this, "验证码发送失败",
									Toast.LENGTH_SHORT).show();
							time = 1;
						}
					}

					@Override
					public void onPrePost() {

					}
				});
		String url = Constant.URL_HOST + Constant.URL_GET_CODE;
		task.execute(url);
	}

	/**
	 * Loads the coach's groups. A non-empty data array replaces groupdataList and is also cached
	 * under the key "FitGroupPlanActivity"; an empty array just clears the list, and a server
	 * error leaves it unchanged.
	 */
	private void getGroupData() {
		HttpGetTask getTask = new HttpGetTask(AddStudentPhone.this,
				new HttpGetTask.OnGetListener() {
					@Override
					public void onResult(String result) {
						Logger.e("groupname", result);
						try {
							if (result != null) {
								// 有数据返回
								Logger.e("1234", result);
								JSONObject jsonObj = new JSONObject(result);
								int resultCode = jsonObj.getInt("code");
								if (resultCode > 0) {
									Toast.makeText(AddStudentPhone.this,
											jsonObj.getString("errorMsg"),
											Toast.LENGTH_SHORT).show();
								} else {
									JSONArray jsonArr = jsonObj
											.getJSONArray("data");
									if (jsonArr.length() >= 1) {
										groupdataList.clear();
										Logger.e("shanchu", jsonArr.length()
												+ "11");
										for (int i = 0; i < jsonArr.length(); i++) {
											JSONObject obj = (JSONObject) jsonArr
													.opt(i);
											FitGroup fitGroup = new FitGroup();
											fitGroup.setId(obj.getString("id"));
											fitGroup.setName(obj
													.getString("name"));
											groupdataList.add(fitGroup);
											// Indexing by i matches the entry just added because
											// the list was cleared before the loop.
											Logger.i("1",
													groupdataList.get(i).getName());
										}

										// 缓存
										MyACache myAcache = new MyACache(
												AddStudentPhone.this);
										myAcache.SaveObject(
												"FitGroupPlanActivity",
												groupdataList);
									} else {
										groupdataList.clear();
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(AddStudentPhone.this, "数据返回格式错误",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onPreGet() {
					}
				});

		String url = Constant.URL_HOST + Constant.URL_STUDENT_GROUP;
		getTask.execute(url);
	}

	/**
	 * Moves student sid into group gid with a GET whose query carries gid and sid. Success is
	 * silent; only a server error or an unparsable reply is reported.
	 */
	public void removeToGroup(final String sid, final String gid) {
		HttpGetTask getTask = new HttpGetTask(AddStudentPhone.this,
				new HttpGetTask.OnGetListener() {
					@Override
					public void onResult(String result) {
						if (result != null) {
							try {
								JSONObject jsonObj = new JSONObject(result);
								Logger.e("remove", result);
								int resultCode = jsonObj.getInt("code");
								if (resultCode > 0) {
									Toast.makeText(AddStudentPhone.this,
											jsonObj.getString("errorMsg"),
											Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(AddStudentPhone.this, "数据返回格式错误",
										Toast.LENGTH_SHORT).show();
							}
						}
					}

					@Override
					public void onPreGet() {
					}
				});

		String url = HttpHelper.buildGetUrl(Constant.URL_STUDENT_TOGROUPING, HttpHelper
				.helpStringToArray("gid", "sid"), HttpHelper.helpStringToArray(
				gid, sid));
		getTask.execute(url);
	}


	// no group yet: make "我的学员" and put the student into it
	private void addGroup(final String sid) {
		// Creates the group with a GET carrying its name, then reads data.gid from the reply and
		// passes it to removeToGroup. Any failure there, including a null reply or a missing
		// field, is only logged and no move is attempted.
		HttpGetTask getTask = new HttpGetTask(AddStudentPhone.this,
				new HttpGetTask.OnGetListener() {
					@Override
					public void onResult(String result) {
						try {
							removeToGroup(sid, new JSONObject(result).getJSONObject("data").getString("gid"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onPreGet() {
					}
				});
		getTask.execute(HttpHelper.buildGetUrl(Constant.URL_STUDENT_GROUPING,
				HttpHelper.helpStringToArray("name"), HttpHelper.helpStringToArray("我的学员")));
	}

	/**
	 * Bound to the main thread, where the activity is created, so the Timer thread can hand it the
	 * remaining seconds in msg.what. It shows the number, and on 0 restores the button text and
	 * re-enables the button.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			tv_getauth.setText(msg.what + "");
			if (msg.what == 0) {
				tv_getauth.setText("重新获取");
				tv_getauth.setEnabled(true);
			}
		}
	};
}
