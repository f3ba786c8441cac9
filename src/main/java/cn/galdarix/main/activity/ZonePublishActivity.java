/*
 * Publishes a post with text and images in two stages. First, publish sends the text and location
 * fields; on success it takes the returned mid and hands it to uploadPhoto. uploadPhoto then
 * uploads the selected image paths one at a time by calling itself from each upload's callback.
 * The images live in the static Bimp.drr list, which the grid adapter reads for its thumbnails and
 * which finish clears. One progress dialog spans both stages. Each error branch and the final step
 * dismiss it, and only the final step sets RESULT_OK and closes the screen.
 */
package cn.galdarix.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import cn.galdarix.libs.selectimage.Bimp;
import cn.galdarix.main.Constant;
import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.domain.User;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.task.UploadImageTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布图文动态：postMblog.php 得到 mid 后逐张上传 Bimp.drr 中的图片（uploadPhoto.php）
 */
public class ZonePublishActivity extends BaseActivity {
	private EditText contentEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zone_publish);
		contentEt = (EditText) findViewById(R.id.publish_content);
		GridView grid = (GridView) findViewById(R.id.publish_grid);
		// The grid adapter reads Bimp.drr live, so its count and items follow whatever the shared
		// list holds when the grid draws.
		grid.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return Bimp.drr.size();
			}

			@Override
			public Object getItem(int position) {
				return Bimp.drr.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.item_publish_image, parent, false);
				MainApplication.getInstance().loadImage("file://" + Bimp.drr.get(position),
						(ImageView) convertView);
				return convertView;
			}
		});
	}

	public void publish(View view) {
		User myInfo = MainApplication.getInstance().getMyInfo();
		// A missing nickname or avatar blocks posting. Nothing is sent; instead SetUserInfoDialog
		// opens in its complete mode.
		if (TextUtils.isEmpty(myInfo.getNick()) || TextUtils.isEmpty(myInfo.getAvatar())) {
			Intent intent = new Intent(this, SetUserInfoDialog.class);
			intent.putExtra("type", "complete");
			intent.putExtra("title", "完善资料");
			startActivity(intent);
			return;
		}
		String content = contentEt.getText().toString().trim();
		// Text may be empty when at least one image is picked, and images are optional when there
		// is text. Only both empty at once is refused.
		if (TextUtils.isEmpty(content) && Bimp.drr.isEmpty()) {
			Toast.makeText(this, "说点什么吧", Toast.LENGTH_SHORT).show();
			return;
		}
		progress.setMessage("正在发布...");
		progress.show();
		MainApplication app = MainApplication.getInstance();
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("content", content));
		paramList.add(new BasicNameValuePair("cityCode", app.getCityCode()));
		// location is always sent empty, so position travels only in lat and lng.
		paramList.add(new BasicNameValuePair("location", ""));
		paramList.add(new BasicNameValuePair("lat", Double.toString(app.getLat())));
		paramList.add(new BasicNameValuePair("lng", Double.toString(app.getLng())));
		new HttpPostTask(this, paramList, new HttpPostTask.OnPostListener() {

			@Override
			public void onPrePost() {
			}

			@Override
			public void onResult(String result) {
				if (result == null) {
					progress.dismiss();
					Toast.makeText(ZonePublishActivity.this, "发布失败", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject jsonObj = new JSONObject(result);
					if (jsonObj.getInt("code") > 0) {
						progress.dismiss();
						Toast.makeText(ZonePublishActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
						return;
					}
					// A successful post returns data.mid, and image uploads start at index 0
					// against that mid. With no images, uploadPhoto finishes at once.
					uploadPhoto(jsonObj.getJSONObject("data").getInt("mid"), 0);
				} catch (JSONException e) {
					e.printStackTrace();
					progress.dismiss();
					Toast.makeText(ZonePublishActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
				}
			}
		}).execute(Constant.URL_HOST + Constant.URL_ZONE_PUBLISH);
	}

	/**
	 * Recursion chains the uploads so they run one after another. For example, with 3 images,
	 * indexes 0, 1 and 2 upload showing (1/3), (2/3) and (3/3). Index 3 then reaches size 3 and
	 * the screen finishes.
	 */
	private void uploadPhoto(final int mid, final int index) {
		if (index >= Bimp.drr.size()) {
			progress.dismiss();
			Toast.makeText(this, "发布成功", Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
			return;
		}
		new UploadImageTask(this, new UploadImageTask.OnUploadListener() {

			@Override
			public void onPreUpload() {
				progress.setMessage("正在上传图片(" + (index + 1) + "/" + Bimp.drr.size() + ")...");
			}

			@Override
			public void onUploading(int percent) {
			}

			@Override
			public void onUploaded(String result) {
				// The next upload starts whatever the result string contains, because the result
				// is not inspected.
				uploadPhoto(mid, index + 1);
			}
		}).execute(Constant.URL_HOST + Constant.URL_ZONE_UPLOAD_PHOTO + "?mid=" + mid,
				Bimp.drr.get(index), "photo");
	}

	@Override
	public void finish() {
		// Clears the shared selection on every call to finish, including the success path, so the
		// next publish screen starts with no images.
		Bimp.clear();
		super.finish();
	}
}
