/*
 * Shows the current user's coach certification as read-only text. onCreate binds the views and
 * loads the skill names, then getCoach fetches the coach info with HttpGetTask. On success the
 * "data" object is copied into a new Coach, and getDataCoach writes it into the views. Because
 * getDataCoach indexes skillvalue, the skill array has to be loaded before getCoach runs.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.domain.Coach;
import cn.galdarix.main.task.HttpGetTask;
import cn.galdarix.main.utils.Logger;

import com.baidu.location.BDLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class CoachApproveinfo extends BaseActivity {

	private TextView name, sex, idcard, gym, address, skill1, skill2,
			tv_personal, tv_award_information;
	private static final int REQUEST_CODE_NAME = 1, REQUEST_CODE_IDCARD = 2,
			REQUEST_CODE_GYM = 3, REQUEST_CODE_ADDRESS = 4,
			REQUEST_CODE_PHONE = 5, REQUEST_CODE_GENDER = 6,
			REQUEST_CODE_SKILLONE = 7, REQUEST_CODE_SKILLTWO = 8,
			REQUEST_CODE_PERSONAL = 9, REQUEST_CODE_AWARD = 10;;
	private String namevalue, idcardvalue, gymvalue, addressvalue, skill1value,
			skill2value, phonevalue, sexvalue, tv_personalvalue,
			tv_award_informationvalue;

	private ProgressDialog pd;
	private String[] skillvalue;
	private Coach coach;

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coach_approveinfo);
		curLoc = MainApplication.getInstance().getCurLoc();
		name = (TextView) findViewById(R.id.nickname);
		idcard = (TextView) findViewById(R.id.idcard);
		gym = (TextView) findViewById(R.id.gym);
		address = (TextView) findViewById(R.id.address);
		phonevalue = getIntent().getStringExtra("phone");
		sex = (TextView) findViewById(R.id.sex);
		skill1 = (TextView) findViewById(R.id.skill1);
		skill2 = (TextView) findViewById(R.id.skill2);
		tv_personal = (TextView) findViewById(R.id.tv_personal);
		tv_award_information = (TextView) findViewById(R.id.tv_award_information);
		// Must be loaded before getCoach, because getDataCoach indexes into it once the response
		// arrives.
		skillvalue = getResources().getStringArray(R.array.skill1);
		getCoach();

	}

	/**
	 * Runs only from getCoach's success path, after coach has been built. Sport code "0" shows 无;
	 * other codes are 1-based, for example "2" shows skillvalue[1].
	 */
	private void getDataCoach() {
		name.setText(coach.getName());
		idcard.setText(coach.getCardNo());
		gym.setText(coach.getClubName());
		address.setText(coach.getClubAddr());
		String sport1 = coach.getSport1();
		if (sport1.equals("0")) {
			skill1.setText("无");
		} else {
			int coachsport1 = Integer.parseInt(sport1) - 1;
			skill1.setText(skillvalue[coachsport1]);
		}
		// Gender "1" shows 男; any other value shows 女.
		if (coach.getGender().equals("1")) {
			sex.setText("男");
		} else {
			sex.setText("女");
		}

		String sport2 = coach.getSport2();
		if (sport2.equals("0")) {
			skill2.setText("无");
		} else {
			int coachsport2 = Integer.parseInt(sport2) - 1;
			skill2.setText(skillvalue[coachsport2]);
		}

		// The personal text holds the server's "descript" field.
		tv_personal.setText(coach.getPersonal());
		tv_award_information.setText(coach.getAward());
	}

	private void getCoach() {
		HttpGetTask task = new HttpGetTask(CoachApproveinfo.this,
				new HttpGetTask.OnGetListener() {

					@Override
					public void onResult(String result) {
						// Closes the dialog from onPreGet before any parsing, whatever the result.
						pd.dismiss();
						Logger.e("coach", result);
						if (result != null) {
							JSONObject jsonObj;
							try {
								jsonObj = new JSONObject(result);
								int resultCode = jsonObj.getInt("code");
								// A positive code shows the server's errorMsg and leaves the views
								// empty.
								if (resultCode > 0) {
									Toast.makeText(CoachApproveinfo.this,
											jsonObj.getString("errorMsg"),
											Toast.LENGTH_SHORT).show();
								} else {
									// The inner catch covers a missing field in "data" and only
									// prints the trace, with no toast. The outer catch handles a
									// body that cannot be parsed or has no code, and shows a
									// format error.
									try {
										JSONObject data = jsonObj
												.getJSONObject("data");
										coach = new Coach();
										coach.setAward(data.getString("award"));
										coach.setCardNo(data.getString("cardNo"));
										coach.setClubAddr(data
												.getString("clubAddr"));
										coach.setClubName(data
												.getString("clubName"));
										coach.setGender(data.getString("gender"));
										coach.setName(data.getString("name"));
										coach.setSport1(data.getString("sport1"));
										coach.setSport2(data.getString("sport2"));
										coach.setPersonal(data
												.getString("descript"));
										Logger.e("name", coach.getName() + "");
										getDataCoach();
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
								Toast.makeText(CoachApproveinfo.this,
										"数据返回格式错误", Toast.LENGTH_SHORT).show();
							}
						}
					}

					@Override
					public void onPreGet() {
						pd = new ProgressDialog(CoachApproveinfo.this);
						pd.setCanceledOnTouchOutside(false);
						pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
							}
						});
						pd.setMessage("获取数据中...");
						pd.show();
					}
				});
		// No query parameters are added; the request is just this URL.
		String url = Constant.URL_HOST + Constant.COACHINFO;
		task.execute(url);

	}

	/**
	 * Read in onCreate.
	 */
	private BDLocation curLoc = null;
}
