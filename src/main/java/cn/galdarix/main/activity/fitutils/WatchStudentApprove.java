/*
 * Shows one student's profile (name, gender, birth date, blood type, height and weight), lets the
 * user edit each field through picker dialogs, and posts the edited values back to the server.
 * When a Student arrives in the intent, onCreate first shows any list cached for that student's
 * sid. getStuInfo then fetches the latest record, fills the shared students object, caches it
 * again and redraws through setData. getData opens one dialog per field, and onActivityResult
 * writes the returned value into the matching TextView, so the TextViews hold the working copy.
 * commitstu reads those TextViews, turns labels and units back into raw values and hands them to
 * commitvalue for the POST.
 */
package cn.galdarix.main.activity.fitutils;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.Constant;
import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.activity.SetUserInfoDialog;
import cn.galdarix.main.domain.Student;
import cn.galdarix.main.task.HttpGetTask;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.utils.DialogUtils;
import cn.galdarix.main.utils.Logger;
import cn.galdarix.main.utils.MyACache;
import cn.galdarix.main.utils.ToastUtils;

import com.baidu.location.BDLocation;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchStudentApprove extends BaseActivity {

	/**
	 * Displayed field values; after any edit these, not the Student objects, are what commitstu
	 * submits.
	 */
	private TextView studentname, studentgender, studentbirth, studentblood,
			studentheight, studentweight;
	private LinearLayout ll_index2,ll_student_photo;

	private Button btn_post;
	private ProgressDialog pd;
	/**
	 * Raw strings collected by commitstu and read by commitvalue when it builds the POST body.
	 */
	private String namevalue, gendervalue, bloodvalue, heightvalue,
			weightvalue, birthvalue, workrestvalue;
	/**
	 * Gender code derived from the gender label in getData: 1 for "男", 2 for anything else.
	 */
	private int gend;

	/**
	 * Request codes passed to startActivityForResult in getData and matched in onActivityResult to
	 * pick which TextView receives the result.
	 */
	private static final int REQUEST_CODE_STUDENTNAME = 1;
	private static final int REQUEST_CODE_STUDENTGENDER = 2;
	private static final int REQUEST_CODE_STUDENTBIRTH = 3;
	private static final int REQUEST_CODE_STUDENTBLOOD = 4;
	private static final int REQUEST_CODE_STUDENTHEIGHT = 5;
	private static final int REQUEST_CODE_STUDENTWEIGHT = 6;
	private static final int REQUEST_CODE_STUDENT_WORKREST = 7;

	/**
	 * Student id used in the GET and POST requests; first read from the "sid" extra and replaced
	 * by the passed Student's sid when one is given.
	 */
	private String sid;
	/**
	 * student is the object from the intent and provides the cache key; students is the full
	 * record loaded from cache or server that setData displays.
	 */
	private Student student,students;
	/**
	 * List read from and written to the cache under "StudentApprove" plus the sid; its first
	 * element is shown before the network reply arrives.
	 */
	private List<Student> datall = new ArrayList<Student>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_student_approve);
		sid = getIntent().getStringExtra("sid");
		student = (Student) getIntent().getSerializableExtra("student");
		// Must run before the student check below so that a cached record can be displayed at
		// once.
		getCache();
		// The location captured here supplies the province, city code, city and district fields
		// that commitvalue sends.
		curLoc = MainApplication.getInstance().getCurLoc();
		studentname = (TextView) findViewById(R.id.studentname);

		ll_index2 = (LinearLayout) findViewById(R.id.ll_index2);
		ll_index2.setVisibility(View.GONE);

		studentgender = (TextView) findViewById(R.id.studentgender);

		studentbirth = (TextView) findViewById(R.id.studentbirth);

		studentblood = (TextView) findViewById(R.id.studentblood);

		studentheight = (TextView) findViewById(R.id.studentheight);
		btn_post = (Button) findViewById(R.id.btn_post);
		studentweight = (TextView) findViewById(R.id.studentweight);
		
		ll_student_photo=(LinearLayout) findViewById(R.id.ll_student_photo);
		// Without a passed Student no data is loaded and the photo row stays hidden.
		if (student != null) {
			sid = student.getSid();
			btn_post.setText("确认修改");
			if (datall.size() > 0) {
				students = datall.get(0);
				setData();
			}
			// Runs after the cached display, so the server reply overwrites it when it arrives.
			getStuInfo();
			ll_student_photo.setVisibility(View.VISIBLE);
			ll_student_photo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Prefers the loaded record and falls back to the intent's object if nothing
					// has loaded yet; this activity then closes.
					startActivity(new Intent(WatchStudentApprove.this,ThreePhoto.class).putExtra("student",students != null ? students : student));
					finish();
				}
			});
		}
	}

	/**
	 * Requires students to be non-null. Gender codes other than 1 or 2 leave the gender text
	 * unchanged. Height and weight get unit suffixes, e.g. height "170" shows as "170cm", which
	 * getData and commitstu later strip off.
	 */
	public void setData() {
		studentname.setText(students.getName());

		if (students.getGender() == 1) {
			studentgender.setText("男");
		} else if (students.getGender() == 2) {
			studentgender.setText("女");
		}
		studentbirth.setText(students.getBirth());
		studentblood.setText(students.getBloodType());
		studentheight.setText(students.getHeight() + "cm");
		studentweight.setText(students.getWeight() + "kg");
	}

	/**
	 * Fetches the student by sid with a GET request and, on code 0, copies every field of the
	 * "data" object into students, reusing the cached object if one exists.
	 */
	private void getStuInfo() {
		HttpGetTask task = new HttpGetTask(this,
				new HttpGetTask.OnGetListener() {

					@Override
					public void onResult(String result) {
						Logger.e("12", result);
						if (result != null) {
							try {
								JSONObject jsonObj = new JSONObject(result);
								int resultCode = jsonObj.getInt("code");
								// A positive code means failure and carries an errorMsg to show.
								if (resultCode > 0) {
									Toast.makeText(WatchStudentApprove.this,
											jsonObj.getString("errorMsg"),
											Toast.LENGTH_SHORT).show();
								} else {
									try {
										JSONObject data = jsonObj
												.getJSONObject("data");
										if(students==null){
											students = new Student();
										}
										students.setSid(data.getString("sid"));
										students.setUid(data.getString("uid"));
										students.setName(data
												.getString("name"));
										students.setGender(data
												.getInt("gender"));
										students.setBloodType(data
												.getString("bloodType"));
										students.setBirth(data
												.getString("birth"));
										students.setHeight(data
												.getString("height"));
										students.setWeight(data
												.getString("weight"));
										students.setMobile(data
												.getString("mobile"));
										students.setFrontPic(data
												.getString("frontPic"));
										students.setSizePic(data
												.getString("sizePic"));
										students.setBackPic(data
												.getString("backPic"));
										students.setCtime(data
												.getString("ctime"));
										// Appends the filled record, saves the whole list under
										// the same key getCache reads, then refreshes the views.
										datall.add(students);
										MyACache myAcache = new MyACache(WatchStudentApprove.this);
										myAcache.SaveObject("StudentApprove" + student.getSid(), datall);
										setData();
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(WatchStudentApprove.this,
										"数据返回格式错误", Toast.LENGTH_SHORT).show();
							}
						}
					}

					@Override
					public void onPreGet() {

					}
				});
		// The sid goes in the query string, e.g. "?sid=42".
		String url = Constant.URL_HOST + Constant.STUDENT_STUINFO + "?sid=" + sid;
		task.execute(url);
	}

	/** 当前位置 */
	private BDLocation curLoc = null;

	/***
	 * 获取数据
	 * 
	 * @param v
	 */
	public void getData(View v) {
		// Stays 0 when the clicked view matches none of the cases below, so the DialogUtils intent
		// is then started with no extras and request code 0.
		int requestCode = 0;
		Intent intent = new Intent(getApplicationContext(), DialogUtils.class);
		switch (v.getId()) {
		case R.id.ll_student_name: // 姓名
			requestCode = REQUEST_CODE_STUDENTNAME;
			intent = new Intent(getApplicationContext(), DialogUtils.class);
			intent.putExtra("type", "edit");
			intent.putExtra("hint", "请输入真实姓名");
			intent.putExtra("title", "姓名");
			// The current text is passed so the dialog opens prefilled.
			intent.putExtra("input", studentname.getText());
			break;
		case R.id.ll_student_gender: // 性别
			intent = new Intent(getApplicationContext(), DialogUtils.class);
			requestCode = REQUEST_CODE_STUDENTGENDER;
			intent.putExtra("type", "gender");
			intent.putExtra("title", "性别");
			// The gender label is turned back into a code for the picker.
			String gender = studentgender.getText().toString().trim();
			if ("男".equals(gender)) {
				gend = 1;
			} else {
				gend = 2;
			}
			if (gend > 0) {
				intent.putExtra("gender", gend);
			}
			break;
		case R.id.ll_student_birth: // 出生日期
			intent = new Intent(this, SetUserInfoDialog.class);
			requestCode = REQUEST_CODE_STUDENTBIRTH;
			intent.putExtra("type", "birth");
			intent.putExtra("title", "生日");
			// Passes the current birth date only when it is longer than three characters and its
			// first three characters parse to a positive number, e.g. "1998-05-01" gives 199 and
			// is passed.
			if (studentbirth.getText().toString().trim().length() > 3&& Integer.parseInt(studentbirth.getText().toString().trim().substring(0, 3)) > 0) {
				intent.putExtra("birth", studentbirth.getText().toString()
						.trim());
			}
			break;
		case R.id.ll_student_blood: // 血型
			intent = new Intent(getApplicationContext(), DialogUtils.class);
			requestCode = REQUEST_CODE_STUDENTBLOOD;
			// Blood-type choices come from Constant.BLOOD, and the current value is sent as the
			// "simple" entry.
			String[] blood = Constant.BLOOD;
			intent.putExtra("type", "simple");
			intent.putExtra("pramers", blood);
			intent.putExtra("title", "血型");
			if (studentblood.getText().toString().trim() != null) {
				intent.putExtra("simple", studentblood.getText().toString()
						.trim());
			}
			break;

		case R.id.ll_student_height: // 身高
			intent = new Intent(this, SetUserInfoDialog.class);
			requestCode = REQUEST_CODE_STUDENTHEIGHT;
			intent.putExtra("type", "height");
			intent.putExtra("title", "身高");
			// Strips the two-character "cm" suffix before parsing, e.g. "170cm" becomes 170; text
			// of two characters or fewer sends no starting height.
			if (studentheight.getText().toString().trim() != null&&studentheight.getText().toString().trim().length()>2) {
				int stuheight = Integer.parseInt(studentheight.getText()
						.toString()
						.trim()
						.substring(
								0,
								studentheight.getText().toString().trim()
										.length() - 2));
				if (stuheight > 0) {
					intent.putExtra("height", stuheight);
				}
			}
			break;
		case R.id.ll_student_weight: // 体重
			intent = new Intent(this, SetUserInfoDialog.class);
			requestCode = REQUEST_CODE_STUDENTWEIGHT;
			intent.putExtra("type", "weight");
			intent.putExtra("title", "体重");
			// Same as height with the "kg" suffix, e.g. "55kg" gives 55.
			if (studentweight.getText().toString().trim() != null&&studentweight.getText().toString().trim().length()>2) {
				int stuweight = Integer.parseInt(studentweight.getText()
						.toString()
						.trim()
						.substring(
								0,
								studentweight.getText().toString().trim()
										.length() - 2));
				if (stuweight > 0) {
					intent.putExtra("weight", stuweight);
				}
			}
			break;

		default:
			break;
		}
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled dialog changes nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_STUDENTNAME) {
				String report = data.getStringExtra("edit");
				studentname.setText(report);
			}
			if (requestCode == REQUEST_CODE_STUDENTBIRTH) {
				String report = data.getStringExtra("birth");
				studentbirth.setText(report);
			}
			if (requestCode == REQUEST_CODE_STUDENTBLOOD) {
				String report = data.getStringExtra("value");
				studentblood.setText(report);
			}
			if (requestCode == REQUEST_CODE_STUDENTHEIGHT) {
				// Falls back to 160 when the dialog returns no height extra; weight falls back to
				// 50 and gender to 1.
				int report = data.getIntExtra("height", 160);
				studentheight.setText(report + "cm");
			}
			if (requestCode == REQUEST_CODE_STUDENTWEIGHT) {
				int report = data.getIntExtra("weight", 50);
				studentweight.setText(report + "kg");
			}

			if (requestCode == REQUEST_CODE_STUDENTGENDER) {
				int report = data.getIntExtra("gender", 1);
				// Any code other than 1 shows as "女".
				if (report == 1) {
					studentgender.setText("男");
				} else {
					studentgender.setText("女");
				}
			}
		}
	}

	/**
	 * Sends the values prepared by commitstu plus location fields from curLoc. The progress dialog
	 * is created in onPrePost and dismissed in onResult, so onResult depends on onPrePost having
	 * run first.
	 */
	private void commitvalue() {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("sid", sid));
		paramList.add(new BasicNameValuePair("name", namevalue));
		paramList.add(new BasicNameValuePair("gender", gendervalue));
		paramList.add(new BasicNameValuePair("bloodType", bloodvalue));
		paramList.add(new BasicNameValuePair("birth", birthvalue));
		paramList.add(new BasicNameValuePair("height", heightvalue));
		paramList.add(new BasicNameValuePair("weight", weightvalue));
		paramList
				.add(new BasicNameValuePair("province", curLoc.getProvince()));
		paramList.add(new BasicNameValuePair("citycode", curLoc.getCityCode()));
		paramList.add(new BasicNameValuePair("city", curLoc.getCity()));
		paramList.add(new BasicNameValuePair("district", curLoc.getDistrict()));

		HttpPostTask task = new HttpPostTask(this, paramList,
				new HttpPostTask.OnPostListener() {

					@Override
					public void onResult(String result) {
						Logger.e("result", result);
						pd.dismiss();
						// A null reply only closes the dialog, with no message.
						if (result != null) {
							try {
								JSONObject jsonObj = new JSONObject(result);
								int resultCode = jsonObj.getInt("code");
								if (resultCode > 0) {

									ToastUtils.showToast(jsonObj
											.getString("errorMsg"));
								} else {
									ToastUtils.showToast("修改成功!");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onPrePost() {
						pd = new ProgressDialog(WatchStudentApprove.this);
						pd.setCanceledOnTouchOutside(false);
						pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {

							}
						});
						pd.setMessage("提交中...");
						pd.show();
					}
				});
		task.execute(Constant.URL_HOST + Constant.MODIFY_STUDENTINFO);
	}

	/**
	 * Submits the edited form: gender labels become "1" or "2" (any other text passes unchanged),
	 * and the request is sent only if all six values are non-empty.
	 */
	public void commitstu(View v) {
		namevalue = studentname.getText().toString().trim();
		gendervalue = studentgender.getText().toString().trim();
		if (gendervalue.equals("男")) {
			gendervalue = "1";
		} else if (gendervalue.equals("女")) {
			gendervalue = "2";
		}
		birthvalue = studentbirth.getText().toString().trim();
		bloodvalue = studentblood.getText().toString().trim();
		heightvalue = studentheight.getText().toString().trim();
		weightvalue = studentweight.getText().toString().trim();
		Logger.e("stu", birthvalue + bloodvalue + heightvalue + weightvalue
				+ workrestvalue + gendervalue);
		if (!TextUtils.isEmpty(namevalue) && !TextUtils.isEmpty(gendervalue)
				&& !TextUtils.isEmpty(birthvalue)
				&& !TextUtils.isEmpty(bloodvalue)
				&& !TextUtils.isEmpty(heightvalue)
				&& !TextUtils.isEmpty(weightvalue)) {
			// Drops the two-character unit suffixes added by setData and onActivityResult, e.g.
			// "55kg" becomes "55".
			weightvalue = weightvalue.substring(0, weightvalue.length() - 2);
			heightvalue = heightvalue.substring(0, heightvalue.length() - 2);
			commitvalue();
		} else {
			ToastUtils.showLongToast("请输入完整信息");
		}
	}
	/**
	 * Loads the list that getStuInfo cached for the passed student's sid; with no cached entry
	 * datall stays empty, so only the network result is shown.
	 */
	private void getCache() {
		// opened with only a "sid" extra there is no student to look up
		if (student == null) {
			return;
		}
		MyACache myAcache = new MyACache(this);
		List<Student> arry = (List<Student>) myAcache.readObject("StudentApprove" + student.getSid());
		if (arry != null) {
			datall = arry;
		}
	}

}
