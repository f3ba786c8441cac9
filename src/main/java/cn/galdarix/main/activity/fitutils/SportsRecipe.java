/*
 * A form for setting a student's exercise prescription, with five fields: aim, risk, time,
 * frequency and intensity. getData opens the DialogUtils activity for result, configured by the id
 * of the clicked row. onActivityResult writes the returned text into that field's TextView,
 * matched by request code. commits posts the five field texts with the student's sid to the server
 * through commitvalue, then opens HealthTrend for the same student.
 */
package cn.galdarix.main.activity.fitutils;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galdarix.main.Constant;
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
 * 
 * 制定运动处方
 * 
 */
public class SportsRecipe extends BaseActivity {
	private ProgressDialog pd;
	/**
	 * Request codes 1 to 5 are distinct, so onActivityResult can tell which field a result belongs
	 * to; 0 is used for an unrecognised view.
	 */
	private static final int REQUEST_CODE_STUDENTDANGER = 2;
	private static final int REQUEST_CODE_STUDENTAIM = 1;
	private static final int REQUEST_CODE_STUDENTTIME = 3;
	private static final int REQUEST_CODE_STUDENTRATE = 4;
	private static final int REQUEST_CODE_STUDENTSTRENGTH = 5;
	private RelativeLayout top_bar;
	private TextView sports_aim;
	private TextView sports_danger;
	private TextView sports_rate;
	private TextView sports_strength;
	private TextView sports_time;
	/**
	 * Scratch holder for the text most recently returned by a dialog.
	 */
	private String report;
	private Student student;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sports_recipe);
		// The student supplies the sid for commitvalue and is passed on to HealthTrend.
		student = (Student) getIntent().getSerializableExtra("student");
		sports_aim = (TextView) findViewById(R.id.sports_aim);
		sports_danger = (TextView) findViewById(R.id.sports_danger);
		sports_rate = (TextView) findViewById(R.id.sports_rate);
		sports_strength = (TextView) findViewById(R.id.sports_strength);
		sports_time = (TextView) findViewById(R.id.sports_time);
	}


public void getData(View v) {
	// For an id not listed below, the dialog starts with no extras and request code 0, and
	// onActivityResult matches no case for it.
	int requestCode = 0;
	Intent intent = new Intent(getApplicationContext(),
			DialogUtils.class);
	switch (v.getId()) {
	case R.id.ll_sports_aim:
		requestCode = REQUEST_CODE_STUDENTAIM;
		// Aim uses the "choice" dialog type with no option array and is read back from the
		// "choice" extra. The other four use "simple" with an option array in "pramers" and are
		// read back from "value".
		intent.putExtra("type", "choice");
		intent.putExtra("title", "运动目标");
		break;
	case R.id.ll_sports_danger:
		requestCode = REQUEST_CODE_STUDENTDANGER;
		intent.putExtra("type", "simple");
		String[] sportDanger = Constant.SPORT_DANGER;
		intent.putExtra("pramers", sportDanger);
		intent.putExtra("title", "运动风险");
		break;
	case R.id.ll_sports_time:
		requestCode = REQUEST_CODE_STUDENTTIME;
		intent = new Intent(SportsRecipe.this,
				DialogUtils.class);

		String[] sportTime = Constant.SPORT_TIME;
		intent.putExtra("type", "simple");
		intent.putExtra("pramers", sportTime);
		intent.putExtra("title", "运动时间");
		break;
	case R.id.ll_sports_rate:
		requestCode = REQUEST_CODE_STUDENTRATE;
		String[] sportRate = Constant.SPORT_RATE;
		intent.putExtra("type", "simple");
		intent.putExtra("pramers", sportRate);
		intent.putExtra("title", "运动频率");
		break;
	case R.id.ll_sports_strength:
		requestCode = REQUEST_CODE_STUDENTSTRENGTH;
		String[] sportStreangth = Constant.SPORT_STREANGTH;
		intent.putExtra("type", "simple");
		intent.putExtra("pramers", sportStreangth);
		intent.putExtra("title", "运动强度");
		break;

	default:
		break;
	}
	startActivityForResult(intent, requestCode);
}

@Override
protected void onActivityResult(int requestCode, int resultCode,
		Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Only RESULT_OK results are used; a cancelled dialog leaves the field's text as it was.
	if (resultCode == RESULT_OK) {
		switch (requestCode) {
		case REQUEST_CODE_STUDENTAIM:
			report = data.getStringExtra("choice");
			sports_aim.setText(report);
			break;
		case REQUEST_CODE_STUDENTDANGER:
			report = data.getStringExtra("value");
			sports_danger.setText(report);
			break;
		case REQUEST_CODE_STUDENTTIME:
			report = data.getStringExtra("value");
			sports_time.setText(report);
			break;
		case REQUEST_CODE_STUDENTRATE:
			report = data.getStringExtra("value");
			sports_rate.setText(report);
			break;
		case REQUEST_CODE_STUDENTSTRENGTH:
			report = data.getStringExtra("value");
			sports_strength.setText(report);
			break;
		default:
			break;
		}
	}
}
/**
 * Sends each TextView's current text, so a field never chosen is sent as whatever text it shows.
 */
private void commitvalue() {
	List<NameValuePair> paramList = new ArrayList<NameValuePair>();
	paramList.add(new BasicNameValuePair("sid", student.getSid()));
	paramList.add(new BasicNameValuePair("sportsAim", sports_aim.getText().toString()));
	paramList.add(new BasicNameValuePair("sportsDanger", sports_danger.getText().toString()));
	paramList.add(new BasicNameValuePair("sportsTime", sports_time.getText().toString()));
	paramList.add(new BasicNameValuePair("sportsRate", sports_rate.getText().toString()));
	paramList.add(new BasicNameValuePair("sportsStrength", sports_strength.getText().toString()));
	HttpPostTask task = new HttpPostTask(this, paramList,
			new HttpPostTask.OnPostListener() {
				@Override
				public void onResult(String result) {
					// pd is created in onPrePost; this dismiss relies on onPrePost having run
					// first.
					pd.dismiss();
					if (result != null) {
						try {
							JSONObject jsonObj = new JSONObject(result);
							int resultCode = jsonObj.getInt("code");
							// As in the other screens, a code of zero or below means success; a
							// positive code shows errorMsg.
							if (resultCode <= 0) {
								ToastUtils.showToast("添加成功!");
								
							} else {
								ToastUtils.showToast(jsonObj
										.getString("errorMsg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onPrePost() {
					pd = new ProgressDialog(SportsRecipe.this);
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

public void commits(View v) {
	// HealthTrend is opened right after commitvalue returns, without waiting for or checking the
	// server's answer.
	commitvalue();
	Intent intent = new Intent(this,
			HealthTrend.class).putExtra("student", student);
	startActivity(intent);
}

}
