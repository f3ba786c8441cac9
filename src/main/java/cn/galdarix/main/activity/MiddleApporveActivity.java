/*
 * Shows the verification screen for either a student or a coach, chosen by the "approve" extra.
 * For a student, it reposts the saved mobile and plain password to the login URL to refresh the
 * profile. It opens the student plan list only when the refreshed utype is 3. For a coach, it
 * fetches the coach record and turns its status into the tag field and a status image. A tap on
 * the coach row then routes by that tag to the phone step, the approval form or the student list.
 */
package cn.galdarix.main.activity;


import cn.galdarix.main.Constant;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.activity.fitutils.CoachApprove;
import cn.galdarix.main.activity.fitutils.CoachPhoneActivity;
import cn.galdarix.main.activity.fitutils.StudentListActivity;
import cn.galdarix.main.activity.fitutils.StudentPlanListActivity;
import cn.galdarix.main.domain.Coach;
import cn.galdarix.main.domain.User;
import cn.galdarix.main.task.HttpGetTask;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MiddleApporveActivity extends BaseActivity implements View.OnClickListener{
	private ImageView img_cocach,img_student,img_state;
	private LinearLayout lin_cocach;
	private Button but_cocach;
	private Coach coach;
	/**
	 * Stays 0 until getCoachInfo gets a status of 1, 2 or -1; any other status, a failed request
	 * or a parse error leaves it 0.
	 */
	private int tag=0;//0第一次，1待审核，2审核通过，3审核不通过
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_middle_approve);
		initView();
	}
	private void initView() {
		img_cocach=(ImageView) findViewById(R.id.img_cocach);
		img_student=(ImageView) findViewById(R.id.img_student);
		img_state=(ImageView) findViewById(R.id.img_state);
		lin_cocach=(LinearLayout) findViewById(R.id.lin_cocach);
		lin_cocach.setOnClickListener(this);
		// This local String shadows the int field tag; the field is not touched here.
		String tag=getIntent().getStringExtra("approve");
		// When the extra is neither "student" nor "cocach", both images keep their layout
		// visibility and no request is made.
		if(TextUtils.equals(tag, "student")){
			img_cocach.setVisibility(View.GONE);
			img_student.setVisibility(View.VISIBLE);
			lin_cocach.setVisibility(View.GONE);
			upUserData();
		}else if(TextUtils.equals(tag, "cocach")){
			img_cocach.setVisibility(View.VISIBLE);
			img_student.setVisibility(View.GONE);
			lin_cocach.setVisibility(View.VISIBLE);
			getCoachInfo();
		}
	
	}
	private void getCoachInfo() {
		// progress is not declared in this class; it is dismissed first thing in onResult, so it
		// closes on every reply, including null.
		progress.setMessage("校验身份信息中...");
		progress.show();
		HttpGetTask task = new HttpGetTask(this, new HttpGetTask.OnGetListener() {

					@Override
					public void onResult(String result) {
						// A null result only closes the dialog, with no toast.
						progress.dismiss();
						if (result != null) {
							try {
								JSONObject jsonObj = new JSONObject(result);
								int resultCode = jsonObj.getInt("code");
								if (resultCode > 0) {
									Toast.makeText(MiddleApporveActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
								} else {
									try {
										JSONObject info = jsonObj.getJSONObject("data");
										coach = new Coach();
										coach.setId(info.getString("id"));
										coach.setName(info.getString("name"));
										coach.setUid(info.getString("uid"));
										coach.setCardNo(info.getString("cardNo"));
										coach.setClubName(info.getString("clubName"));
										coach.setClubAddr(info.getString("clubAddr"));
										coach.setGender(info.getString("gender"));
										coach.setSport1(info.getString("sport1"));
										coach.setSport2(info.getString("sport2"));
										coach.setStatus(info.getInt("status"));
										coach.setCtime(info.getString("ctime"));
										
										// Maps server status to tag: 1 becomes 1 (audit image), 2
										// becomes 2 (pass), -1 becomes 3 (no_pass).
										if(coach.getStatus()==1){
											tag=1;
											img_state.setImageResource(R.drawable.audit);
										}else if(coach.getStatus()==2){
											tag=2;
											img_state.setImageResource(R.drawable.pass);
										}else if(coach.getStatus()==-1){
											tag=3;
											img_state.setImageResource(R.drawable.no_pass);
										}
									} catch (JSONException e) {
										// A missing data field clears coach, so a tap then takes
										// the tag-0 path to CoachPhoneActivity.
										coach=null;
										e.printStackTrace();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(MiddleApporveActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
							}
						}
					}

					@Override
					public void onPreGet() {
					}
				});
		String url = Constant.URL_HOST + Constant.COACHINFO;
		task.execute(url);
	}
	private void upUserData() {
		progress.setMessage("校验身份信息中...");
		progress.show();
		// Reads the plain password that LoginActivity stored as firepassword and sends it with the
		// mobile, the same request LoginActivity makes.
		String username = MainApplication.getInstance().getMyInfo().getMobile();
		String password = MainApplication.getInstance().getMyInfo().getFirepassword();
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("mobile", username));
		paramList.add(new BasicNameValuePair("password", password));
		HttpPostTask task = new HttpPostTask(this, paramList, new HttpPostTask.OnPostListener() {

					@Override
					public void onResult(String result) {
						progress.dismiss();
						// username and password are locals captured by the listener and passed on
						// so the rebuilt User keeps them.
						parseResult(result,username,password);
					}

					@Override
					public void onPrePost() {
					}
				});
		String url = Constant.URL_HOST + Constant.URL_LOGIN;
		task.execute(url);
	}

	/**
	 * Same parsing as the login screen, but a null result and parse errors are silent; only a
	 * positive code shows a toast.
	 */
	private void parseResult(String result, String username, String password) {
		if (result != null) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				int resultCode = jsonObj.getInt("code");
				if (resultCode > 0) {
					Toast.makeText(this,jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject info = jsonObj.getJSONObject("data");
						User myInfo = new User();
						myInfo.setMobile(username);
						myInfo.setPassword(CommonUtils.MD5(password));
						myInfo.setFirepassword(password);
						myInfo.setUid(info.getString("uid"));
						myInfo.setAvatar(info.getString("avatar"));
						myInfo.setNick(info.getString("nickname"));
						myInfo.setBirth(info.getString("birth"));
						myInfo.setCity(info.getString("city"));
						myInfo.setCityCode(info.getString("cityCode"));
						myInfo.setDistrict(info.getString("district"));
						myInfo.setPuid(info.getString("puid"));
						myInfo.setSignature(info.getString("signature"));
						myInfo.setFrontCover(info.getString("frontCover"));
						myInfo.setLat(info.getDouble("lat"));
						myInfo.setLng(info.getDouble("lng"));
						myInfo.setGender(info.getInt("gender"));
						myInfo.setHeight(info.getInt("height"));
						myInfo.setWeight(info.getInt("weight"));
						myInfo.setLevel(info.getInt("level"));
						myInfo.setUtype(info.getInt("utype"));
						myInfo.setDuration(info.getInt("duration"));
						myInfo.setPraise(info.getString("award"));
						myInfo.setMessage(info.getString("descript"));
						// The profile is saved before the utype check, so a non-student reply
						// still updates the stored user.
						MainApplication.getInstance().saveMyInfo(myInfo);
						// Only utype 3 counts as a student with a coach; any other value keeps the
						// user on this screen with a toast.
						if (myInfo.getUtype() == 3) {
							startActivity(new Intent(this, StudentPlanListActivity.class));
							finish();
						} else {
							Toast.makeText(this, "您还不是任何教练的学员", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent= new Intent();
		switch (v.getId()) {
		case R.id.lin_cocach:
			// Only case 0 keeps this screen open; every other state finishes it after starting the
			// next one.
			switch (tag) {
			case 0:
				intent.setClass(this,CoachPhoneActivity.class );
				startActivity(intent);
				break;
			case 1:
				// Passing coach as an extra needs Coach to be Serializable or Parcelable for this
				// overload to compile; cases 1 and 3 open the same approval form with the fetched
				// record.
				intent.putExtra("coach", coach);
				intent.setClass(this,CoachApprove.class );
				startActivity(intent);
				finish();
				break;
			case 2:
				intent.setClass(this,StudentListActivity.class );
				startActivity(intent);
				finish();
				break;
			case 3:
				intent.putExtra("coach", coach);
				intent.setClass(this,CoachApprove.class );
				startActivity(intent);
				finish();
				break;
				default:
					break;
			}
			break;

		default:
			break;
		}
		
	}
	
}
