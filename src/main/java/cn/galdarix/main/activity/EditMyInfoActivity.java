/*
 * Shows the signed-in user's profile and lets each field be edited, sending each edit to the
 * server as its own request. onCreate fills the views from the application's User and hides each
 * tip icon whose value is set. getData and onClick open editor dialogs for a result.
 * onActivityResult writes the returned value into the field, the view and myInfo, then calls
 * updateInfo with one name/value pair. A new avatar goes from Crop pick, to a square crop in the
 * cache file, to uploadAvatar. updateInfo saves myInfo locally on success; otherwise it reloads
 * the stored profile, so myInfo is state shared by all these steps.
 */
package cn.galdarix.main.activity;


import cn.galdarix.main.Constant;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.libs.crop.Crop;
import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.domain.MyInfoShared;
import cn.galdarix.main.domain.User;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.task.UploadImageTask;
import cn.galdarix.main.utils.CircularImage;
import cn.galdarix.main.utils.DialogUtils;

import com.easemob.chat.EMChatManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号资料
 * 
 */
public class EditMyInfoActivity extends BaseActivity implements android.view.View.OnClickListener {
	
	private TextView nicknameTv, birthTv, heightTv, weightTv, genderTv,praise,message;
	/**
	 * Working copies of the profile values; onActivityResult compares the edited value with myInfo
	 * before sending.
	 */
	private String nickname, birth, trainpraiset,trainmessage;
	private CircularImage avatarIv;
	/**
	 * gender 1 shows 男 and any other positive value shows 女; 0 or below counts as unset, as do
	 * height and weight at 0 or below.
	 */
	private int height, weight, gender;
	private ImageView avatarTip, nickTip, birthTip, heightTip, weightTip, genderTip,praisetip,messagetip;
	private User myInfo;
	/**
	 * Read from the launching intent; when true, leaving this screen opens MainActivity instead of
	 * just closing.
	 */
	private boolean isNew;
	private LinearLayout ll_praise,ll_message;
	private ProgressDialog pd;
	private Uri avatarUri;
	/**
	 * The crop output and the upload both build this cache file path, so they must stay the same
	 * name.
	 */
	private static final String CROPPED_AVATAR_NAME = "cropped_avatar.jpg";
	/**
	 * Request codes are matched in onActivityResult after the Crop pick and crop codes, so they
	 * must not collide with those.
	 */
	private static final int REQUEST_CODE_NICKNAME = 4;
	private static final int REQUEST_CODE_BIRTH = 6;
	private static final int REQUEST_CODE_HEIGHT = 10;
	private static final int REQUEST_CODE_WEIGHT = 11;
	private static final int REQUEST_CODE_GENDER = 12;
	private static final int REQUEST_CODE_PRAISET = 13;
	private static final int REQUEST_CODE_MESSAGE = 14;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_myinfo);
		isNew = getIntent().getBooleanExtra("isNew", false);
		avatarIv = (CircularImage) findViewById(R.id.avatar);
		nicknameTv = (TextView) findViewById(R.id.nickname);
		birthTv = (TextView) findViewById(R.id.birth);
		heightTv = (TextView) findViewById(R.id.height);
		weightTv = (TextView) findViewById(R.id.weight);
		genderTv = (TextView) findViewById(R.id.gender);
		
		praise = (TextView) findViewById(R.id.praise);
		message = (TextView) findViewById(R.id.message);
		
		avatarTip = (ImageView) findViewById(R.id.avatar_tip);
		nickTip = (ImageView) findViewById(R.id.nick_tip);
		birthTip = (ImageView) findViewById(R.id.birth_tip);
		heightTip = (ImageView) findViewById(R.id.height_tip);
		weightTip = (ImageView) findViewById(R.id.weight_tip);
		genderTip = (ImageView) findViewById(R.id.gender_tip);
		praisetip = (ImageView) findViewById(R.id.praise_tip);
		messagetip = (ImageView) findViewById(R.id.message_tip);
		
		ll_praise = (LinearLayout) findViewById(R.id.ll_praise);
		ll_message = (LinearLayout) findViewById(R.id.ll_message);
		// Only users of utype 5 see the award and introduction rows, and only then are their click
		// listeners set, so onClick fires just for them.
		int uType = MainApplication.getInstance().getMyInfo().getUtype();
		if(5==uType){
			ll_praise.setVisibility(View.VISIBLE);
			ll_message.setVisibility(View.VISIBLE);
			ll_message.setOnClickListener(this);
			ll_praise.setOnClickListener(this);
		}
		pd = new ProgressDialog(this);

		// Edits are written onto myInfo, and updateInfo and uploadAvatar pass it to saveMyInfo.
		myInfo = MainApplication.getInstance().getMyInfo();

		// set user info
		if (!TextUtils.isEmpty(myInfo.getAvatar())) {
			MainApplication.getInstance().loadImage(myInfo.getAvatar(), avatarIv);
			avatarTip.setVisibility(View.GONE);
		}
		nickname = myInfo.getNick();
		birth = myInfo.getBirth();
		height = myInfo.getHeight();
		weight = myInfo.getWeight();
		gender = myInfo.getGender();
		trainpraiset = myInfo.getPraise();
		trainmessage = myInfo.getMessage();
		if (!TextUtils.isEmpty(trainpraiset)) {
			praise.setText(trainpraiset);
			praisetip.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(trainmessage)) {
			message.setText(trainmessage);
			messagetip.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(nickname)) {
			nicknameTv.setText(nickname);
			nickTip.setVisibility(View.GONE);
		}
		if (birth != null && birth.length() >= 3 && Integer.parseInt(birth.substring(0, 3)) > 0) {
			// Only the first three characters of birth are parsed; a prefix of zero, as in
			// "000...", or a shorter birth counts as unset.
			birthTv.setText(birth);
			birthTip.setVisibility(View.GONE);
		}
		// For example, a height of 175 shows as "175cm"; 0 leaves the tip icon visible.
		if (height > 0) {
			heightTv.setText(height + "cm");
			heightTip.setVisibility(View.GONE);
		}
		if (weight > 0) {
			weightTv.setText(weight + "kg");
			weightTip.setVisibility(View.GONE);
		}
		if (gender > 0) {
			genderTv.setText(gender == 1 ? "男" : "女");
			genderTip.setVisibility(View.GONE);
		}
	}

	/**
	 * Behaves the same as back.
	 */
	public void edit(View v) {
		onBackPressed();
	}

	/**
	 * 更新个人信息更新到本地和服务器
	 * 
	 * @param paramList
	 */
	public void updateInfo(final List<NameValuePair> paramList) {
		// A JSON "code" above 0 means rejection and shows "errorMsg"; 0 or below means success.
		HttpPostTask task = new HttpPostTask(this, paramList, new HttpPostTask.OnPostListener() {
			@Override
			public void onResult(String result) {
				pd.dismiss();
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode > 0) {
							Toast.makeText(EditMyInfoActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
						} else {
							// save user info to local
							MainApplication.getInstance().saveMyInfo(myInfo);
							// Only the first pair is checked, since every caller sends one pair; a
							// new nickname is also set as the chat nick.
							if (TextUtils.equals(paramList.get(0).getName(), "nickname")) {
								EMChatManager.getInstance().updateCurrentUserNick(paramList.get(0).getValue());
							}
							// Returning here skips the rollback below, which runs on null results,
							// rejections and malformed JSON.
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(EditMyInfoActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
					}
				}
				// Not taken: the shared profile goes back to the stored one, so the change is neither saved later
				// nor taken for the current value when it is picked again.
				MainApplication.getInstance().saveMyInfo(new MyInfoShared(EditMyInfoActivity.this).getMyInfo());
				// Fetched again so later comparisons in onActivityResult use the restored profile
				// rather than the rejected edit.
				myInfo = MainApplication.getInstance().getMyInfo();
			}

			@Override
			public void onPrePost() {
				pd.setMessage("正在更新资料...");
				pd.show();
			}
		});
		String url = Constant.URL_HOST + Constant.URL_UPDATE_INFO;
		task.execute(url);
	}

	/**
	 * 上传头像
	 */
	public void uploadAvatar() {
		// Form field name for the image; the file is the one written by the crop step in
		// onActivityResult.
		String key = "avatar";
		File file = new File(getCacheDir(), CROPPED_AVATAR_NAME);
		String filePath = file.getAbsolutePath();
		String url = Constant.URL_HOST + Constant.URL_UPLOAD_AVATAR;
		UploadImageTask task = new UploadImageTask(this, new UploadImageTask.OnUploadListener() {
			@Override
			public void onPreUpload() {
				pd.setMessage("正在上传头像...");
				pd.show();
			}

			@Override
			public void onUploaded(String result) {
				// A failed upload does not roll back: avatarIv keeps showing the cropped image
				// while myInfo keeps the old avatar.
				pd.dismiss();
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode > 0) {
							Toast.makeText(EditMyInfoActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
						} else {
							// The new avatar URL is read from data.url; an empty URL leaves myInfo
							// and the saved profile unchanged.
							String url = jsonObj.getJSONObject("data").getString("url");
							if (!TextUtils.isEmpty(url)) {
								myInfo.setAvatar(url);
								avatarTip.setVisibility(View.GONE);
								// save user info to local
								MainApplication.getInstance().saveMyInfo(myInfo);
								MainApplication.getInstance().loadImage(url, avatarIv);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(EditMyInfoActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
					}
				}

			}

			@Override
			public void onUploading(int progress) {
				// For example, progress 40 shows "正在上传头像...(40%)".
				pd.setMessage("正在上传头像..." + "(" + progress + "%)");
			}
		});
		task.execute(url, filePath, key);
	}

	/**
	 * 修改头像
	 * 
	 * @param view
	 */
	public void changeAvatar(View view) {
		// The picked image comes back to onActivityResult under Crop.REQUEST_PICK.
		Crop.pickImage(this);
	}

	/**
	 * 修改个人信息
	 * 
	 * @param view
	 */
	public void getData(View view) {
		// An unmatched view id leaves reqCode at 0, and the dialog is still started with that
		// code.
		int reqCode = 0;
		Intent intent = new Intent(this, SetUserInfoDialog.class);
		switch (view.getId()) {
		case R.id.ll_nickname:
			reqCode = REQUEST_CODE_NICKNAME;
			intent.putExtra("type", "nickname");
			intent.putExtra("title", "昵称");
			intent.putExtra("nickname", nickname);
			break;
		case R.id.ll_weight:
			reqCode = REQUEST_CODE_WEIGHT;
			intent.putExtra("type", "weight");
			intent.putExtra("title", "体重");
			// Numbers are passed only when set, so the dialog applies its own default for unset
			// values.
			if (weight > 0) {
				intent.putExtra("weight", weight);
			}
			break;
		case R.id.ll_gender:
			reqCode = REQUEST_CODE_GENDER;
			intent.putExtra("type", "gender");
			intent.putExtra("title", "性别");
			if (gender > 0) {
				intent.putExtra("gender", gender);
			}
			break;
		case R.id.ll_height:
			reqCode = REQUEST_CODE_HEIGHT;
			intent.putExtra("type", "height");
			intent.putExtra("title", "身高");
			if (height > 0) {
				intent.putExtra("height", height);
			}
			break;
		case R.id.ll_birth:
			reqCode = REQUEST_CODE_BIRTH;
			intent.putExtra("type", "birth");
			intent.putExtra("title", "生日");
			// Same three-character birth check as in onCreate.
			if (birth != null && birth.length() >= 3 && Integer.parseInt(birth.substring(0, 3)) > 0) {
				intent.putExtra("birth", birth);
			}
			break;
		default:
			break;
		}
		startActivityForResult(intent, reqCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Only RESULT_OK and Crop.RESULT_ERROR are handled; a cancelled editor changes nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == Crop.REQUEST_PICK) {
				Uri source = result.getData();
				Uri outputUri = Uri.fromFile(new File(getCacheDir(), CROPPED_AVATAR_NAME));
				// Crops the picked image to a 200-pixel square written to the shared cache file;
				// the result returns under Crop.REQUEST_CROP.
				new Crop(source).output(outputUri).asSquare(200).start(this);
			} else if (requestCode == Crop.REQUEST_CROP) {
				// Each crop writes to the same URI, so clearing the image first makes setImageURI
				// load the new file.
				avatarIv.setImageDrawable(null);
				avatarUri = Crop.getOutput(result);
				if (avatarUri != null) {
					avatarIv.setImageURI(avatarUri);
					uploadAvatar();
				}
			} else if (requestCode == REQUEST_CODE_NICKNAME) {
				// The trimmed nickname is ignored if empty and sent only when it differs from
				// myInfo.
				String newNick = result.getStringExtra("nickname").trim();
				if (!TextUtils.isEmpty(newNick)) {
					nickname = newNick;
					nicknameTv.setText(nickname);
					if (!TextUtils.equals(nickname, myInfo.getNick())) {
						myInfo.setNick(nickname);
						nickTip.setVisibility(View.GONE);
						List<NameValuePair> paramList = new ArrayList<NameValuePair>();
						paramList.add(new BasicNameValuePair("nickname", nickname));
						updateInfo(paramList);
					}
				}
			} else if (requestCode == REQUEST_CODE_BIRTH) {
				String newBirth = result.getStringExtra("birth").trim();
				if (!TextUtils.isEmpty(newBirth)) {
					birth = newBirth;
					birthTv.setText(birth);
					if (!TextUtils.equals(birth, myInfo.getBirth())) {
						myInfo.setBirth(birth);
						birthTip.setVisibility(View.GONE);
						List<NameValuePair> paramList = new ArrayList<NameValuePair>();
						paramList.add(new BasicNameValuePair("birth", birth));
						updateInfo(paramList);
					}
				}

			} else if (requestCode == REQUEST_CODE_HEIGHT) {
				// A missing extra falls back to 160; a value equal to the stored height is shown
				// but not sent.
				height = result.getIntExtra("height", 160);
				heightTv.setText(height + "cm");
				if (height != myInfo.getHeight()) {
					myInfo.setHeight(height);
					heightTip.setVisibility(View.GONE);
					List<NameValuePair> paramList = new ArrayList<NameValuePair>();
					paramList.add(new BasicNameValuePair("height", height + ""));
					updateInfo(paramList);
				}
			} else if (requestCode == REQUEST_CODE_WEIGHT) {
				// A missing extra falls back to 50.
				weight = result.getIntExtra("weight", 50);
				weightTv.setText(weight + "kg");
				if (weight != myInfo.getWeight()) {
					myInfo.setWeight(weight);
					weightTip.setVisibility(View.GONE);

					List<NameValuePair> paramList = new ArrayList<NameValuePair>();
					paramList.add(new BasicNameValuePair("weight", weight + ""));
					updateInfo(paramList);
				}
			} else if (requestCode == REQUEST_CODE_GENDER) {
				// A missing extra falls back to 1, shown as 男.
				gender = result.getIntExtra("gender", 1);
				genderTv.setText(gender == 1 ? "男" : "女");
				if (gender != myInfo.getGender()) {
					myInfo.setGender(gender);
					genderTip.setVisibility(View.GONE);

					List<NameValuePair> paramList = new ArrayList<NameValuePair>();
					paramList.add(new BasicNameValuePair("gender", gender + ""));
					updateInfo(paramList);
				}

			}else if(requestCode == REQUEST_CODE_PRAISET){
				// The award text is sent as "award" whenever it is non-empty, even if unchanged.
				String pat = result.getStringExtra("edit");
				if (!TextUtils.isEmpty(pat)) {
					praise.setText(pat);
					praisetip.setVisibility(View.GONE);
					myInfo.setPraise(pat);

					List<NameValuePair> paramList = new ArrayList<NameValuePair>();
					paramList.add(new BasicNameValuePair("award", pat));
					updateInfo(paramList);
				}
			}else if(requestCode == REQUEST_CODE_MESSAGE){
				// The introduction is sent as "descript" whenever it is non-empty, even if
				// unchanged.
				String msg = result.getStringExtra("edit");
				if (!TextUtils.isEmpty(msg)) {
					message.setText(msg);
					messagetip.setVisibility(View.GONE);
					myInfo.setMessage(msg);
					List<NameValuePair> paramList = new ArrayList<NameValuePair>();
					paramList.add(new BasicNameValuePair("descript", msg));
					updateInfo(paramList);
				}
			}
		} else if (resultCode == Crop.RESULT_ERROR) {
			// crop error
			Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void back(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// When opened as a new profile, MainActivity is started before this screen closes.
		if (isNew) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// Both rows use the same editor in "edit" mode, and its text comes back in the "edit"
		// extra.
		Intent intent = new Intent(this,DialogUtils.class);
		int reqCode = 0;
		switch (v.getId()) {
		case R.id.ll_praise:
			reqCode = REQUEST_CODE_PRAISET;
			intent.putExtra("type", "edit");
			intent.putExtra("title", "获奖信息");
			intent.putExtra("hint", "请输入您的获奖信息");
			startActivityForResult(intent, reqCode);
			break;
		case R.id.ll_message:
			reqCode = REQUEST_CODE_MESSAGE;
			intent.putExtra("type", "edit");
			intent.putExtra("title", "个人简介");
			intent.putExtra("hint", "请输入您的个人简介");
			startActivityForResult(intent, reqCode);
			
			break;

		default:
			break;
		}
		
	
	} 

}
