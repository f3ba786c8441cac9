/*
 * Collects five ability scores for the student passed in as the "student" extra, posts them with
 * that student's sid, and then opens HealthResult. Each score is typed into a DialogUtils dialog
 * that is started for a result. getData chooses the request code and dialog text from the tapped
 * row. onActivityResult uses that code to pick the TextView that shows the returned text. The
 * TextViews are the only store of the scores, so commit sends whatever text they hold at that
 * moment.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
 * Screen where five ability scores are entered one at a time through a dialog and shown in
 * matching TextViews.
 */
public class SportsResult extends BaseActivity {
	/**
	 * Bound in onCreate; besides display they hold the entered scores that commitvalue reads back.
	 */
	private TextView explosive_power, leaping_ability, reagency, coordinate,
			balance;
	/**
	 * One request code for each of the five ability fields.
	 */
	private static final int REQUEST_CODE_EXPLOSIVE_POWER = 1;
	private static final int REQUEST_CODE_LEAPING_ABILITY = 2;
	private static final int REQUEST_CODE_REAGENCY = 3;
	private static final int REQUEST_CODE_COORDINATE = 4;
	private static final int REQUEST_CODE_BALANCE = 5;

	/**
	 * Holds only the latest returned score; each result case overwrites it before copying it into
	 * a view.
	 */
	private String report;
	/**
	 * Its sid is posted and the same object is forwarded to HealthResult, so commitvalue needs it
	 * non-null.
	 */
	private Student student;
	/**
	 * Shared by the two post callbacks: onPrePost creates and shows it, onResult dismisses it.
	 */
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sports_result);
		student = (Student) getIntent().getSerializableExtra("student");
		explosive_power = (TextView) findViewById(R.id.explosive_power);
		leaping_ability = (TextView) findViewById(R.id.leaping_ability);
		reagency = (TextView) findViewById(R.id.reagency);
		coordinate = (TextView) findViewById(R.id.coordinate);
		balance = (TextView) findViewById(R.id.balance);
	}

	/**
	 * Click handler for the five score rows; every case asks DialogUtils for typed input ("edit",
	 * "num") with a 1-100 hint and the ability name as title, and the chosen request code later
	 * routes the answer to the right view.
	 */
	public void getData(View view) {
		int code = 0;
		Intent it = new Intent(getApplicationContext(), DialogUtils.class);
		switch (view.getId()) {
		case R.id.ll_explosive_power: // 爆发力
			code = REQUEST_CODE_EXPLOSIVE_POWER;
			it.putExtra("type", "edit");				// 用户输入
			it.putExtra("number", "num");
			it.putExtra("hint", "请打分（1-100）"); 	// 输入提示
			it.putExtra("title", "爆发力"); 	// 提示标题
			break;

		case R.id.ll_leaping_ability: // 弹跳力
			code = REQUEST_CODE_LEAPING_ABILITY;
			it.putExtra("type", "edit");
			it.putExtra("number", "num");
			it.putExtra("hint", "请打分（1-100）");
			it.putExtra("title", "弹跳力");
			break;

		case R.id.ll_reagency: // 反应力
			// This case builds a fresh intent on the activity context; its extras match the other
			// cases.
			it = new Intent(this, DialogUtils.class);
			code = REQUEST_CODE_REAGENCY;
			it.putExtra("type", "edit");
			it.putExtra("number", "num");
			it.putExtra("hint", "请打分（1-100）");
			it.putExtra("title", "反应力");
			break;

		case R.id.ll_coordinate: // 协调力
			code = REQUEST_CODE_COORDINATE;
			it.putExtra("type", "edit");
			it.putExtra("number", "num");
			it.putExtra("hint", "请打分（1-100）");
			it.putExtra("title", "协调力");
			break;

		case R.id.ll_balance: // 平衡力
			code = REQUEST_CODE_BALANCE;
			it.putExtra("type", "edit");
			it.putExtra("number", "num");
			it.putExtra("hint", "请打分（1-100）");
			it.putExtra("title", "平衡力");
			break;
		default:
			break;
		}
		// An unmatched view id still starts the dialog with code 0, whose result no case below
		// handles.
		startActivityForResult(it, code);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as a cancelled dialog, leaves the views unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_EXPLOSIVE_POWER:
				// The typed text is shown as returned; no 1-100 range check happens here.
				report = data.getStringExtra("edit");
				explosive_power.setText(report);

				break;

			case REQUEST_CODE_LEAPING_ABILITY:
				report = data.getStringExtra("edit");
				leaping_ability.setText(report);

				break;

			case REQUEST_CODE_REAGENCY:
				report = data.getStringExtra("edit");
				reagency.setText(report);

				break;

			case REQUEST_CODE_COORDINATE:
				report = data.getStringExtra("edit");
				coordinate.setText(report);

				break;

			case REQUEST_CODE_BALANCE:
				report = data.getStringExtra("edit");
				balance.setText(report);

				break;
			default:
				break;
			}
		}
	}

	/**
	 * Posts the student's sid and the five scores; the progress dialog is created in onPrePost and
	 * dismissed in onResult, so onPrePost must run first.
	 */
	private void commitvalue() {
		// Every value is the current TextView text, sent as a plain string.
		List<NameValuePair> arrayList = new ArrayList<NameValuePair>();
		arrayList.add(new BasicNameValuePair("sid", student.getSid()));
		arrayList.add(new BasicNameValuePair("explosivePower", explosive_power.getText().toString()));
		arrayList.add(new BasicNameValuePair("leapingAbility", leaping_ability.getText().toString()));
		arrayList.add(new BasicNameValuePair("reagency", reagency.getText().toString()));
		arrayList.add(new BasicNameValuePair("coordinate", coordinate.getText().toString()));
		arrayList.add(new BasicNameValuePair("balance", balance.getText().toString()));

		HttpPostTask task = new HttpPostTask(this, arrayList,
				new HttpPostTask.OnPostListener() {
					@Override
					public void onResult(String result) {
						pd.dismiss();
						// A null result only dismisses the dialog; no toast is shown.
						if (result != null) {
							try {
								JSONObject jsonObj = new JSONObject(result);
								int code = jsonObj.getInt("code");
								// A positive code is treated as failure and the server's errorMsg
								// is toasted; zero or negative counts as success, e.g. {"code":0}
								// shows the success toast.
								if (code > 0) {
									ToastUtils
											.showToast(jsonObj
													.getString("errorMsg"));
								} else {
									ToastUtils.showToast("添加成功!");
								}
							} catch (JSONException e) {
								// Unparseable JSON, or a missing "code", only prints the stack
								// trace.
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onPrePost() {
						pd = new ProgressDialog(SportsResult.this);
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
	 * Sends the entered scores, then opens the body-composition screen with the student.
	 */
	public void commit(View view) {
		// commitvalue only starts the asynchronous post, so HealthResult opens at once and the
		// result toast arrives afterwards.
		commitvalue();
		Intent intent = new Intent(this, HealthResult.class).putExtra("student", student);
		startActivity(intent);
	}
}
