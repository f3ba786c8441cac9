/*
 * Shows one training, picked by the "vid" extra, as a list of its exercises under a header of
 * summary fields, and lets the user join it, leave it or start it. onCreate wires the views, the
 * list, the scroll listener and the progress handler, then getData fetches the training JSON,
 * fills the header and appends each exercise to dataList for DataAdapter. The bottom button calls
 * doAction, which sends addToMyTrain until the training is added and then calls download. download
 * fetches any exercise videos missing from the local downloaded folder on a background thread that
 * reports progress to mHandler, and TrainPlayActivity opens when all files are present or progress
 * reaches 100. isPending stops doAction while a join or leave request is in flight.
 */
package cn.galdarix.main.activity;


import cn.galdarix.main.Constant;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.task.HttpGetTask;
import cn.galdarix.main.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainDetailsActivity extends BaseActivity {
	private View topBar, topMenu, topLine, loading, downloadView;
	/**
	 * Static, so it outlives any one instance. Each onCreate replaces it with a new empty list,
	 * and the adapter wraps that same list object, so items added to it appear after
	 * notifyDataSetChanged.
	 */
	public static List<Info> dataList;
	/**
	 * URLs whose files are not yet on disk. Each download call builds a new list, and the download
	 * thread reads it.
	 */
	private List<String> downList;
	private TextView titleView, descView,bodyView, equiView, diffView, durationView, caloriView, actionsView;
	private ListView listView;
	private DataAdapter adapter;
	private TextView bottomView;
	private ImageView picView;
	private ProgressBar progressBar;
	/**
	 * isPending is true from the start of a join or leave request until its result arrives.
	 * isAdded records whether the training is in the user's list and decides what doAction does.
	 */
	private boolean isPending,isAdded;
	/**
	 * Training id from the "vid" extra, or 0 when the extra is absent. It goes into every request
	 * URL and is passed on to TrainPlayActivity.
	 */
	private int vid;
	private Handler mHandler;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_details);
		
		vid = getIntent().getIntExtra("vid", 0);
		isAdded = getIntent().getBooleanExtra("isAdded", false);
		listView = (ListView) findViewById(R.id.list);
		titleView = (TextView) findViewById(R.id.title);
		bottomView = (TextView) findViewById(R.id.btn_bottom);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		topBar = findViewById(R.id.top_bar);
		topMenu = findViewById(R.id.top_menu);
		topLine = findViewById(R.id.top_line);
		loading = findViewById(R.id.loading);
		downloadView = findViewById(R.id.download);
		
		View header = View.inflate(this, R.layout.row_train_details_header, null);
		picView = (ImageView)header.findViewById(R.id.image_top);
		descView = (TextView) header.findViewById(R.id.description);
		diffView = (TextView) header.findViewById(R.id.difficulty);
		bodyView = (TextView) header.findViewById(R.id.body);
		equiView = (TextView) header.findViewById(R.id.equipment);
		durationView = (TextView) header.findViewById(R.id.duration);
		actionsView = (TextView) header.findViewById(R.id.actions);
		caloriView = (TextView) header.findViewById(R.id.calories);

		// When the training is already joined, this shows the top menu and changes the bottom
		// button to the start-training label.
		if(isAdded){
			topMenu.setVisibility(View.VISIBLE);
			bottomView.setText("开始训练");
		}
		
		// A blank 50dp footer row adds space below the last exercise.
		View footerView = new View(this);
		int footerHeight = CommonUtils.dip2px(this, 50f);
		footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, footerHeight));
		// Header and footer are added before setAdapter, as older Android versions require.
		listView.addHeaderView(header);
		listView.addFooterView(footerView);

		dataList = new ArrayList<TrainDetailsActivity.Info>();
		adapter = new DataAdapter(this, R.layout.row_train_details, dataList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads from the wrapping adapter rather than dataList, because position also
				// counts the header row: position 1 is dataList item 0.
				Info info = (Info) parent.getAdapter().getItem(position);
				if (info == null) // the header and footer rows carry no action
					return;
				Intent intent = new Intent(TrainDetailsActivity.this, TrainPreviewActivity.class);
				intent.putExtra("title", info.title);
				intent.putExtra("difficulty", info.difficulty);
				intent.putExtra("body", info.body);
				intent.putExtra("equipment", info.equipment);
				intent.putExtra("description", info.description);
				intent.putExtra("video", info.video);
				startActivity(intent);
			}

		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Looks at the first visible row's screen y. Once that row has moved above the
				// screen top (negative y), the bar turns a mostly opaque white with a dark title
				// and a divider; otherwise the bar has zero alpha and the title is white. This
				// runs only when the scroll state changes, not on every scroll step.
				View v = view.getChildAt(0);
				int location[] = new int[2];
				v.getLocationOnScreen(location);
				int y = location[1];
				if (y < 0) {
					topBar.setBackgroundColor(0xE0FFFFFF);
					titleView.setTextColor(0xFF222222);
					topLine.setVisibility(View.VISIBLE);
				} else {
					topBar.setBackgroundColor(0x000000);
					titleView.setTextColor(0xFFFFFFFF);
					topLine.setVisibility(View.GONE);
				}

			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			}
		});
		// receives download progress; arg1 is the percentage done
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				progressBar.setProgress(msg.arg1);
				// At 100 or above, the progress view is hidden, the bottom button comes back and
				// playback starts.
				if (msg.arg1 >= 100) {
					downloadView.setVisibility(View.GONE);
					bottomView.setVisibility(View.VISIBLE);

					Intent intent = new Intent(TrainDetailsActivity.this, TrainPlayActivity.class);
					intent.putExtra("vid", vid);
					startActivity(intent);
				}
			}
		};
		// Called last, once the views and adapter it fills exist.
		getData();
	}

	public void doAction(View view) {
		// While a join or leave request is running, a tap is ignored.
		if (!isPending) {
			if (isAdded) {
				download();
			} else {
				addToMyTrain();
			}
		}
	}

	public void download() {
		// Nothing is fetched or played before getData has filled the list.
		if (dataList==null||dataList.size()==0) {
			return;
		}
		int length=dataList.size();
		downList = new ArrayList<String>();
		for (int i = 0; i < length; i++) {
			String url = dataList.get(i).video;
			// The file name is the text after the last slash, so "a/b/move1.mp4" gives
			// "move1.mp4". A file of that name in the downloaded folder counts as already present.
			String filename = url.substring(url.lastIndexOf("/")+1);
			String downloadedPath = CommonUtils.isFolderExist(".XLDIR/downloaded");
			File downloadedFile = new File(downloadedPath + "/" + filename);
			if (!downloadedFile.exists()) {
				downList.add(url);
			}
		}
		// When every file is present, playback opens at once and the progress view never shows.
		if (downList.size() == 0) {
			Intent intent = new Intent(this, TrainPlayActivity.class);
			intent.putExtra("vid", vid);
			startActivity(intent);
			return;
		}
		// The progress view replaces the bottom button until the handler sees 100.
		bottomView.setVisibility(View.GONE);
		downloadView.setVisibility(View.VISIBLE);
		// The download runs off the UI thread and reports progress only through mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				CommonUtils.downloadVideo(downList, mHandler);
			}
		}).start();
	}

	/**
	 * Sends a GET to the add-train endpoint with vid and the user's token. A code above 0 shows
	 * the server's errorMsg; any other code marks the training added and switches the UI to the
	 * start state. A null result only clears isPending.
	 */
	public void addToMyTrain() {
		HttpGetTask task = new HttpGetTask(this, new HttpGetTask.OnGetListener() {

			@Override
			public void onPreGet() {
				isPending = true;
			}

			@Override
			public void onResult(String result) {
				isPending = false;
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode > 0) {
							Toast.makeText(TrainDetailsActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT)
									.show();
						} else {
							isAdded = true;
							bottomView.setText("开始训练");
							topMenu.setVisibility(View.VISIBLE);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(TrainDetailsActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		String url = Constant.URL_HOST + Constant.URL_ADD_TRAIN + "/id/" + vid + "/?token="
				+ MainApplication.getInstance().getMyInfo().getToken();
		task.execute(url);
	}

	/**
	 * Same pattern as addToMyTrain, but against the quit endpoint. On success it clears isAdded
	 * and hides the top menu, so the next doAction joins again; the View parameter lets a layout
	 * onClick bind to it.
	 */
	public void quitFromMyTrain(View view) {
		HttpGetTask task = new HttpGetTask(this, new HttpGetTask.OnGetListener() {

			@Override
			public void onPreGet() {
				isPending = true;
			}

			@Override
			public void onResult(String result) {
				isPending = false;
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode > 0) {
							Toast.makeText(TrainDetailsActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(TrainDetailsActivity.this, "退出成功!", Toast.LENGTH_SHORT).show();
							isAdded = false;
							bottomView.setText("加入我的训练");
							topMenu.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(TrainDetailsActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		String url = Constant.URL_HOST + Constant.URL_QUIT_TRAIN + "/id/" + vid + "/?token="
				+ MainApplication.getInstance().getMyInfo().getToken();
		task.execute(url);
	}

	/**
	 * Loads the training with vid and the token. A code above 0 shows errorMsg. Otherwise
	 * data.training fills the header views, and each element of data.list becomes an Info appended
	 * to dataList. Any missing key or wrong type throws JSONException and shows a format-error
	 * toast.
	 */
	public void getData() {
		HttpGetTask task = new HttpGetTask(this, new HttpGetTask.OnGetListener() {

			@Override
			public void onPreGet() {
				loading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onResult(String result) {
				// The loading view is hidden before parsing, so it goes away even when the result
				// is null or malformed.
				loading.setVisibility(View.GONE);
				try {
					if (result != null) {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode > 0) {
							Toast.makeText(TrainDetailsActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT)
									.show();
						} else {
							JSONObject data = jsonObj.getJSONObject("data");
							JSONObject header = data.getJSONObject("training");
							String title = header.getString("name");
							String description = header.getString("description");
							String headerImage = header.getString("img");
							String equipment = header.getString("instrument");
							String difficulty = header.getString("difficult");
							String body = header.getString("position");
							int duration = header.getInt("videoTime");
							int calories = header.getInt("energy");
							int actions = header.getInt("listNum");

							MainApplication.getInstance().loadImage(headerImage, picView);
							titleView.setText(title);
							descView.setText(description);
							equiView.setText(equipment);
							// A unit label is appended to each number; for example, duration 30
							// shows as "30" followed by the minutes label.
							diffView.setText(difficulty+"难度");
							bodyView.setText(body);
							durationView.setText( duration+"分钟");
							caloriView.setText( calories+"千卡");
							actionsView.setText( actions+"组");

							JSONArray jsonArr = data.getJSONArray("list");
							for (int i = 0; i < jsonArr.length(); i++) {
								// Each Info carries the fields TrainPreviewActivity needs on tap,
								// plus repeats and rest for the row text.
								Info info = new Info();
								info.id = jsonArr.getJSONObject(i).getInt("id");
								info.image = jsonArr.getJSONObject(i).getString("img");
								info.title = jsonArr.getJSONObject(i).getString("name");
								info.video = jsonArr.getJSONObject(i).getString("file");
								info.description = jsonArr.getJSONObject(i).getString("description");
								info.body = jsonArr.getJSONObject(i).getString("position");
								info.equipment = jsonArr.getJSONObject(i).getString("instrument");
								info.difficulty = jsonArr.getJSONObject(i).getString("difficult");
								info.repeats = jsonArr.getJSONObject(i).getInt("num");
								info.rest = jsonArr.getJSONObject(i).getInt("rest");
								dataList.add(info);
							}
							// Needed because items were added straight to the list the adapter
							// wraps.
							adapter.notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(TrainDetailsActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
				}
			}
		});
		String url = Constant.URL_HOST + Constant.URL_TRAIN_DETAIL + "/id/" + vid + "/?token="
				+ MainApplication.getInstance().getMyInfo().getToken();
		task.execute(url);
	}

	/**
	 * Holds a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	public static final class ViewHolder {
		public ImageView image;
		public TextView title, body, equipment, repeats, rest;
	}

	/**
	 * Inflates res for new rows and reuses recycled rows through their ViewHolder, then fills each
	 * row from the Info at position.
	 */
	public static class DataAdapter extends ArrayAdapter<Info> {
		private LayoutInflater mInflater;
		private int res;

		public DataAdapter(Context context, int resource, List<Info> object) {
			super(context, resource, object);
			mInflater = LayoutInflater.from(context);
			res = resource;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder holder;
			if (v == null) {
				holder = new ViewHolder();
				v = mInflater.inflate(res, null);
				holder.image = (ImageView) v.findViewById(R.id.image);
				holder.title = (TextView) v.findViewById(R.id.title);
				holder.body = (TextView) v.findViewById(R.id.body);
				holder.equipment = (TextView) v.findViewById(R.id.equipment);
				holder.repeats = (TextView) v.findViewById(R.id.repeats);
				holder.rest = (TextView) v.findViewById(R.id.rest);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			// The image is loaded only when the item has a non-empty URL.
			if(!TextUtils.isEmpty(getItem(position).image)){
				MainApplication.getInstance().loadImage(getItem(position).image, holder.image);
			}
			holder.title.setText(getItem(position).title);
			holder.body.setText(getItem(position).body);
			holder.equipment.setText(getItem(position).equipment);
			holder.repeats.setText("重复" + getItem(position).repeats + "次");
			holder.rest.setText("休息" + getItem(position).rest + "秒");
			return v;
		}
	}

	/**
	 * One exercise from data.list. getData sets id, image, title, video, description, body,
	 * equipment, difficulty, repeats and rest, and leaves the other fields at their defaults.
	 * Being a non-static inner class, each instance keeps a reference to its activity.
	 */
	public class Info {
		public int id;
		public int isAdded;
		public String title;
		public String description;
		public String difficulty;
		public String body;
		public int amount;
		public String equipment;
		public String image;
		public String headerImage;
		public String video;
		public int duration;
		public int calories;
		public int actions;
		public int repeats;
		public int rest;
	}
}
