/*
 * Runs the coach certification form: onCreate binds the row TextViews and, when a Coach extra is
 * given, prefills them. getData opens the DialogUtils editor or picker for a tapped row, and
 * onActivityResult writes the returned value back into that row. commit snapshots and checks the
 * rows, then commitvalue posts them with location fields read from curLoc through HttpPostTask. On
 * success it moves to MiddleApporveActivity and finishes. The TextViews are the form's store,
 * index1/index2 carry the sport codes, and pd is shared between the task's onPrePost and onResult.
 */
package cn.galdarix.main.activity.fitutils;

import android.app.Activity;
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
import cn.galdarix.main.activity.MiddleApporveActivity;
import cn.galdarix.main.domain.Coach;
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
 * @Description 教练提交认证页面
 */
public class CoachApprove extends BaseActivity{
	/**
	 * The form rows double as its data store; commit reads the submitted values back from these
	 * views.
	 */
	private TextView name,sex,idcard,gym,address,skill1,skill2,tv_personal,tv_award_information;
	/**
	 * Each getData launch uses one of these codes so that onActivityResult can route the returned
	 * value to the matching row.
	 */
	private static final int REQUEST_CODE_NAME = 1,REQUEST_CODE_IDCARD = 2,REQUEST_CODE_GYM = 3,REQUEST_CODE_ADDRESS = 4,
								REQUEST_CODE_PHONE=5,REQUEST_CODE_GENDER=6,REQUEST_CODE_SKILLONE=7,REQUEST_CODE_SKILLTWO=8,
								REQUEST_CODE_PERSONAL=9,REQUEST_CODE_AWARD=10;
			;
	/**
	 * Trimmed snapshots taken by commit; commitvalue sends them as the POST parameters.
	 */
	private String namevalue,idcardvalue,gymvalue,addressvalue,skill1value,skill2value,phonevalue,sexvalue,tv_personalvalue,tv_award_informationvalue,captchavalue;
	/**
	 * Gender code handed to the gender picker as its preselection: 1 for 男, 2 otherwise.
	 */
	private int gend;
	private ProgressDialog pd;
	private String[] skillvalue;
	/**
	 * Sport codes sent as sport1/sport2: 1-based positions in the skill list, with 0 for none;
	 * they come from the coach in onCreate or from the picker result.
	 */
	private int index1,index2;
	private Coach coach;
	/**
	 * When a "coach" extra is present its fields prefill the form; otherwise the form starts empty
	 * and the phone and its code come from the "phone" and "captcha" extras.
	 */
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coach_approve);
		// Location is read once here; commitvalue takes province, city code, city and district
		// from it.
		curLoc = MainApplication.getInstance().getCurLoc();
		coach = (Coach) getIntent().getSerializableExtra("coach");
		name=(TextView)findViewById(R.id.nickname);
		idcard=(TextView)findViewById(R.id.idcard);
		gym=(TextView)findViewById(R.id.gym);
		address=(TextView)findViewById(R.id.address);
		phonevalue=getIntent().getStringExtra("phone");
		captchavalue=getIntent().getStringExtra("captcha");
		sex=(TextView)findViewById(R.id.sex);
		skill1=(TextView)findViewById(R.id.skill1); 
		skill2=(TextView)findViewById(R.id.skill2); 
		tv_personal=(TextView)findViewById(R.id.tv_personal);
		tv_award_information=(TextView)findViewById(R.id.tv_award_information);
		getResources(); 
		if(coach!=null){
			// The coach's own mobile replaces the "phone" extra; commit() falls back to the
			// logged-in user's mobile when neither is known.
			phonevalue=coach.getMobile();
			name.setText(coach.getName());
			idcard.setText(coach.getCardNo());
			gym.setText(coach.getClubName());
			address.setText(coach.getClubAddr());
			// Gender "1" shows 男; any other value, including null, shows 女.
			if(TextUtils.equals("1", coach.getGender())){
				sex.setText("男");
			}else{
				sex.setText("女");
			}
			// sport values are 1-based indexes into the skill array; 0 means none
			String[] skill = getResources().getStringArray(R.array.skill1);
			// Example: sport1 "3" shows skill[2], while "0" leaves the row as the layout has it.
			if(Integer.parseInt(coach.getSport1())!=0){
				skill1.setText(skill[Integer.parseInt(coach.getSport1())-1]);
			}
			if(Integer.parseInt(coach.getSport2())!=0){
				skill2.setText(skill[Integer.parseInt(coach.getSport2())-1]);
			}	
			// Stored even when 0, so an untouched skill row is submitted as "0".
			index1=Integer.parseInt(coach.getSport1());
			index2=Integer.parseInt(coach.getSport2());
	 }
	}
	/**
	 * Click handler for the form rows: each branch matches one row id and sets the request code
	 * and the dialog extras ("edit" with hint, title and current text; "gender" with a
	 * preselection; "simple" with options and the current choice). An unmatched id launches with
	 * request code 0, which onActivityResult ignores.
	 */
	public void getData(View v){
		 Intent intent=new Intent(getApplicationContext(),DialogUtils.class);
		 int requestCode=0;
		 if(v.getId()==R.id.ll_name){
			 requestCode=REQUEST_CODE_NAME;
			 intent.putExtra("type", "edit");
			 intent.putExtra("hint", "请输入真实姓名");
			 intent.putExtra("title", "姓名");
			 intent.putExtra("input", name.getText());
		 }
		 if(v.getId()==R.id.ll_idcard){
			 requestCode=REQUEST_CODE_IDCARD;
			 intent.putExtra("type", "edit");
			 intent.putExtra("hint", "请输入真实身份证号");
			 intent.putExtra("title", "身份证");
			 intent.putExtra("input", idcard.getText());
		 }
		 if(v.getId()==R.id.ll_sex){
			 requestCode=REQUEST_CODE_GENDER;
			 intent.putExtra("type", "gender");
			 intent.putExtra("title", "性别");
			 String gender = sex.getText().toString().trim();
			 // Any label other than 男, including an empty one, preselects code 2.
			 if ("男".equals(gender)) {
				 gend = 1;
			 } else  {
				 gend = 2;
			 }
			 if (gend > 0) {
				 intent.putExtra("gender", gend);
			 }
		 }
		if(v.getId()==R.id.ll_gym){
			requestCode=REQUEST_CODE_GYM;
			intent.putExtra("type", "edit");
			intent.putExtra("hint", "请输入您所在的健身房");
			intent.putExtra("title", "健身房");
			intent.putExtra("input", gym.getText());
		}
		if(v.getId()==R.id.ll_address){
			requestCode=REQUEST_CODE_ADDRESS;
			intent.putExtra("type", "edit");
			intent.putExtra("hint", "请输入您所在的健身房地址");
			intent.putExtra("title", "地址");
			intent.putExtra("input", address.getText());
		}
		 if(v.getId()==R.id.ll_skill1){
			requestCode=REQUEST_CODE_SKILLONE;	
			// Skill options come from Constant.SKILL; the current label is passed as "simple" so
			// the picker can mark it.
			String[] skillvalue = Constant.SKILL;
			intent.putExtra("type", "simple");
			intent.putExtra("pramers", skillvalue);
			intent.putExtra("title", "擅长");
			if (skill1.getText().toString().trim() != null) {
				intent.putExtra("simple", skill1.getText().toString().trim());
			}
		 }
		 if(v.getId()==R.id.ll_skill2){
			requestCode=REQUEST_CODE_SKILLTWO;
			String[] skillvalue = Constant.SKILL;
			intent.putExtra("type", "simple");
			intent.putExtra("pramers", skillvalue);
			intent.putExtra("title", "擅长");
			if (skill2.getText().toString().trim() != null) {
				intent.putExtra("simple", skill2.getText().toString().trim());
			}
		}
		 // Unlike the other edit rows, the award and personal rows pass no "input" with the
		 // current text.
		 if(v.getId()==R.id.ll_award_information){
				requestCode=REQUEST_CODE_AWARD;	
				intent.putExtra("type", "edit");
				intent.putExtra("hint", "请输入获奖信息");
				intent.putExtra("title", "获奖信息");
			}
			 if(v.getId()==R.id.ll_personal){
				 requestCode=REQUEST_CODE_PERSONAL;	
				 intent.putExtra("type", "edit");
				 intent.putExtra("hint", "请输入个人介绍");
				 intent.putExtra("title", "个人介绍");
			}
		 startActivityForResult(intent, requestCode);
	};
	
	/**
	 * Only RESULT_OK is handled, so a cancelled dialog leaves its row unchanged. Edit dialogs
	 * return text under "edit"; the skill picker returns "value" and a 0-based "index".
	 */
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_NAME) {
				String report = data.getStringExtra("edit");
				name.setText(report);
			}
			if(requestCode == REQUEST_CODE_IDCARD){
				String report = data.getStringExtra("edit");
				idcard.setText(report);
			}
			if(requestCode == REQUEST_CODE_GYM){
				String report = data.getStringExtra("edit");
				gym.setText(report);
				
			}
			if(requestCode == REQUEST_CODE_ADDRESS){
				String report = data.getStringExtra("edit");
				address.setText(report);
			}
			if(requestCode == REQUEST_CODE_SKILLONE){
				String report = data.getStringExtra("value");
				// The picker's 0-based position becomes a 1-based sport code, for example index 0
				// is stored as 1. A missing index defaults to 0 and so also gives 1.
				index1=data.getIntExtra("index", 0)+1;
				skill1.setText(report);
			}
			if(requestCode == REQUEST_CODE_SKILLTWO){
				String report = data.getStringExtra("value");
				index2=data.getIntExtra("index", 0)+1;
				skill2.setText(report);
			}
			if(requestCode == REQUEST_CODE_PERSONAL){
				String report = data.getStringExtra("edit");
				tv_personal.setText(report);
			}
			if(requestCode == REQUEST_CODE_AWARD){
				String report = data.getStringExtra("edit");
				tv_award_information.setText(report);
			}
			if(requestCode==REQUEST_CODE_GENDER){
				// A missing gender extra defaults to 1 and shows 男.
				int report=data.getIntExtra("gender", 1);
				if(report==1){
					sex.setText("男");
				}else{
					sex.setText("女");
				}
			}
		}
	}
	
	/**
	 * Sends the values that commit captured, so it must run after commit has filled the snapshot
	 * fields.
	 */
	private void commitvalue() {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("name", namevalue));
		paramList.add(new BasicNameValuePair("mobile", phonevalue));
		paramList.add(new BasicNameValuePair("captcha", captchavalue));
		paramList.add(new BasicNameValuePair("gender", sexvalue));
		paramList.add(new BasicNameValuePair("cardNo", idcardvalue));
		paramList.add(new BasicNameValuePair("clubName", gymvalue));
		paramList.add(new BasicNameValuePair("clubAddr", addressvalue));
		paramList.add(new BasicNameValuePair("sport1", index1+""));
		paramList.add(new BasicNameValuePair("sport2", index2+""));
		paramList.add(new BasicNameValuePair("award", tv_award_informationvalue));
		paramList.add(new BasicNameValuePair("descript", tv_personalvalue));
		// The location parameters come from curLoc as read in onCreate.
		paramList.add(new BasicNameValuePair("province", curLoc.getProvince()));
		paramList.add(new BasicNameValuePair("citycode", curLoc.getCityCode()));
		paramList.add(new BasicNameValuePair("city", curLoc.getCity()));
		paramList.add(new BasicNameValuePair("district", curLoc.getDistrict()));

		HttpPostTask task = new HttpPostTask(CoachApprove.this, paramList, new HttpPostTask.OnPostListener() {
			
			@Override
			public void onResult(String result) {
				Logger.e("result", result);
				// The dialog from onPrePost is dismissed before parsing, so it closes even when
				// the result is null or not JSON.
				pd.dismiss();
				if (result != null) {
					JSONObject jsonObj;
					try {
						jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						// A positive code means the server refused; its errorMsg is shown and the
						// form stays open. A code of 0 or below counts as success.
						if (resultCode > 0) {
							ToastUtils.showToast(jsonObj.getString("errorMsg"));
						} else {
							ToastUtils.showToast("提交成功!");
							Intent intent = new Intent(CoachApprove.this, MiddleApporveActivity.class);
							intent.putExtra("approve", "cocach");
							startActivity(intent);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onPrePost() {
				
				// Shown before the request starts. An outside touch cannot dismiss it, and its
				// cancel listener does nothing, so a back-press only closes the dialog and the
				// request continues.
				pd = new ProgressDialog(CoachApprove.this);
				pd.setCanceledOnTouchOutside(false);
		        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
		            public void onCancel(DialogInterface dialog) {
		            }
		        });
		        pd.setMessage("提交中...");
		        pd.show();
			}
		});
		task.execute(Constant.URL_HOST + Constant.URL_ADDCOACH);

	}
	
	/**
	 * Submit handler: it snapshots the rows, fills in the mobile, maps the gender label to its
	 * code, validates, and only then posts.
	 */
	public void commit(View v){
		namevalue=name.getText().toString().trim();
		idcardvalue=idcard.getText().toString().trim();
		gymvalue=gym.getText().toString().trim();
		addressvalue=address.getText().toString().trim();
		sexvalue=sex.getText().toString().trim();
		skill1value=skill1.getText().toString().trim();
		skill2value=skill2.getText().toString().trim();
		tv_personalvalue=tv_personal.getText().toString().trim();
		tv_award_informationvalue=tv_award_information.getText().toString().trim();
		// The submitted mobile is the checked "phone" extra, else the logged-in user's.
		if(TextUtils.isEmpty(phonevalue)){
			phonevalue=MainApplication.getInstance().getMyInfo().getMobile();
		}
		// Female label sends "2", male "1"; an unpicked gender stays empty and is refused below.
		if("女".equals(sex.getText().toString().trim())){
			sexvalue="2";
		}else if("男".equals(sexvalue)){
			sexvalue="1";
		}
		// Name, ID card, gym, address, gender and the first skill are required; the second skill,
		// personal text and award may be empty. For example, with only skill1 blank the toast
		// shows and nothing is sent.
		if(TextUtils.isEmpty(namevalue)||TextUtils.isEmpty(idcardvalue)||TextUtils.isEmpty(gymvalue)
				||TextUtils.isEmpty(addressvalue)||TextUtils.isEmpty(sexvalue)||TextUtils.isEmpty(skill1value)){
			ToastUtils.showLongToast("请输入完整信息");
		}
		else{
		commitvalue();
		}
	}

	/**
	 * Set in onCreate and read by commitvalue for the location parameters.
	 */
	private BDLocation curLoc = null;
}
