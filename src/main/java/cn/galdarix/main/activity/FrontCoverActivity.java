/*
 * Shows the user's cover image and replaces it in three steps. pickImage returns REQUEST_PICK,
 * which starts a 16:9 crop into a fixed cache file; REQUEST_CROP then shows the result and uploads
 * that same file. The server replies with JSON: code > 0 means failure, reported with errorMsg;
 * otherwise data.url becomes the new cover. The new cover is stored with saveMyInfo and reloaded
 * into the view.
 */
package cn.galdarix.main.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.galdarix.libs.crop.Crop;
import cn.galdarix.main.Constant;
import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.domain.User;
import cn.galdarix.main.task.UploadImageTask;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的封面：显示并更换（选图 → 16:9 裁剪 → 上传 uploadFrontCover.php）
 */
public class FrontCoverActivity extends BaseActivity {
	/**
	 * One fixed name: each crop overwrites the previous file, and uploadFrontCover reads this same
	 * path, so the crop output and the upload must stay in agreement.
	 */
	private static final String CROPPED_FRONT_COVER_NAME = "cropped_frontcover.jpg";
	private ImageView coverView;
	private User myInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_front_cover);
		coverView = (ImageView) findViewById(R.id.fc_cover);
		myInfo = MainApplication.getInstance().getMyInfo();
		MainApplication.getInstance().loadImage(myInfo.getFrontCover(), coverView);
	}

	public void changeFrontCover(View view) {
		Crop.pickImage(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			if (requestCode == Crop.REQUEST_PICK) {
				Uri outputUri = Uri.fromFile(new File(getCacheDir(), CROPPED_FRONT_COVER_NAME));
				// withAspect(16, 9, 640) asks for 640 x 360 pixels.
				new Crop(result.getData()).output(outputUri).withAspect(16, 9, 640).start(this);
			} else if (requestCode == Crop.REQUEST_CROP) {
				// Clearing first matters because ImageView.setImageURI skips reloading when given
				// the URI it already holds, and the file name never changes.
				coverView.setImageDrawable(null);
				Uri uri = Crop.getOutput(result);
				if (uri != null) {
					coverView.setImageURI(uri);
					uploadFrontCover();
				}
			}
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private void uploadFrontCover() {
		String filePath = new File(getCacheDir(), CROPPED_FRONT_COVER_NAME).getAbsolutePath();
		new UploadImageTask(this, new UploadImageTask.OnUploadListener() {

			@Override
			public void onPreUpload() {
				progress.setMessage("正在上传封面...");
				progress.show();
			}

			@Override
			public void onUploading(int percent) {
				progress.setMessage("正在上传封面...(" + percent + "%)");
			}

			@Override
			public void onUploaded(String result) {
				progress.dismiss();
				// A null result is only closed out, with no message shown.
				if (result == null)
					return;
				try {
					JSONObject jsonObj = new JSONObject(result);
					// A code of 0 or below means success and goes on to read data.url.
					if (jsonObj.getInt("code") > 0) {
						Toast.makeText(FrontCoverActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
						return;
					}
					String url = jsonObj.getJSONObject("data").getString("url");
					// An empty url leaves the stored cover unchanged.
					if (!TextUtils.isEmpty(url)) {
						myInfo.setFrontCover(url);
						MainApplication.getInstance().saveMyInfo(myInfo);
						MainApplication.getInstance().loadImage(url, coverView);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(FrontCoverActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
				}
			}
		}).execute(Constant.URL_HOST + Constant.URL_UPLOAD_FRONT_COVER, filePath, "frontCover");
	}
}
