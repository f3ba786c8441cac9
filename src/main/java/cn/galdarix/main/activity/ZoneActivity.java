/*
 * Shows the signed-in user's feed of posts in a pull-to-refresh list, under a header with their
 * front cover, avatar, nickname and city. On creation the list is filled from a per-user
 * SharedPreferences cache of JSON; each onResume then asks the server for the newest page, and
 * scrolling to the end asks for older ones. getData sends the request, parseData turns each JSON
 * object into an Info row, and cacheData merges the same page into the stored JSON, with maxid,
 * minid and isClearCache shared among them. Publishing opens a popup to record video, take a photo
 * or pick images, and the front cover is changed through a confirm dialog, then a pick, a 16:9
 * crop and an upload.
 */
package cn.galdarix.main.activity;


import cn.galdarix.main.Constant;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import cn.galdarix.libs.crop.Crop;
import cn.galdarix.libs.selectimage.Bimp;
import cn.galdarix.libs.selectimage.FileUtils;
import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.adapter.PhotoGridViewAdapter;
import cn.galdarix.main.domain.Info;
import cn.galdarix.main.domain.User;
import cn.galdarix.main.task.HttpGetTask;
import cn.galdarix.main.task.HttpGetTask.OnGetListener;
import cn.galdarix.main.task.UploadImageTask;
import cn.galdarix.main.task.UploadImageTask.OnUploadListener;
import cn.galdarix.main.utils.CommonUtils;
import cn.galdarix.main.utils.Logger;
import cn.galdarix.main.videorecord.MediaRecorderActivity;
import cn.galdarix.main.videorecord.SurfaceVideoView;
import cn.galdarix.main.videorecord.VideoPreviewActivity;
import cn.galdarix.main.widget.ExpandGridView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.yixia.camera.util.DeviceUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneActivity extends BaseActivity implements ZoneCommentActiviry.CountUpListener {

	private static final String CACHE_DB = "ZONE_CACHE";
	private static final String CACHE_KEY = "ZONE_DATA";
	private static final String CROPPED_FRONT_COVER_NAME = "cropped_frontcover.jpg";
	/**
	 * Request code for the camera capture started by photo().
	 */
	private static final int TAKE_PICTURE = 0;
	private static final int REQUEST_CODE_CHANGE_FRONTCOVER = 13;
	/**
	 * GETMORE and REFRESH serve both as local modes and as the type value sent to the server.
	 */
	private static final int GETMORE = 1;
	private static final int REFRESH = 2;

	private View footerView;
	private ImageView fcoverView, avatarView;
	private TextView nickView;
	private Button locBtn;

	private ListView mListView;
	private PullToRefreshListView mPullRefreshListView;
	private DataAdapter adapter;
	private List<Info> dataList;
	/**
	 * isLoading lets only one request run at a time, isMore turns false after an empty load-more
	 * page, and isClearCache marks that the shown rows still come from the cache.
	 */
	private boolean isLoading = false, isMore = true, isClearCache = false;
	/**
	 * maxid and minid are the highest and lowest post ids parsed so far; they become the lastid of
	 * refresh and load-more requests.
	 */
	private int screenWidth, maxid, minid;
	private SharedPreferences preferences;
	private User myInfo;
	/**
	 * File path of the last camera capture, set in photo() and read back in onActivityResult.
	 */
	private String path = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_zone);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;

		footerView = View.inflate(this, R.layout.refresh_listview_footer, null);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.getLoadingLayoutProxy().setLoadingDrawable(
				getResources().getDrawable(R.drawable.loading));
		mPullRefreshListView.getLoadingLayoutProxy().setTextTypeface(
				Typeface.DEFAULT);
		mPullRefreshListView.getLoadingLayoutProxy().setTextColor(
				Color.DKGRAY);
		// A pull-down stamps the current date and time on the loading header, then asks for newer
		// posts.
		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						getData(REFRESH);
					}
				});
		mPullRefreshListView
				.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// Load-more runs only with a network connection; pull-to-refresh has no
						// such check.
						if (CommonUtils.isNetWorkConnected(ZoneActivity.this))
							getData(GETMORE);
					}
				});

		mListView = mPullRefreshListView.getRefreshableView();

		View header = View.inflate(this, R.layout.row_zone_header, null);
		fcoverView = (ImageView) header.findViewById(R.id.front_cover);
		avatarView = (ImageView) header.findViewById(R.id.avatar);
		nickView = (TextView) header.findViewById(R.id.nickname);
		locBtn = (Button) header.findViewById(R.id.location);

		LayoutParams params = fcoverView.getLayoutParams();
		params.width = screenWidth;
		// 0.5625 is 9/16, so the cover matches the 16:9 crop; a 1080-pixel-wide screen gives 1080
		// * 0.5625 = 607.5, cast to 607.
		params.height = (int) (screenWidth * 0.5625);
		fcoverView.setLayoutParams(params);

		myInfo = MainApplication.getInstance().getMyInfo();

		if (myInfo.getFrontCover() != null)
			MainApplication.getInstance().loadImage(myInfo.getFrontCover(), fcoverView);

		if (myInfo.getAvatar() != null)
			MainApplication.getInstance().loadImage(myInfo.getAvatar(), avatarView);

		nickView.setText(myInfo.getNick());
		locBtn.setText(MainApplication.getInstance().getCityAddr());

		// The header is added before setAdapter, because ListView on older platform versions
		// throws if a header is added after an adapter is set.
		mListView.addHeaderView(header);

		dataList = new ArrayList<Info>();
		adapter = new DataAdapter(this, R.layout.row_zone, dataList);
		mListView.setAdapter(adapter);

		// Runs after the adapter is set, since parseData calls adapter.notifyDataSetChanged.
		initWithCache();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers this activity so the comment screen can raise the nice and comment counts of a
		// row by its position.
		ZoneCommentActiviry.setCountListener(this);
		// Runs on each return to the screen, and on first start right after the cache seed in
		// onCreate.
		getData(REFRESH);
	}

	public void goToPhotos(View view) {
		Intent intent = new Intent(this, MyZoneActivity.class);
		startActivity(intent);
	}

	public void publish(View view) {
		// A user without a nickname or an avatar is sent to complete the profile before
		// publishing.
		if(TextUtils.isEmpty(myInfo.getNick())
				|| TextUtils.isEmpty(myInfo.getAvatar())){
			Intent intent = new Intent(this, SetUserInfoDialog.class);
			intent.putExtra("type", "complete");
			intent.putExtra("title", "完善资料");
			startActivity(intent);
		}else{
			
			// The popup shows itself in its own constructor, so the new object needs no reference.
			new PopupWindows(this, mListView);
		}

	}

	public void photo() {

		Intent openCameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		openCameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		StringBuffer sDir = new StringBuffer();
		// Storage is picked by mount state: external storage when mounted, otherwise the system
		// root path.
		if (hasSDcard()) {
			sDir.append(Environment.getExternalStorageDirectory()
					+ "/jkuniontmp/");
		} else {
			String dataPath = Environment.getRootDirectory().getPath();
			sDir.append(dataPath + "/jkuniontmp/");
		}

		File fileDir = new File(sDir.toString());
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		// The file is named by the current time in milliseconds, so each capture gets a new
		// "<millis>.jpg".
		File file = new File(fileDir, String.valueOf(System
				.currentTimeMillis())
				+ ".jpg");
		// Kept in a field because the camera writes to this file and returns no path.
		path = file.getPath();
		Uri imageUri = Uri.fromFile(file);
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

		startActivityForResult(openCameraIntent, TAKE_PICTURE);
	}

	public static boolean hasSDcard() {
		return Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * The tapped view replaces fcoverView, so the uploaded cover is later loaded into the view
	 * that was tapped.
	 */
	public void changeFrontCover(View view) {

		fcoverView = (ImageView) view;
		
		Intent intent = new Intent(this, AlertDialog.class);
		intent.putExtra("title", "更换相册封面");
		intent.putExtra("msg", "更换一张有格调的封面容易获得更多的关注");
		intent.putExtra("okText", "马上更换");
		intent.putExtra("cancel", true);
		// A RESULT_OK from this dialog leads to Crop.pickImage in onActivityResult.
		startActivityForResult(intent, REQUEST_CODE_CHANGE_FRONTCOVER);
	}

	/**
	 * Sends the cropped cover from the cache directory under the form key "frontCover", with a
	 * progress dialog showing the percentage.
	 */
	public void uploadFrontCover() {

		String key = "frontCover";
		File file = new File(getCacheDir(), CROPPED_FRONT_COVER_NAME);
		String filePath = file.getAbsolutePath();
		final ProgressDialog pd = new ProgressDialog(this);

		String url = Constant.URL_HOST + Constant.URL_UPLOAD_FRONT_COVER;

		UploadImageTask task = new UploadImageTask(
				this, new OnUploadListener() {

					@Override
					public void onPreUpload() {
						pd.setMessage("正在上传封面...");
						pd.show();
					}

					@Override
					public void onUploading(int progress) {
						pd.setMessage("正在上传封面...(" + progress + "%)");
					}

					@Override
					public void onUploaded(String result) {
						pd.dismiss();

						if (result != null) {
							try {
								JSONObject jsonObj = new JSONObject(result);
								int resultCode = jsonObj.getInt("code");
								// A code above 0 means the server refused; errorMsg is shown and
								// nothing is saved.
								if (resultCode > 0) {					
									Toast.makeText(ZoneActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
									return;
								} else {

									String url = jsonObj.getJSONObject("data")
											.getString("url");
									// An empty url leaves the old cover in myInfo but keeps the
									// cropped image already shown.
									if (!TextUtils.isEmpty(url)) {
										myInfo.setFrontCover(url);
										// Saving myInfo keeps the new cover for later screens,
										// which read it through getMyInfo.
										MainApplication.getInstance().saveMyInfo(myInfo);
										MainApplication.getInstance().loadImage(url, fcoverView);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(ZoneActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
								return;
							}
						}
					}
				});

		task.execute(url, filePath, key);
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent result) {
		// Only a taken picture, within the 9-photo limit, is decoded, queued and published.
		if (requestCode == TAKE_PICTURE && resultCode == Activity.RESULT_OK && Bimp.drr.size() < 9) {
			try {

				// Reads the captured file at path as a downsized bitmap.
				Bitmap bm = Bimp.revitionImageSize(path);
				Log.e("path", 1223 + path);
				Log.e("bm", "" + bm);

				Bimp.bmp.add(bm);
				// Takes the file's base name, so "/dir/123.jpg" gives "123", under which FileUtils
				// saves the bitmap.
				String newStr = path.substring(path.lastIndexOf("/") + 1,
						path.lastIndexOf("."));
				FileUtils.saveBitmap(bm, "" + newStr);

				Bimp.max += 1;

				if ((Bimp.drr.size() < 9) && (resultCode == Activity.RESULT_OK)) {

					// The path joins the shared Bimp queue that ZonePublishActivity then shows.
					Bimp.drr.add(path);
					Intent intent;

					intent = new Intent(ZoneActivity.this,
							ZonePublishActivity.class);
					Log.e("111", "111222");
					startActivity(intent);
				}

			} catch (IOException e) {
				Log.e("bm", "1223");
				e.printStackTrace();
			}

		} else if (resultCode == Activity.RESULT_OK) {

			// The cover flow runs in three steps: the dialog's OK opens the picker, the pick opens
			// the cropper, and the crop starts the upload.
			if (requestCode == Crop.REQUEST_PICK) {

				Uri source = result.getData();
				Uri outputUri = Uri.fromFile(new File(getCacheDir(),
						CROPPED_FRONT_COVER_NAME));
				// Crops to 16:9 into the fixed cache file, with 640 passed as the size limit,
				// overwriting any earlier crop.
				new Crop(source).output(outputUri).withAspect(16, 9, 640)
						.start(this);
			} else if (requestCode == Crop.REQUEST_CROP) {
				// Clears the drawable first so setImageURI reloads, because the output URI stays
				// the same between crops.
				fcoverView.setImageDrawable(null);
				Uri uri = Crop.getOutput(result);

				if (uri != null) {
					fcoverView.setImageURI(uri);
					uploadFrontCover();
				}
			} else if (requestCode == REQUEST_CODE_CHANGE_FRONTCOVER) {
				Crop.pickImage(this);
			}

		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(this, Crop.getError(result).getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	public void getData(final int type) {
		// Any call while a request runs is dropped, and load-more stops after the server has
		// returned an empty page.
		if (isLoading || (type == GETMORE && !isMore))
			return;

		isLoading = true;

		HttpGetTask task = new HttpGetTask(this, new OnGetListener() {

			@Override
			public void onPreGet() {
				if (type == GETMORE)
					mListView.addFooterView(footerView);
			}

			@Override
			public void onResult(String result) {

				// Refresh ends the pull-to-refresh spinner and load-more removes the footer, so
				// both go away whatever the outcome.
				if (type == REFRESH)
					mPullRefreshListView.onRefreshComplete();
				else
					mListView.removeFooterView(footerView);

				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode > 0) {
							
							Toast.makeText(ZoneActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
							isLoading = false;
							return;
						}else{
							
							JSONArray jsonArr = jsonObj.getJSONArray("data");
							
							// An empty load-more page ends paging until the activity is created
							// again; an empty refresh page goes on below.
							if (jsonArr.length() == 0 && type == GETMORE) {
								isMore = false;
								isLoading = false;
								return;
							}
							
							// The first live page replaces the cached rows; an empty refresh page
							// still clears them here, and cacheData, which returns early on an
							// empty array, leaves isClearCache set.
							if (isClearCache)
								dataList.clear();
							parseData(jsonArr, type);
							// parseData runs first because cacheData may append cached items to
							// this same array.
							cacheData(jsonArr, type);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(ZoneActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
						isLoading = false;
						return;
					}
				}

				// A null result, as well as a parsed page, ends here and frees the next request.
				isLoading = false;
			}
		});

		// Refresh passes the newest id and load-more the oldest, so with maxid 120 a refresh sends
		// "type=2&lastid=120", and with minid 71 load-more sends "type=1&lastid=71"; after the
		// cache seed both are 0.
		String url = Constant.URL_HOST + Constant.URL_ZONE_LIST + "?limit=50&type=" + type
				+ "&lastid=" + (type == GETMORE ? minid : maxid);
		Logger.e("url-->>>:", url);
		task.execute(url);
	}

	private void initWithCache() {
		preferences = getSharedPreferences(CACHE_DB, MODE_PRIVATE);

		// Cached posts are appended in stored order. maxid and minid are then reset so the first
		// refresh fetches the newest posts and load-more continues below that live page.
		parseData(getCache(), GETMORE);
		maxid = minid = 0;
		isClearCache = true;
	}

	private void cacheData(JSONArray jsonArr, int type) {

		if (jsonArr == null || jsonArr.length() == 0)
			return;

		// The null checks let this and getCache run before initWithCache has opened the
		// preferences.
		if (preferences == null)
			preferences = getSharedPreferences(CACHE_DB, MODE_PRIVATE);

		Editor editor = preferences.edit();

		// The first live page replaces this user's stored posts.
		if (isClearCache) {
			editor.remove(getCacheKey());
			// Committed at once so the getCache call below reads the emptied key and starts a new
			// array.
			editor.commit();
			isClearCache = false;
		}
		JSONArray cacheArr = getCache();
		if (cacheArr == null)
			cacheArr = new JSONArray();
		// A refresh page goes before the cached posts, a load-more page after them.
		if (type == REFRESH) {
			// Swapping makes the page the base array and the stored posts the ones appended;
			// stored [c1,c2] with refresh page [n1,n2] gives [n1,n2,c1,c2], while load-more page
			// [o1] gives [c1,c2,o1].
			JSONArray older = cacheArr;
			cacheArr = jsonArr;
			jsonArr = older;
		}

		for (int i = 0; i < jsonArr.length(); i++) {
			try {
				// An element that can't be read is skipped and the rest are still stored.
				cacheArr.put(jsonArr.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		editor.putString(getCacheKey(), cacheArr.toString());
		editor.commit();
	}

	/**
	 * Returns the stored array, or null when the key is absent or its text is not valid JSON,
	 * never an empty array.
	 */
	private JSONArray getCache() {
		if (preferences == null)
			preferences = getSharedPreferences(CACHE_DB, MODE_PRIVATE);

		String str = preferences.getString(getCacheKey(), null);
		JSONArray cacheArr = new JSONArray();

		if (str != null) {

			try {
				cacheArr = new JSONArray(str);
				return cacheArr;

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String getCacheKey() {
		// The user id makes the key per user, so uid "42" uses "ZONE_DATA42".
		return CACHE_KEY + myInfo.getUid();
	}

	private void parseData(JSONArray jsonArr, int type) {
		// A null array, as from getCache with nothing stored, leaves the list and ids unchanged.
		if (jsonArr != null) {
			for (int i = 0; i < jsonArr.length(); i++) {
				try {
					Info info = new Info();

					info.isNice = false;
					info.id = jsonArr.getJSONObject(i).getInt("id");
					// JSONObject.getString returns the text "null" for a JSON null, so such a
					// gender keeps the Info default.
					if(jsonArr.getJSONObject(i).getString("gender") != null && !"null".equals(jsonArr.getJSONObject(i).getString("gender"))){
						info.gender = jsonArr.getJSONObject(i).getInt("gender");
					}					
					info.uid = jsonArr.getJSONObject(i).getString("uid");
					info.time = jsonArr.getJSONObject(i).getString("ctime");
					info.content = jsonArr.getJSONObject(i).getString("content");
					info.avatar = jsonArr.getJSONObject(i).getString("avatar");
					info.nick = jsonArr.getJSONObject(i).getString("nickname");
					info.video = jsonArr.getJSONObject(i).getString("video");
					info.location = jsonArr.getJSONObject(i).getString("location");
					info.niceCount = jsonArr.getJSONObject(i).getInt("niceCount");
					info.commentCount = jsonArr.getJSONObject(i).getInt(
							"commentCount");

					String pics = jsonArr.getJSONObject(i).getString("pics");
					info.photos = new ArrayList<String>();
					// Pictures arrive as one comma-separated string, so "a.jpg,b.jpg" gives two
					// photos and "" none.
					if (!TextUtils.isEmpty(pics)) {
						String[] pics_arr = pics.split(",");
						for (int k = 0; k < pics_arr.length; k++) {
							info.photos.add(pics_arr[k]);
						}
					}

					// Load-more appends, while refresh inserts at index i so the page keeps its
					// order on top: page [p9,p8] before [p5] gives [p9,p8,p5].
					if (type == GETMORE)
						dataList.add(info);
					else
						dataList.add(i, info);

					// The highest id is also published through MainApplication.maxZoneContentId.
					maxid = Math.max(maxid, info.id);
					MainApplication.maxZoneContentId = maxid;

					// 0 counts as unset, so ids 120 then 118 give minid 120 and then 118.
					minid = minid != 0 ? Math.min(minid, info.id) : info.id;
				} catch (Exception e) {

					e.printStackTrace();
				}
			}

			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Binds each Info to a row_zone view; its positions index dataList directly, since the list
	 * header is not counted here.
	 */
	private class DataAdapter extends ArrayAdapter<Info> {

		private int res;
		private LayoutInflater mInflater;

		public DataAdapter(Context context, int resource, List<Info> objects) {

			super(context, resource, objects);
			res = resource;
			mInflater = LayoutInflater.from(context);

		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {

			final ViewHolder holder;
			// A new row finds its child views once and keeps them in a tag; a recycled row reuses
			// them.
			if (v == null) {

				v = mInflater.inflate(res, null);
				holder = new ViewHolder();
				holder.avatar = (ImageView) v.findViewById(R.id.avatar);
				holder.location = (Button) v.findViewById(R.id.location);
				holder.nick = (TextView) v.findViewById(R.id.nickname);
				holder.content = (TextView) v.findViewById(R.id.content);
				holder.time = (TextView) v.findViewById(R.id.time);
				holder.nice = (Button) v.findViewById(R.id.nice);
				holder.niceCount = (Button) v.findViewById(R.id.nice_num);
				holder.imageGrid = (ExpandGridView) v
						.findViewById(R.id.image_grid);
				holder.videoview = (SurfaceVideoView) v
						.findViewById(R.id.videoview);

				holder.tv_comment_count = (TextView) v
						.findViewById(R.id.tv_comment_count);

				holder.tv_report_comment = (TextView) v
						.findViewById(R.id.tv_report_comment);

				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			if (getItem(position).avatar != null){
				MainApplication.getInstance().loadImage(getItem(position).avatar,
					holder.avatar);
			}
			
			// A location of "0" is treated like an empty one and hides the button.
			if(!TextUtils.isEmpty(getItem(position).location) && !"0".equals(getItem(position).location)){
				holder.location.setVisibility(View.VISIBLE);
				holder.location.setText(getItem(position).location);
			}else{
				holder.location.setVisibility(View.GONE);
			}
			
			// Listeners are set again on each bind because recycled rows move between positions.
			holder.avatar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(ZoneActivity.this,
							MyZoneActivity.class);
					intent.putExtra("uid", getItem(position).uid);
					startActivity(intent);

				}
			});

			PhotoGridViewAdapter gridAdapter = new PhotoGridViewAdapter(
					ZoneActivity.this, R.layout.item_zone_grid, getItem(position).photos);
			holder.imageGrid.setAdapter(gridAdapter);
			// A single photo uses one column and any other count three.
			if(getItem(position).photos.size() == 1) {
				holder.imageGrid.setNumColumns(1);
			} else {
				holder.imageGrid.setNumColumns(3);
			}

			holder.nice.setSelected(getItem(position).isNice);

			holder.niceCount.setText(getItem(position).niceCount + "");
			holder.niceCount.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(ZoneActivity.this,
							ZoneCommentActiviry.class);
					// The position lets the comment screen call upAssistCount and upCommentCount
					// for this same row.
					intent.putExtra("Info", getItem(position));
					intent.putExtra("position", position);
					startActivity(intent);
				}
			});

			holder.nice.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ZoneActivity.this, ZoneCommentActiviry.class);
					intent.putExtra("Info", getItem(position));
					intent.putExtra("position", position);
					startActivity(intent);
				}
			});
			
			// A post with a video shows the video view in place of the image grid; recycled rows
			// switch both views each time.
			if (!getItem(position).video.isEmpty()) {
				holder.videoview.setVisibility(View.VISIBLE);
				holder.imageGrid.setVisibility(View.GONE);

				holder.videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								// Playback starts on its own once prepared, at the system volume.
								holder.videoview.setVolume(SurfaceVideoView.getSystemVolumn(ZoneActivity.this));
								holder.videoview.start();
							}
						});
				// 点击再次预览
				holder.videoview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ZoneActivity.this, VideoPreviewActivity.class);
						intent.putExtra("path", getItem(position).video);
						intent.putExtra("flag", true);
						startActivity(intent);
					}
				});
				holder.videoview.setOnInfoListener(new MediaPlayer.OnInfoListener() {
							@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
							@Override
							public boolean onInfo(MediaPlayer mp, int what,
									int extra) {
								// Playback pauses while buffering and resumes when buffering ends,
								// unless the activity is finishing.
								switch (what) {
								case MediaPlayer.MEDIA_INFO_BUFFERING_START:
									if (!isFinishing()) {
										holder.videoview.pause();
									}
									break;
								case MediaPlayer.MEDIA_INFO_BUFFERING_END:
									if (!isFinishing()) {
										holder.videoview.start();
									}
									break;
								case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
									// setBackground exists only from Jelly Bean on, so older
									// devices use the deprecated setBackgroundDrawable to drop the
									// placeholder once frames render.
									if (DeviceUtils.hasJellyBean()) {
										holder.videoview.setBackground(null);
									} else {
										holder.videoview
												.setBackgroundDrawable(null);
									}
									break;
								}
								return false;
							}
						});
				holder.videoview.setOnCompletionListener(new OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								// 重播
								if (!isFinishing())
									holder.videoview.reOpen();
							}
						});
				// A local copy found by videoIsReady is played in place of the remote video path.
				if(CommonUtils.videoIsReady(getItem(position).video, null) != null) {
					holder.videoview.setVideoPath(CommonUtils.videoIsReady(getItem(position).video, null), true);
				} else {
					holder.videoview.setVideoPath(getItem(position).video, true);
				}
			} else {
				holder.videoview.setVisibility(View.GONE);
				holder.imageGrid.setVisibility(View.VISIBLE);
			}
			
			holder.tv_comment_count
					.setText(getItem(position).commentCount + "");
			holder.tv_report_comment.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ZoneActivity.this, ZoneCommentActiviry.class);
							intent.putExtra("Info", getItem(position));
							intent.putExtra("position", position);
							startActivity(intent);
						}
					});
			
			holder.nick.setText(getItem(position).nick);
			// Takes characters 5 to 15, so a "YYYY-MM-DD hh:mm:ss" time shows as "MM-DD hh:mm"; a
			// time shorter than 16 characters throws here.
			holder.time.setText(getItem(position).time.substring(5, 16));
			holder.content.setText(getItem(position).content);

			return v;
		}
	}
	/**
	 * The adapter is not notified here, so the new count shows when the row is next bound.
	 */
	@Override
	public void upAssistCount(int position) {
		dataList.get(position).niceCount = dataList.get(position).niceCount + 1;
	}

	@Override
	public void upCommentCount(int position, boolean isAdd) {
		if (isAdd) {
			dataList.get(position).commentCount = dataList.get(position).commentCount + 1;
		} else {
			dataList.get(position).commentCount = dataList.get(position).commentCount - 1;
		}
	}
	/**
	 * Caches the child views of one inflated row.
	 */
	private class ViewHolder {
		public ImageView avatar;
		public Button location;
		public TextView nick;
		public TextView content;
		public TextView time;
		public Button nice;
		public Button niceCount;
		public ExpandGridView imageGrid;
		public VideoView video;
		public TextView tv_comment_count;
		public SurfaceVideoView videoview;
		public TextView tv_report_comment;
	}

	@SuppressWarnings("deprecation")
	public class PopupWindows extends PopupWindow {

		@SuppressWarnings("deprecation")
		public PopupWindows(Context mContext, View parent) {

			View view = View
					.inflate(mContext, R.layout.item_popupwindows, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view
					.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.push_bottom_in_2));

			setWidth(LayoutParams.FILL_PARENT);
			setHeight(LayoutParams.WRAP_CONTENT);
			Log.e("height", ""+LayoutParams.WRAP_CONTENT);
			// A background drawable together with outside-touchable lets a tap outside close the
			// popup.
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();

			Button bt0 = (Button) view
					.findViewById(R.id.item_popupwindows_video);
			Button bt1 = (Button) view
					.findViewById(R.id.item_popupwindows_camera);
			Button bt2 = (Button) view
					.findViewById(R.id.item_popupwindows_Photo);
			Button bt3 = (Button) view
					.findViewById(R.id.item_popupwindows_cancel);
			// Each choice starts its screen and then closes the popup; the camera choice runs
			// photo(), whose result comes back to onActivityResult.
			bt0.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(ZoneActivity.this, MediaRecorderActivity.class));
					dismiss();
				}
			});
			bt1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					photo();
					dismiss();
				}
			});
			bt2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent;
					intent = new Intent(ZoneActivity.this,
							SelectImageActivity.class);
					startActivity(intent);
					dismiss();
				}
			});
			bt3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

		}

	}
}
