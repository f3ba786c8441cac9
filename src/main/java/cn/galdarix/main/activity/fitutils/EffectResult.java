/*
 * Collects fourteen body measurements for one student and posts them to the server as an
 * improvement result. A tap on a measurement row in getData opens DialogUtils as an editor,
 * prefilled with the row's current text. onActivityResult then writes the returned "edit" string
 * back into the matching TextView, using the request code to find it. commit trims every TextView
 * into the string fields and stops if any is empty; otherwise commitvalue sends them with the
 * student's sid through HttpPostTask. A progress dialog covers the request, and a response code of
 * zero or less opens AssessResult and closes this screen.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.domain.Student;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.utils.DialogUtils;
import cn.galdarix.main.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 改善结果
 * 
 */
public class EffectResult extends BaseActivity {
	/**
	 * Holds the string most recently returned by the editor; each result case overwrites it before
	 * copying it into a TextView.
	 */
	private String report;
	/**
	 * Taken from the "student" intent extra; commitvalue reads its sid and forwards the whole
	 * object to AssessResult, so it must be present before commit runs.
	 */
	private Student student;
	/**
	 * Request codes 1 to 14 tie each editor launch to one TextView; onActivityResult switches on
	 * them, so every code must stay distinct and nonzero, since 0 is what getData uses for an
	 * unmatched view.
	 */
	private static final int REQUEST_CODE_HEART = 1;
	private static final int REQUEST_CODE_STUDENTHPRE = 2; //血压（高压）
	private static final int REQUEST_CODE_STUDENTLPRE = 3; //血压（低压）
	private static final int REQUEST_CODE_STUDENTPULMONARY = 4;
	private static final int REQUEST_CODE_STUDENTWEIGHT = 5;
	// 胸围
	private static final int REQUEST_CODE_STUDENTCHEST = 6;
	private static final int REQUEST_CODE_STUDENTWAISTLINE = 7;
	private static final int REQUEST_CODE_STUDENT_HIPLINE = 8;
	private static final int REQUEST_CODE_STUDENT_OBERSCHENKEL = 9;
	private static final int REQUEST_CODE_STUDENT_THIGHLOWER = 10;
	private static final int REQUEST_CODE_STUDENT_ARM = 11;
	private static final int REQUEST_CODE_STUDENT_ARM_LOW = 12;
	private static final int REQUEST_CODE_FAT = 13;
	private static final int REQUEST_CODE_BMR = 14;

	/**
	 * Snapshot of the trimmed TextView text, filled only by commit and read by commitvalue as post
	 * parameters; editor results never write here directly.
	 */
	private String resting_heartvalue;
	private String high_pressurevalue;
	private String low_pressurevalue;
	private String pulmonaryvalue;
	private String weightvalue;
	private String chest_circumferencevalue;
	private String waistlinevalue;
	private String hiplinevalue;
	private String oberschenkelvalue;
	private String thigh_lowervalue;
	private String armvalue;
	private String arm_lowvalue;
	private String fatvalue;
	private String bmrvalue;

	/**
	 * The TextViews are both the display and the only store of entered values; whatever text they
	 * hold at commit time is what gets sent.
	 */
	private TextView resting_heart;
	private TextView high_pressure;
	private TextView low_pressure;
	private TextView pulmonary;
	private TextView weight;
	private TextView chest_circumference;
	private TextView waistline;
	private TextView hipline;
	private TextView Oberschenkel;
	private TextView thigh_lower;
	private TextView arm;
	private TextView arm_low;
	private TextView fat;
	private TextView bmr;
	/**
	 * Created in onPrePost and dismissed in onResult, so it exists only while a post is in flight.
	 */
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_effect_result);
		// Read once at creation; a missing extra leaves student null.
		student=(Student) getIntent().getSerializableExtra("student");
		resting_heart = (TextView) findViewById(R.id.resting_heart);
		high_pressure = (TextView) findViewById(R.id.high_pressure);
		low_pressure = (TextView) findViewById(R.id.low_pressure);
		pulmonary = (TextView) findViewById(R.id.pulmonary);
		weight = (TextView) findViewById(R.id.weight);
		chest_circumference = (TextView) findViewById(R.id.chest_circumference);
		waistline = (TextView) findViewById(R.id.waistline);
		hipline = (TextView) findViewById(R.id.hipline);
		Oberschenkel = (TextView) findViewById(R.id.Oberschenkel);
		thigh_lower = (TextView) findViewById(R.id.thigh_lower);
		arm = (TextView) findViewById(R.id.arm);
		arm_low = (TextView) findViewById(R.id.arm_low);
		fat = (TextView) findViewById(R.id.fat);
		bmr = (TextView) findViewById(R.id.bmr);
	}

	/**
	 * Receives the clicked row view and maps its id to a request code plus editor extras: type
	 * "edit", number "num", a hint, a title and the current text as "input". For example, tapping
	 * ll_weight launches with request code 5 and title 体重（kg）, and the returned text later lands
	 * in weight.
	 */
	public void getData(View v) {
		int requestCode = 0;
		// Built on the application context; the low-pressure case replaces it with an intent built
		// on this activity, with the same target and extras.
		Intent intent = new Intent(getApplicationContext(), DialogUtils.class);
		switch (v.getId()) {
		/**
		 * 安静心率
		 */
		case R.id.ll_resting_heart:
			requestCode = REQUEST_CODE_HEART;
			intent.putExtra("type", "edit");
			intent.putExtra("number", "num");
			intent.putExtra("hint", "请输入安静心率");
			intent.putExtra("title", "安静心率");
			// Passes the current CharSequence so the editor starts with what is already shown
			// rather than blank.
			intent.putExtra("input", resting_heart.getText());
			break;

		/**
		 * 血压（高压）
		 */
		case R.id.ll_high_pressure:
			requestCode = REQUEST_CODE_STUDENTHPRE;
			intent.putExtra("type", "edit");
			intent.putExtra("number", "num");
			intent.putExtra("hint", "请输入血压（高压）");
			intent.putExtra("title", "血压（高压）");
			intent.putExtra("input", high_pressure.getText());
			break;
		/**
		 * 血压（低压）
		 */
		case R.id.ll_low_pressure:
			intent = new Intent(this, DialogUtils.class);
			requestCode = REQUEST_CODE_STUDENTLPRE;
			intent.putExtra("type", "edit");
			intent.putExtra("number", "num");
			intent.putExtra("hint", "请输入血压（低压）");
			intent.putExtra("title", "血压（低压）");
			intent.putExtra("input", low_pressure.getText());
			break;
		/**
		 * 肺活量 
		 */
		case R.id.ll_pulmonary:
			requestCode = REQUEST_CODE_STUDENTPULMONARY;
			intent.putExtra("type", "edit");
			intent.putExtra("number", "num");
			intent.putExtra("hint", "请输入肺活量");
			intent.putExtra("title", "肺活量（ml）");
			intent.putExtra("input", pulmonary.getText());
			break;
		/**
		 * 体重
		 */
		case R.id.ll_weight:
			requestCode = REQUEST_CODE_STUDENTWEIGHT;
			intent.putExtra("type", "edit");
			intent.putExtra("number", "num");
			intent.putExtra("hint", "请输入体重");
			intent.putExtra("title", "体重（kg）");
			intent.putExtra("input", weight.getText());
			break;
		/**
		 * 胸围
		 */
		case R.id.ll_chest_circumference:
			requestCode = REQUEST_CODE_STUDENTCHEST;
			intent.putExtra("type", "edit");
			intent.putExtra("number", "num");
			intent.putExtra("hint", "请输入胸围");
			intent.putExtra("title", "胸围（cm）");
			intent.putExtra("input", chest_circumference.getText());
		break;
		/**
		 * 腰围
		 */
		case R.id.ll_waistline:
			requestCode = REQUEST_CODE_STUDENTWAISTLINE;
			intent.putExtra("type", "edit");
			intent.putExtra("number", "num");
			intent.putExtra("hint", "请输入腰围");
			intent.putExtra("title", "腰围（cm）");
			intent.putExtra("input", waistline.getText());
		break;
		/**
		 * 臀围
		 */
		case R.id.ll_hipline:
			requestCode = REQUEST_CODE_STUDENT_HIPLINE;
			intent.putExtra("type", "edit");
			intent.putExtra("number", "num");
			intent.putExtra("hint", "请输入臀围");
			intent.putExtra("title", "臀围（cm）");
			intent.putExtra("input", hipline.getText());
		break;
		/**
		 * 大腿上部
		 */
		case R.id.ll_Oberschenkel:
			requestCode = REQUEST_CODE_STUDENT_OBERSCHENKEL;
			intent.putExtra("type", "edit");
			intent.putExtra("number", "num");
			intent.putExtra("hint", "请输入大腿上部");
			intent.putExtra("title", "大腿上部（cm）");
			intent.putExtra("input", Oberschenkel.getText());
		break;	
		/**
		 * 大腿下部
		 */
		case R.id.ll_thigh_lower:
			requestCode = REQUEST_CODE_STUDENT_THIGHLOWER;
			intent.putExtra("type", "edit");
			intent.putExtra("number", "num");
			intent.putExtra("hint", "请输入大腿下部");
			intent.putExtra("title", "大腿下部（cm）");
			intent.putExtra("input", thigh_lower.getText());
		break;
		/**
		 * 手臂上部
		 */
		case R.id.ll_arm:
			requestCode = REQUEST_CODE_STUDENT_ARM;
			intent.putExtra("type", "edit");
			intent.putExtra("number", "num");
			intent.putExtra("hint", "请输入手臂上部");
			intent.putExtra("title", "手臂上部（cm）");
			intent.putExtra("input", arm.getText());
		break;
		/**
		 * 脂肪含量
		 */
		case R.id.ll_fat:
			requestCode = REQUEST_CODE_FAT;
			intent.putExtra("type", "edit");
			intent.putExtra("number", "num");
			intent.putExtra("hint", "请输入脂肪含量");
			intent.putExtra("title", "脂肪含量");
			intent.putExtra("input", fat.getText());
		break;
		/**
		 * 基础代谢
		 */
		case R.id.ll_bmr:
			requestCode = REQUEST_CODE_BMR;
			intent.putExtra("type", "edit");
			intent.putExtra("number", "num");
			intent.putExtra("hint", "请输入基础代谢");
			intent.putExtra("title", "基础代谢");
			intent.putExtra("input", bmr.getText());
		break;
		/**
		 * 手臂下部
		 */
		case R.id.ll_arm_low:
			requestCode = REQUEST_CODE_STUDENT_ARM_LOW;
			intent.putExtra("type", "edit");
			intent.putExtra("number", "num");
			intent.putExtra("hint", "请输入手臂下部");
			intent.putExtra("title", "手臂下部（cm）");
			intent.putExtra("input", arm_low.getText());
			break;
		// An unmatched view leaves requestCode at 0 and the intent without extras; it is still
		// launched, and its result falls to the default branch in onActivityResult.
		default:
			break;
		}
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, so a cancelled editor leaves the row's text unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_HEART:
				// 获取返回来的数据
				report = data.getStringExtra("edit");
				resting_heart.setText(report);
				break;
			case REQUEST_CODE_STUDENTHPRE:
				report = data.getStringExtra("edit");
				high_pressure.setText(report);
				break;
			case REQUEST_CODE_STUDENTLPRE:
				report = data.getStringExtra("edit");
				low_pressure.setText(report);
				break;
			case REQUEST_CODE_STUDENTPULMONARY:
				report = data.getStringExtra("edit");
				// Both branches set the same text, so an empty or missing result clears the field
				// just as a filled one replaces it.
				if (!TextUtils.isEmpty(report)) {
					pulmonary.setText(report);
				} else {
					pulmonary.setText(report);
				}
				break;
			case REQUEST_CODE_STUDENTWEIGHT:
				report = data.getStringExtra("edit");
				if (!TextUtils.isEmpty(report)) {
					weight.setText(report);
				} else {
					weight.setText(report);
				}
				break;
			case REQUEST_CODE_STUDENTCHEST:
				report = data.getStringExtra("edit");
				if (!TextUtils.isEmpty(report)) {
					chest_circumference.setText(report);
				} else {
					chest_circumference.setText(report);
				}
			
				break;
			case REQUEST_CODE_STUDENTWAISTLINE:
				report = data.getStringExtra("edit");
				if (!TextUtils.isEmpty(report)) {
					waistline.setText(report);
				} else {
					waistline.setText(report);
				}
			    break;
			case REQUEST_CODE_STUDENT_HIPLINE:
				report = data.getStringExtra("edit");
				if (!TextUtils.isEmpty(report)) {
					hipline.setText(report);
				} else {
					hipline.setText(report);
				}
				break;
			case REQUEST_CODE_STUDENT_OBERSCHENKEL:
				report = data.getStringExtra("edit");
				if (!TextUtils.isEmpty(report)) {
					Oberschenkel.setText(report);
				} else {
					Oberschenkel.setText(report);
				}
				break;
			case REQUEST_CODE_STUDENT_THIGHLOWER:
				report = data.getStringExtra("edit");
				if (!TextUtils.isEmpty(report)) {
					thigh_lower.setText(report);
				} else {
					thigh_lower.setText(report);
				}
			    break;
			case REQUEST_CODE_STUDENT_ARM:
				report = data.getStringExtra("edit");
				if (!TextUtils.isEmpty(report)) {
					arm.setText(report);
				} else {
					arm.setText(report);
				}
				
				break;
			case REQUEST_CODE_STUDENT_ARM_LOW:
				report = data.getStringExtra("edit");
				if (!TextUtils.isEmpty(report)) {
					arm_low.setText(report);
				} else {
					arm_low.setText(report);
				}
				break;
			// Fat and BMR set the text directly with no emptiness check, which has the same effect
			// as the cases above.
			case REQUEST_CODE_FAT:
				report = data.getStringExtra("edit");
				fat.setText(report);
				break;
			case REQUEST_CODE_BMR:
				report = data.getStringExtra("edit");
				bmr.setText(report);
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Sends the sid plus the fourteen value fields as fifteen form parameters; the fields must
	 * already have been filled by commit, which is the only caller shown.
	 */
	private void commitvalue(){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sid", student.getSid()));
		params.add(new BasicNameValuePair("weight", weightvalue));
		params.add(new BasicNameValuePair("chest", chest_circumferencevalue));
		params.add(new BasicNameValuePair("waist", waistlinevalue));
		params.add(new BasicNameValuePair("hip", hiplinevalue));
		// The upper-thigh row maps to legMax and the lower-thigh row to legMin; the arm rows
		// follow the same Max and Min split.
		params.add(new BasicNameValuePair("legMax", oberschenkelvalue));
		params.add(new BasicNameValuePair("legMin", thigh_lowervalue));
		params.add(new BasicNameValuePair("armMax", armvalue));
		params.add(new BasicNameValuePair("armMin", arm_lowvalue));
		params.add(new BasicNameValuePair("fat", fatvalue));
		params.add(new BasicNameValuePair("bmr", bmrvalue));
		params.add(new BasicNameValuePair("heartRate", resting_heartvalue));
		params.add(new BasicNameValuePair("bloodPressureMax", high_pressurevalue));
		params.add(new BasicNameValuePair("bloodPressureMin", low_pressurevalue));
		params.add(new BasicNameValuePair("lungCapacity", pulmonaryvalue));
		HttpPostTask task = new HttpPostTask(this, params, new HttpPostTask.OnPostListener() {
			
			@Override
			public void onResult(String result) {
				// Dismissing first closes the dialog whether the result is null, an error code or
				// unparseable JSON.
				pd.dismiss();
				// A null result does nothing more, so the user stays here with the entered values
				// intact and can submit again.
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						// Any positive code is treated as failure and shows the server's errorMsg;
						// zero or negative counts as success.
						if (resultCode > 0) {
							//失败
							ToastUtils.showToast(jsonObj.getString("errorMsg"));
						}else {
							Intent intents = new Intent(EffectResult.this, AssessResult.class);
							intents.putExtra("student", student);
							// Hands AssessResult the same student and a "catch" type marker.
							intents.putExtra("type", "catch");
							startActivity(intents);
							// Finishing removes this screen so going back from AssessResult does
							// not return to the filled form.
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onPrePost() {
				// Runs before the request, so pd is assigned before onResult can dismiss it.
				pd = new ProgressDialog(EffectResult.this);
				pd.setCanceledOnTouchOutside(false);
				// The cancel listener does nothing, so cancelling with back only hides the dialog.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

					}
				});
				pd.setMessage("提交中...");
				pd.show();
			}
		});
		// The target endpoint is Constant.URL_HOST joined with Constant.ADD_EFFECT.
		task.execute(Constant.URL_HOST + Constant.ADD_EFFECT);
	}
	/**
	 * Snapshots all fourteen TextViews, trimming each so a value such as " 72 " is sent as "72"
	 * and a whitespace-only entry counts as empty.
	 */
	public void commit(View v){
		resting_heartvalue = resting_heart.getText().toString().trim();
		high_pressurevalue =high_pressure.getText().toString().trim();
		low_pressurevalue =low_pressure.getText().toString().trim();
		pulmonaryvalue =pulmonary.getText().toString().trim();
		weightvalue =weight.getText().toString().trim();
		chest_circumferencevalue =chest_circumference.getText().toString().trim();
		waistlinevalue =waistline.getText().toString().trim();
		hiplinevalue =hipline.getText().toString().trim();
		oberschenkelvalue =Oberschenkel.getText().toString().trim();
		thigh_lowervalue =thigh_lower.getText().toString().trim();
		armvalue =arm.getText().toString().trim();
		arm_lowvalue =arm_low.getText().toString().trim();
		fatvalue =fat.getText().toString().trim();
		bmrvalue =bmr.getText().toString().trim();
		
		// If any single measurement is empty, nothing is sent and a toast asks for complete
		// information.
		if(TextUtils.isEmpty(resting_heartvalue)||TextUtils.isEmpty(high_pressurevalue)||TextUtils.isEmpty(low_pressurevalue)||
				TextUtils.isEmpty(pulmonaryvalue)||TextUtils.isEmpty(weightvalue)||TextUtils.isEmpty(chest_circumferencevalue)||
				TextUtils.isEmpty(waistlinevalue)||TextUtils.isEmpty(hiplinevalue)||TextUtils.isEmpty(oberschenkelvalue)||
				TextUtils.isEmpty(thigh_lowervalue)||TextUtils.isEmpty(armvalue)||TextUtils.isEmpty(arm_lowvalue)||
				TextUtils.isEmpty(fatvalue)||TextUtils.isEmpty(bmrvalue)){
			ToastUtils.showLongToast("请填写完整信息");
			return;
		}
		// Posting happens only after every field passed the check, so commitvalue never sends an
		// empty measurement from this path.
		commitvalue();
	}
}
