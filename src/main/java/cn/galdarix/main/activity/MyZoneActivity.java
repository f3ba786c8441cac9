/*
 * Shows one user's timeline of posts in a list under a header holding a cover image, avatar,
 * nickname and signature, either for the signed-in user or for the uid passed in the launching
 * Intent. getData fetches posts in pages, parseData turns them into Info rows and DataAdapter
 * draws them, while maxid and minid track the newest and oldest loaded ids so refreshes ask for
 * newer posts and scrolling to the end asks for older ones. On the signed-in user's own zone the
 * list is first filled from a SharedPreferences JSON cache, and each live page is merged back into
 * it. The owner can also delete posts and replace the cover through a confirm screen, an image
 * pick, a 16:9 crop and an upload. Count changes made in the comment screen come back through the
 * CountUpListener callbacks, indexed by list position.
 */
package cn.galdarix.main.activity;


import cn.galdarix.main.Constant;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import cn.galdarix.libs.crop.Crop;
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
import cn.galdarix.main.utils.ToastUtils;
import cn.galdarix.main.videorecord.SurfaceVideoView;
import cn.galdarix.main.videorecord.VideoPreviewActivity;
import cn.galdarix.main.widget.ExpandGridView;

import com.yixia.camera.util.DeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyZoneActivity extends BaseActivity implements
		ZoneCommentActiviry.CountUpListener {

	/**
	 * Preference file and key prefix for the cached posts; getCacheKey appends the signed-in
	 * user's uid to the prefix.
	 */
	private static final String CACHE_DB = "MYZONE_CACHE";
	private static final String CACHE_KEY = "MYZONE_DATA";
	private static final String CROPPED_FRONT_COVER_NAME = "cropped_frontcover.jpg";
	private static final int REQUEST_CODE_CHANGE_FRONTCOVER = 13;
	/**
	 * Index 0 is empty so a parsed month number from 1 to 12 indexes its name directly, e.g. a
	 * month part "03" selects entry 3.
	 */
	private static final String[] MONTH_STR_ARR = { "", "一月", "二月", "三月", "四月",
			"五月", "六月", "七月", "八月", "九月", "十月", "十一月", "十二月" };
	/**
	 * Load modes, also sent to the server as the type parameter: GETMORE asks for posts older than
	 * minid, REFRESH for posts newer than maxid.
	 */
	private static final int GETMORE = 0x01, REFRESH = 0x02;

	private ListView mListView;
	private View footerView;
	private List<Info> dataList;
	private DataAdapter adapter;
	private ImageView pubView;
	private SharedPreferences preferences;

	private ImageView fcoverView, avatarView;
	private TextView nickView;
	private TextView signatureView;
	private Button locBtn;

	private int screenWidth;
	/**
	 * Highest and lowest post ids in dataList; 0 means nothing loaded yet, which parseData and the
	 * request URL rely on.
	 */
	private int maxid, minid;
	/**
	 * isLoading blocks overlapping requests, isMore turns false once a load-more page comes back
	 * empty, and isClearCache marks that the next live page replaces the rows shown from the
	 * cache.
	 */
	private boolean isLoading = false, isMore = true, isClearCache = false;

	private User myInfo;
	private String uid;
	private boolean isme;
	/**
	 * Avatar URL of the shown user, attached to each Info handed to the comment screen.
	 */
	private String avatars;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_myzone);

		myInfo = MainApplication.getInstance().getMyInfo();
		// Without a uid extra the zone is the signed-in user's own, which enables caching,
		// deletion and cover changes.
		uid = getIntent().getStringExtra("uid");
		if (uid == null) {
			uid = myInfo.getUid();
		}
		isme = TextUtils.equals(uid, myInfo.getUid());

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;

		mListView = (ListView) findViewById(R.id.list);
		pubView = (ImageView) findViewById(R.id.btn_pub);
		footerView = View.inflate(this, R.layout.refresh_listview_footer, null);

		View header = View.inflate(this, R.layout.row_myzone_header, null);
		fcoverView = (ImageView) header.findViewById(R.id.front_cover);
		avatarView = (ImageView) header.findViewById(R.id.avatar);
		nickView = (TextView) header.findViewById(R.id.nickname);
		signatureView = (TextView) header.findViewById(R.id.signature);
		locBtn = (Button) header.findViewById(R.id.location);

		LayoutParams params = fcoverView.getLayoutParams();
		params.width = screenWidth;
		// Keeps the cover at 16:9 to match the crop aspect, e.g. a width of 1080 gives 607.5,
		// truncated to a height of 607.
		params.height = (int) (screenWidth * 0.5625);
		fcoverView.setLayoutParams(params);

		// The header is the first ListView row, but the adapter wraps only dataList, so adapter
		// positions index dataList directly.
		mListView.addHeaderView(header);
		dataList = new ArrayList<Info>();
		adapter = new DataAdapter(this, R.layout.row_myzone, dataList);
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// True whenever the last row is on screen, so this fires on many scroll events;
				// getData drops the repeats while a load runs or after isMore has turned false.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					if (CommonUtils.isNetWorkConnected(MyZoneActivity.this)) {
						getData(GETMORE);
					}
				}
			}
		});

		// The owner's header comes from local user data and the cached posts show at once; another
		// user's header comes from the server, and in both cases posts arrive through the refresh
		// in onResume.
		if (isme) {
			if (myInfo.getFrontCover() != null) {
				MainApplication.getInstance().loadImage(myInfo.getFrontCover(),
						fcoverView);
			}
			if (myInfo.getAvatar() != null) {
				MainApplication.getInstance().loadImage(myInfo.getAvatar(),
						avatarView);
				avatars = myInfo.getAvatar();
			}
			nickView.setText(myInfo.getNick());
			signatureView.setText(myInfo.getSignature());
			locBtn.setText(MainApplication.getInstance().getCityAddr());
			locBtn.setVisibility(View.VISIBLE);
			initWithCache();
		} else {
			getUserInfo();
		}

	}

	/**
	 * Asks for confirmation and only on the positive button passes the post id and its list
	 * position to delAction.
	 */
	private void deldialog(final String mid, final int position) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				this);
		builder.setTitle("提示");
		builder.setMessage("是否确认删除?");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						delAction(mid, position);
					}

				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});

		builder.create().show();

	}

	protected void delAction(final String mid, final int position) {
		HttpGetTask task = new HttpGetTask(MyZoneActivity.this,
				new OnGetListener() {

					@Override
					public void onPreGet() {
					}

					@Override
					public void onResult(String result) {

						// A code above zero is a server-side error carrying errorMsg; zero or
						// below is treated as success.
						if (result != null) {

							try {
								JSONObject jsonObject = new JSONObject(result);
								int resultCode = jsonObject.getInt("code");

								if (resultCode > 0) {
									Toast.makeText(MyZoneActivity.this,
											jsonObject.getString("errorMsg"),
											Toast.LENGTH_SHORT).show();
									return;
								} else {
									// The row and its cached copy are removed only after the
									// server confirms; the cached entry is found by matching the
									// post id.
									dataList.remove(position);
									adapter.notifyDataSetChanged();
									JSONArray cacheArr = getCache();
									for (int i = 0; i < cacheArr.length(); i++) {
										if (mid.equals(cacheArr.getJSONObject(i).getString("id"))) {
											cacheArr.remove(i);
										}
									}
									// commit writes synchronously, so the stored cache is already
									// current when getCache is next called.
									preferences.edit().putString(getCacheKey(), cacheArr.toString()).commit();
									ToastUtils.showToast("删除成功");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					}
				});
		String url = Constant.URL_HOST + Constant.URL_DEL_ACTION + "?mid=" + mid;
		task.execute(url);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering on every resume makes this activity the receiver of count changes from the
		// comment screen; the refresh then fetches posts newer than maxid.
		ZoneCommentActiviry.setCountListener(this);
		getData(REFRESH);
	}

	public void goToUserInfo(View view) {
		Intent intent = new Intent(this, UserInfoActivity.class);
		intent.putExtra("uid", uid);
		startActivity(intent);
	}

	public void publish(View view) {
		startActivity(new Intent(this, SelectImageActivity.class));
	}

	/**
	 * Only the owner can change the cover; the clicked view replaces fcoverView so the later crop
	 * preview and upload result are drawn into it, and the confirm screen's OK continues in
	 * onActivityResult.
	 */
	public void changeFrontCover(View view) {
		if (isme) {
			fcoverView = (ImageView) view;
			Intent intent = new Intent(this, AlertDialog.class);
			intent.putExtra("title", "更换相册封面");
			intent.putExtra("msg", "更换一张有格调的封面容易获得更多的关注");
			intent.putExtra("okText", "马上更换");
			intent.putExtra("cancel", true);
			startActivityForResult(intent, REQUEST_CODE_CHANGE_FRONTCOVER);
		}
	}

	/**
	 * Uploads the crop written to the cache directory under CROPPED_FRONT_COVER_NAME, so it must
	 * run only after a successful crop; the progress dialog shows the percentages reported by
	 * onUploading.
	 */
	public void uploadFrontCover() {
		String key = "frontCover";
		File file = new File(getCacheDir(), CROPPED_FRONT_COVER_NAME);
		String filePath = file.getAbsolutePath();
		final ProgressDialog pd = new ProgressDialog(this);
		String url = Constant.URL_HOST + Constant.URL_UPLOAD_FRONT_COVER;
		UploadImageTask task = new UploadImageTask(this,
				new OnUploadListener() {

					@Override
					public void onPreUpload() {
						pd.setMessage("正在上传封面...");
						pd.show();
					}

					@Override
					public void onUploaded(String result) {
						pd.dismiss();
						if (result != null) {
							try {
								JSONObject jsonObj = new JSONObject(result);
								int resultCode = jsonObj.getInt("code");
								if (resultCode > 0) {
									Toast.makeText(MyZoneActivity.this,
											jsonObj.getString("errorMsg"),
											Toast.LENGTH_SHORT).show();
									return;
								} else {
									String url = jsonObj.getJSONObject("data")
											.getString("url");
									if (!TextUtils.isEmpty(url)) {
										// The new cover URL is saved with the user's info so the
										// cover persists beyond this screen.
										myInfo.setFrontCover(url);
										MainApplication.getInstance()
												.saveMyInfo(myInfo);
										MainApplication.getInstance()
												.loadImage(url, fcoverView);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(MyZoneActivity.this, "数据返回格式错误",
										Toast.LENGTH_SHORT).show();
							}
						}
					}

					@Override
					public void onUploading(int progress) {
						pd.setMessage("正在上传封面...(" + progress + "%)");
					}
				});
		task.execute(url, filePath, key);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		// Three chained results drive the cover change: the confirm screen's result opens the
		// image picker, the pick result starts a 16:9 crop into the cache file, and the crop
		// result previews and uploads it.
		if (resultCode == Activity.RESULT_OK) {
			// pick result
			if (requestCode == Crop.REQUEST_PICK) {
				Uri source = result.getData();
				Uri outputUri = Uri.fromFile(new File(getCacheDir(),
						CROPPED_FRONT_COVER_NAME));
				new Crop(source).output(outputUri).withAspect(16, 9, 640)
						.start(MyZoneActivity.this);
			// crop result
			} else if (requestCode == Crop.REQUEST_CROP) {
				// Clearing first resets the view so the same cache-file URI is loaded again on a
				// second cover change.
				fcoverView.setImageDrawable(null);
				Uri uri = Crop.getOutput(result);
				if (uri != null) {
					fcoverView.setImageURI(uri);
					uploadFrontCover();
				}
			} else if (requestCode == REQUEST_CODE_CHANGE_FRONTCOVER) {
				Crop.pickImage(this);
			}
		// crop error
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(this, Crop.getError(result).getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Fills the header for another user's zone from the server; the location button keeps the
	 * visibility the layout gives it, since only the owner branch of onCreate shows it.
	 */
	public void getUserInfo() {
		HttpGetTask task = new HttpGetTask(this, new OnGetListener() {

			@Override
			public void onPreGet() {
			}

			@Override
			public void onResult(String result) {
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode > 0) {
							Toast.makeText(MyZoneActivity.this,
									jsonObj.getString("errorMsg"),
									Toast.LENGTH_SHORT).show();
							return;
						} else {
							JSONObject data = jsonObj.getJSONObject("data");
							String nick = data.getString("nickname");
							String avatar = data.getString("avatar");
							String signature = data.getString("signature");
							String frontCover = data.getString("frontCover");
							if (frontCover != null) {
								MainApplication.getInstance().loadImage(
										frontCover, fcoverView);
							}
							if (avatar != null) {
								MainApplication.getInstance().loadImage(avatar,
										avatarView);
								avatars = avatar;
							}
							nickView.setText(nick);
							signatureView.setText(signature);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(MyZoneActivity.this, "数据返回格式错误",
								Toast.LENGTH_SHORT).show();
					}
				}
			}

		});
		String url = Constant.URL_HOST + Constant.URL_GET_USERINFO + "?uid=" + uid;
		task.execute(url);
	}

	public void getData(final int type) {
		// A refresh runs whenever no request is in flight, while a load-more also needs isMore;
		// every exit path of onResult clears isLoading, otherwise no further page would ever load.
		if (!isLoading && (type != GETMORE || isMore)) {
			isLoading = true;
			HttpGetTask task = new HttpGetTask(this, new OnGetListener() {

				@Override
				public void onPreGet() {
					// The footer serves as the loading indicator for the life of the request.
					mListView.addFooterView(footerView);
				}

				@Override
				public void onResult(String result) {
					mListView.removeFooterView(footerView);
					if (result != null) {
						try {
							JSONObject jsonObj = new JSONObject(result);
							int resultCode = jsonObj.getInt("code");
							if (resultCode > 0) {
								Toast.makeText(MyZoneActivity.this,
										jsonObj.getString("errorMsg"),
										Toast.LENGTH_SHORT).show();
								isLoading = false;
								return;
							}
							JSONArray jsonArr = jsonObj.getJSONArray("data");
							// An empty load-more page means the oldest post is loaded, so later
							// GETMORE calls are ignored; an empty refresh still runs the steps
							// below.
							if (jsonArr.length() == 0 && type == GETMORE) {
								isMore = false;
								isLoading = false;
								return;
							}
							// Drops the rows shown from the cache so the first live page replaces
							// them; only initWithCache sets this flag, and only cacheData clears
							// it once a non-empty page is stored.
							if (isClearCache) {
								dataList.clear();
							}
							parseData(jsonArr, type);
							if (isme)
								cacheData(jsonArr, type);
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(MyZoneActivity.this, "数据返回格式错误",
									Toast.LENGTH_SHORT).show();
							isLoading = false;
							return;
						}
					}
					isLoading = false;
				}
			});
			// lastid is minid for load-more and maxid for refresh, e.g. with ids 40 down to 12
			// loaded, load-more sends 12 and refresh sends 40; after initWithCache both are 0.
			String url = Constant.URL_HOST
					+ Constant.URL_ZONE_LIST + "?limit=50" + "&uid=" + uid + "&type="
					+ type + "&lastid=" + (type == GETMORE ? minid : maxid);
			task.execute(url);
		}
	}

	/**
	 * Shows the cached rows at once, then zeroes the id bounds so the first refresh asks from
	 * lastid 0 rather than from the cached ids, and flags that its result replaces both the rows
	 * and the cache.
	 */
	private void initWithCache() {
		parseData(getCache(), GETMORE);
		maxid = minid = 0;
		isClearCache = true;
	}

	/**
	 * Merges a live page into the owner's cache in the order the list shows it; empty pages are
	 * skipped, so they neither reset the cache nor clear isClearCache.
	 */
	private void cacheData(JSONArray jsonArr, int type) {
		if (jsonArr == null || jsonArr.length() == 0) {
			return;
		}

		if (preferences == null) {
			preferences = getSharedPreferences(CACHE_DB, MODE_PRIVATE);
		}
		Editor editor = preferences.edit();
		// The first live page replaces this user's stored posts.
		if (isClearCache) {
			editor.remove(getCacheKey());
			editor.commit();
			isClearCache = false;
		}

		JSONArray cacheArr = getCache();
		if (cacheArr == null) {
			cacheArr = new JSONArray();
		}
		// A refresh page goes before the cached posts, a load-more page after them.
		if (type == REFRESH) {
			// Swapping makes the new page the base with the older cache appended after it, e.g.
			// cache [5,4] plus refresh page [7,6] stores [7,6,5,4], while load-more page [3,2]
			// gives [5,4,3,2].
			JSONArray older = cacheArr;
			cacheArr = jsonArr;
			jsonArr = older;
		}
		for (int i = 0; i < jsonArr.length(); i++) {
			try {
				cacheArr.put(jsonArr.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		editor.putString(getCacheKey(), cacheArr.toString());
		editor.commit();
	}

	/**
	 * Also lazily opens the preference file for cacheData and delAction; returns an empty array,
	 * never null, when nothing is stored or the stored text fails to parse.
	 */
	private JSONArray getCache() {
		if (preferences == null) {
			preferences = getSharedPreferences(CACHE_DB, MODE_PRIVATE);
		}
		String str = preferences.getString(getCacheKey(), null);
		JSONArray jsonArr = new JSONArray();
		if (str != null) {
			try {
				jsonArr = new JSONArray(str);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArr;
	}

	/**
	 * Uses the signed-in user's uid; cacheData runs only on the owner's zone, where that equals
	 * uid.
	 */
	public String getCacheKey() {
		return CACHE_KEY + myInfo.getUid();
	}

	/**
	 * Converts each JSON post to an Info and adds it to dataList; a post with a missing or
	 * mistyped field throws and is skipped alone while the rest of the page still loads.
	 */
	private void parseData(JSONArray jsonArr, int type) {
		if (jsonArr != null) {
			for (int i = 0; i < jsonArr.length(); i++) {
				try {
					Info info = new Info();
					info.id = jsonArr.getJSONObject(i).getInt("id");
					info.uid = jsonArr.getJSONObject(i).getString("uid");
					info.time = jsonArr.getJSONObject(i).getString("ctime");
					info.content = jsonArr.getJSONObject(i).getString(
							"content");
					info.nick = jsonArr.getJSONObject(i).getString("nickname");
					info.location = jsonArr.getJSONObject(i).getString(
							"location");
					info.video = jsonArr.getJSONObject(i).getString("video");
					info.location = jsonArr.getJSONObject(i).getString(
							"location");
					info.niceCount = jsonArr.getJSONObject(i).getInt(
							"niceCount");

					info.commentCount = jsonArr.getJSONObject(i).getInt(
							"commentCount");

					info.photos = new ArrayList<String>();
					// pics is a comma-separated list of photo entries; an empty string yields an
					// empty photo list.
					String pics = jsonArr.getJSONObject(i).getString("pics");
					info.photos = new ArrayList<String>();
					if (!TextUtils.isEmpty(pics)) {
						String[] pics_arr = pics.split(",");
						for (int k = 0; k < pics_arr.length; k++) {
							info.photos.add(pics_arr[k]);
						}
					}
					// Splits ctime at the space: the second part becomes the shown time and a
					// three-field date part such as yyyy-MM-dd with month "03" and day "07" gives
					// month entry 3 and day "07"; values without exactly one space keep the full
					// string and leave month and day unset.
					if (info.time != null) {
						String[] tempArr = info.time.trim().split(" ");
						if (tempArr.length == 2) {
							info.time = tempArr[1];
							String[] dateArr = tempArr[0].split("-");
							info.month = dateArr.length > 2 ? MONTH_STR_ARR[Integer
									.parseInt(dateArr[1])] : null;
							info.day = dateArr.length > 2 ? dateArr[2] : null;
						}
					}

					// Load-more pages append; refresh pages insert at i, keeping the page's own
					// order above existing rows, e.g. page [7,6] before list [5,4] gives
					// [7,6,5,4].
					if (type == GETMORE) {
						dataList.add(info);
					} else {
						dataList.add(i, info);
					}

					maxid = Math.max(maxid, info.id);
					// 0 marks minid unset, so the first post seeds it, e.g. ids 8, 5, 9 give minid
					// 8, then 5, then 5, and maxid 9.
					minid = minid != 0 ? Math.min(minid, info.id) : info.id;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Binds each Info to a recycled row through ViewHolder; every listener and visibility is set
	 * again on each bind because recycled rows still carry those of their earlier item.
	 */
	public class DataAdapter extends ArrayAdapter<Info> {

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
			if (v == null) {
				v = mInflater.inflate(res, null);
				holder = new ViewHolder();
				holder.month = (TextView) v.findViewById(R.id.month);
				holder.day = (TextView) v.findViewById(R.id.day);
				holder.location = (Button) v.findViewById(R.id.location);
				holder.content = (TextView) v.findViewById(R.id.content);
				holder.time = (TextView) v.findViewById(R.id.time);
				holder.nice = (Button) v.findViewById(R.id.nice);
				holder.line = v.findViewById(R.id.line);
				holder.innerLine = v.findViewById(R.id.inner_line);
				holder.imageGrid = (ExpandGridView) v
						.findViewById(R.id.image_grid);
				holder.videoview = (SurfaceVideoView) v
						.findViewById(R.id.videoview);
				holder.tv_comment_count = ((TextView) v
						.findViewById(R.id.tv_comment_count));
				holder.tv_report_comment = ((TextView) v
						.findViewById(R.id.tv_report_comment));
				holder.tv_del = ((TextView) v.findViewById(R.id.tv_del));
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			if (TextUtils.isEmpty(getItem(position).location)
					|| "0".equals(getItem(position).location)) {
				holder.location.setVisibility(View.GONE);
			} else {
				holder.location.setVisibility(View.VISIBLE);
				holder.location.setText(getItem(position).location);
			}

			// A new grid adapter is made per bind; a single photo gets one column, any other count
			// gets three.
			PhotoGridViewAdapter gridAdapter = new PhotoGridViewAdapter(
					MyZoneActivity.this, R.layout.item_zone_grid, getItem(
							position).photos);
			holder.imageGrid.setAdapter(gridAdapter);
			if (getItem(position).photos.size() == 1) {
				holder.imageGrid.setNumColumns(1);
			} else {
				holder.imageGrid.setNumColumns(3);
			}

			// The month and day label with the long line shows only when the date differs from the
			// row above, so a run of same-day posts shows one label followed by inner lines; two
			// adjacent rows without a parsed date also count as equal.
			String preMonth = position > 0 ? getItem(position - 1).month : null;
			String preDay = position > 0 ? getItem(position - 1).day : null;
			if (TextUtils.equals(preDay, getItem(position).day)
					&& TextUtils.equals(preMonth, getItem(position).month)) {
				holder.month.setText(null);
				holder.day.setText(null);
				holder.line.setVisibility(View.GONE);
				holder.innerLine.setVisibility(View.VISIBLE);

			} else {
				holder.month.setText(getItem(position).month);
				holder.day.setText(getItem(position).day);
				holder.line.setVisibility(View.VISIBLE);
				holder.innerLine.setVisibility(View.GONE);
			}

			holder.nice.setText(getItem(position).niceCount + "");
			holder.nice.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyZoneActivity.this,
							ZoneCommentActiviry.class);
					// Passes position so the comment screen can report count changes back to
					// upAssistCount and upCommentCount for this row.
					Info info = getItem(position);
					info.avatar = avatars;
					intent.putExtra("Info", info);
					intent.putExtra("position", position);
					startActivity(intent);
				}
			});

			// Rows with a video show the video view instead of the photo grid; the listeners below
			// start playback on prepare at the system volume, drop the background once frames
			// render, pause and resume around buffering and call reOpen on completion, each
			// skipped while the activity is finishing.
			if (!getItem(position).video.isEmpty()) {
				holder.videoview.setVisibility(View.VISIBLE);
				holder.imageGrid.setVisibility(View.GONE);
				holder.videoview.setOnPreparedListener(new OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						holder.videoview
								.setVolume(SurfaceVideoView
										.getSystemVolumn(MyZoneActivity.this));
						holder.videoview.start();
					}
				});

				holder.videoview.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MyZoneActivity.this,
								VideoPreviewActivity.class);
						intent.putExtra("path", getItem(position).video);
						intent.putExtra("flag", true);
						startActivity(intent);
					}
				});

				holder.videoview.setOnInfoListener(new OnInfoListener() {

					@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
					@Override
					public boolean onInfo(MediaPlayer mp, int what, int extra) {
						// 播放器开始渲染的时候会回调接口
						switch (what) {
						case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
							if (DeviceUtils.hasJellyBean()) {
								holder.videoview.setBackground(null);
							} else {
								holder.videoview
										.setBackgroundDrawable(null);
							}
							break;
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
						default:
							break;
						}
						return false;
					}
				});

				holder.videoview
						.setOnCompletionListener(new OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								if (!isFinishing()) {
									holder.videoview.reOpen();
								}
							}
						});

				// A non-null result from videoIsReady is used as the playback source; otherwise
				// the post's video path is passed as given.
				if (CommonUtils.videoIsReady(getItem(position).video, null) != null) {
					holder.videoview.setVideoPath(CommonUtils.videoIsReady(
							getItem(position).video, null), true);
				} else {
					holder.videoview.setVideoPath(getItem(position).video, true);
				}
			} else {
				holder.videoview.setVisibility(View.GONE);
				holder.imageGrid.setVisibility(View.VISIBLE);
			}

			holder.tv_comment_count.setText(""
					+ getItem(position).commentCount);

			holder.tv_report_comment.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyZoneActivity.this,
							ZoneCommentActiviry.class);
					Info info = getItem(position);
					info.avatar = avatars;
					intent.putExtra("Info", info);
					intent.putExtra("position", position);
					startActivity(intent);
				}
			});

			// Delete is offered only to the owner; the click checks isme again and passes the row
			// position, which delAction removes from dataList after the server succeeds.
			if (isme) {
				holder.tv_del.setVisibility(View.VISIBLE);
				holder.tv_del.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isme) {
							deldialog(dataList.get(position).id + "", position);
						}
					}
				});
			} else {
				holder.tv_del.setVisibility(View.GONE);
			}
			holder.time.setText(getItem(position).time);
			holder.content.setText(getItem(position).content);

			return v;
		}

	}

	/**
	 * Row views looked up once per inflated row and kept in its tag.
	 */
	public class ViewHolder {
		public TextView month, day;
		public TextView content, time;
		public Button location;
		public Button nice;
		public View line, innerLine;
		public ExpandGridView imageGrid;
		public TextView tv_report_comment;
		public TextView tv_del;
		public TextView tv_comment_count;
		public VideoView video;
		public SurfaceVideoView videoview;
	}

	@Override
	public void upAssistCount(int position) {
		dataList.get(position).niceCount += 1;
	}

	@Override
	public void upCommentCount(int position,boolean isAdd) {
		if (isAdd) {
			dataList.get(position).commentCount += 1;
		}else {
			dataList.get(position).commentCount -= 1;
		}
	}
}
