/*
 * Sends the user's feedback text to the server together with the user's id, showing a progress
 * dialog while the request runs. post checks that the trimmed text is not empty and stores it in
 * content before feedback builds the request. A code of 0 or below thanks the user and closes the
 * screen; a positive code shows the server's errorMsg.
 */
package cn.galdarix.main.activity;


import cn.galdarix.main.Constant;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.domain.User;
import cn.galdarix.main.task.HttpPostTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 * 
 */
public class FeedbackActivity extends BaseActivity {

	private String content;
	private User myInfo;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		myInfo = MainApplication.getInstance().getMyInfo();
		pd = new ProgressDialog(this);
		// Stops a tap outside from dismissing the dialog while the request runs.
		pd.setCanceledOnTouchOutside(false);
	}

	public void post(View view) {
		EditText contentEt = (EditText) findViewById(R.id.content);
		content = contentEt.getText().toString().trim();
		// Whitespace-only input is trimmed to empty, so it is rejected here and focus returns to
		// the field.
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(this, "请填写您的宝贵意见", Toast.LENGTH_SHORT).show();
			contentEt.requestFocus();
		} else {
			feedback();
		}
	}

	private void feedback() {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("uid", myInfo.getUid()));
		paramList.add(new BasicNameValuePair("content", content));
		HttpPostTask task = new HttpPostTask(this, paramList, new HttpPostTask.OnPostListener() {
			@Override
			public void onPrePost() {
				pd.setMessage("正在提交...");
				pd.show();
			}
			
			@Override
			public void onResult(String result) {
				pd.dismiss();
				// A null result only dismisses the dialog; the screen stays open with the text
				// kept.
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode > 0) {
							Toast.makeText(FeedbackActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(FeedbackActivity.this, "感谢您的宝贵意见！", Toast.LENGTH_SHORT).show();
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(FeedbackActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		String encodedContent;
		try {
			// The text is sent twice: in the POST body and URL-encoded in the query string; if
			// encoding fails, the query value is empty.
			encodedContent = URLEncoder.encode(content, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodedContent = "";
		}
		String url = Constant.URL_HOST + Constant.ADD_FEEDBACK + "?content=" + encodedContent;
		task.execute(url);
	}
}
