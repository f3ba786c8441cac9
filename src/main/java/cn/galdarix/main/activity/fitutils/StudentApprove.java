/*
 * Collects a student's name, gender, birth date, blood type, height and weight, posts them with
 * the student's sid and the current location, then opens ThreePhoto. getData starts a dialog for
 * the tapped row with its own request code. onActivityResult writes the returned value into the
 * matching TextView, adding "cm" to height and "kg" to weight. commitstu reads the views back,
 * turns them into form values and calls commitvalue. The TextViews hold the values between dialog
 * and submit, so commitstu depends on the exact text onActivityResult wrote.
 */
package cn.galdarix.main.activity.fitutils;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.galdarix.main.Constant;
import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.activity.SetUserInfoDialog;
import cn.galdarix.main.domain.Student;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.utils.DialogUtils;
import cn.galdarix.main.utils.Logger;
import cn.galdarix.main.utils.ToastUtils;

import com.baidu.location.BDLocation;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 完善学员个人信息界面
 * 
 */
public class StudentApprove extends BaseActivity {
	private TextView studentname, studentgender, studentbirth, studentblood,
			studentheight, studentweight, student_workrest;
	/**
	 * onActivityResult uses these codes to route each dialog result to its view.
	 */
	private static final int REQUEST_CODE_STUDENTNAME = 1;
	private static final int REQUEST_CODE_STUDENTGENDER = 2;
	private static final int REQUEST_CODE_STUDENTBIRTH = 3;
	private static final int REQUEST_CODE_STUDENTBLOOD = 4;
	private static final int REQUEST_CODE_STUDENTHEIGHT = 5;
	private static final int REQUEST_CODE_STUDENTWEIGHT = 6;
	private static final int REQUEST_CODE_STUDENT_WORKREST = 7;
	/**
	 * Filled by commitstu from the views just before commitvalue reads them.
	 */
	private String namevalue, gendervalue, birthvalue, bloodvalue, heightvalue,
			weightvalue, workrestvalue;
	private ProgressDialog pd;
	/**
	 * Location snapshot taken once in onCreate; its province, city code, city and district are
	 * posted, so it must be non-null by submit time.
	 */
	private BDLocation curLoc = null;
	/**
	 * From the "sid" string extra; posted and forwarded to ThreePhoto.
	 */
	private String sid;
	private Student student;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_student_approve);
		curLoc = MainApplication.getInstance().getCurLoc();
		sid = getIntent().getStringExtra("sid");
		studentname = (TextView) findViewById(R.id.studentname);
		studentgender = (TextView) findViewById(R.id.studentgender);
		studentbirth = (TextView) findViewById(R.id.studentbirth);
		studentblood = (TextView) findViewById(R.id.studentblood);
		studentheight = (TextView) findViewById(R.id.studentheight);
		studentweight = (TextView) findViewById(R.id.studentweight);
	}

	/**
	 * Name uses a DialogUtils text input seeded with the shown name, gender a DialogUtils "gender"
	 * dialog, and blood a "simple" list built from Constant.BLOOD; birth, height and weight use
	 * SetUserInfoDialog with the matching type.
	 */
	public void getData(View view) {
		int code = 0;
		Intent it = new Intent(getApplicationContext(), DialogUtils.class);
		switch (view.getId()) {
		case R.id.ll_student_name:
			code = REQUEST_CODE_STUDENTNAME;
			it = new Intent(getApplicationContext(), DialogUtils.class);
			it.putExtra("type", "edit");
			it.putExtra("hint", "请输入真实姓名");			//输入提示
			it.putExtra("title", "姓名");
			it.putExtra("input", studentname.getText());
			break;

		case R.id.ll_student_gender:
			it = new Intent(getApplicationContext(), DialogUtils.class);
			code = REQUEST_CODE_STUDENTGENDER;
			it.putExtra("type", "gender");
			it.putExtra("title", "性别");
			break;

		case R.id.ll_student_birth:
			it = new Intent(this, SetUserInfoDialog.class);
			code = REQUEST_CODE_STUDENTBIRTH;
			it.putExtra("type", "birth");
			it.putExtra("title", "生日");
			break;

		case R.id.ll_student_blood:
			it = new Intent(getApplicationContext(), DialogUtils.class);
			code = REQUEST_CODE_STUDENTBLOOD;
			String[] bloods = Constant.BLOOD;
			it.putExtra("type", "simple");
			it.putExtra("pramers", bloods);
			it.putExtra("title", "血型");
			break;

		case R.id.ll_student_height:
			it = new Intent(this, SetUserInfoDialog.class);
			code = REQUEST_CODE_STUDENTHEIGHT;
			it.putExtra("type", "height");
			it.putExtra("title", "身高");
			break;
		case R.id.ll_student_weight:
			it = new Intent(this, SetUserInfoDialog.class);
			code = REQUEST_CODE_STUDENTWEIGHT;
			it.putExtra("type", "weight");
			it.putExtra("title", "体重");
			break;
		default:
			break;
		}
		// With an unmatched id the code stays 0, and none of the result checks handle it.
		startActivityForResult(it, code);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The extra key differs by dialog: "edit" for name, "birth", "value" for blood, and int
		// extras "height", "weight" and "gender".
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
				// When no height is returned the default 160 is shown as "160cm"; commitstu later
				// strips the two-character unit.
				int report = data.getIntExtra("height", 160);
				studentheight.setText(report + "cm");
			}
			if (requestCode == REQUEST_CODE_STUDENTWEIGHT) {
				// Same pattern with a 50 default, e.g. "50kg".
				int report = data.getIntExtra("weight", 50);
				studentweight.setText(report + "kg");
			}
			if (requestCode == REQUEST_CODE_STUDENT_WORKREST) {
				String report = data.getStringExtra("value");
				student_workrest.setText(report);
			}
			if (requestCode == REQUEST_CODE_STUDENTGENDER) {
				// Only 1 shows 男; any other value, 2 included, shows 女, and a missing extra counts
				// as 1.
				int report = data.getIntExtra("gender", 1);
				if (report == 1) {
					studentgender.setText("男");
				} else {
					studentgender.setText("女");
				}
			}
		}
	}

	private void commitvalue() {
		List<NameValuePair> arrayList = new ArrayList<NameValuePair>();
		// Height and weight arrive here as bare numbers because commitstu already removed their
		// units.
		arrayList.add(new BasicNameValuePair("sid", sid));
		arrayList.add(new BasicNameValuePair("name", namevalue));
		arrayList.add(new BasicNameValuePair("gender", gendervalue));
		arrayList.add(new BasicNameValuePair("bloodType", bloodvalue));
		arrayList.add(new BasicNameValuePair("birth", birthvalue));
		arrayList.add(new BasicNameValuePair("height", heightvalue));
		arrayList.add(new BasicNameValuePair("weight", weightvalue));
		arrayList.add(new BasicNameValuePair("province", curLoc.getProvince()));
		arrayList.add(new BasicNameValuePair("citycode", curLoc.getCityCode()));
		arrayList.add(new BasicNameValuePair("city", curLoc.getCity()));
		arrayList.add(new BasicNameValuePair("district", curLoc.getDistrict()));

		HttpPostTask task = new HttpPostTask(this, arrayList, new HttpPostTask.OnPostListener() {
			@Override
			public void onResult(String result) {
				Logger.e("result", result);
				pd.dismiss();
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int code = jsonObj.getInt("code");
						// Both branches open ThreePhoto with the sid, but only success finishes
						// this screen; after a server error it stays behind ThreePhoto in the back
						// stack.
						if (code > 0) {
							ToastUtils.showToast(jsonObj.getString("errorMsg"));
							Intent intent = new Intent(StudentApprove.this, ThreePhoto.class);
							intent.putExtra("sid", sid);
							startActivity(intent);
						} else {
							ToastUtils.showToast("添加成功!");
							Intent intent = new Intent(StudentApprove.this, ThreePhoto.class);
							intent.putExtra("sid", sid);
							startActivity(intent);
							finish();
						}
					} catch (JSONException e) {
						// Malformed JSON only prints the stack trace, so no toast is shown and no
						// navigation happens.
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onPrePost() {
				pd = new ProgressDialog(StudentApprove.this);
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
		// Same endpoint as the score post in SportsResult.
		task.execute(Constant.URL_HOST + Constant.MODIFY_STUDENTINFO);
	}

	/**
	 * Reads every field back from its view, turns the gender text into "1" for 男 or "2" for 女,
	 * and submits only when all six are filled.
	 */
	public void commitstu(View view) {
		namevalue = studentname.getText().toString().trim();
		gendervalue = studentgender.getText().toString().trim();
		// Text other than 男 or 女 is sent unchanged.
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
		// Fields are only checked for non-empty text; birth and blood formats are not validated.
		if (!TextUtils.isEmpty(namevalue) && !TextUtils.isEmpty(gendervalue)
				&& !TextUtils.isEmpty(birthvalue)
				&& !TextUtils.isEmpty(bloodvalue)
				&& !TextUtils.isEmpty(heightvalue)
				&& !TextUtils.isEmpty(weightvalue)) {
			// Drops the last two characters, the "kg"/"cm" suffix written in onActivityResult,
			// e.g. "172cm" becomes "172"; this relies on that suffix being present.
			weightvalue = weightvalue.substring(0, weightvalue.length() - 2);
			heightvalue = heightvalue.substring(0, heightvalue.length() - 2);
			commitvalue();
		} else {
			ToastUtils.showLongToast("请输入完整信息");
		}

	}

}
