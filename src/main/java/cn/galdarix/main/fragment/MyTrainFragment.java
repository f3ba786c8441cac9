/*
 * Shows the user's training progress in a list header and the programmes they have added as rows
 * below it. On each resume it redraws the header from the cached `User`, shows the JSON array last
 * stored in SharedPreferences for this uid, and then fetches up to 100 programmes. A non-empty
 * reply replaces both the rows and the stored copy. An empty reply clears both and shows the
 * add-programme tip. Tapping a row opens `TrainDetailsActivity` with that programme's `vid` and
 * `isAdded` set to true.
 */
package cn.galdarix.main.fragment;


import cn.galdarix.main.Constant;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.activity.MainActivity;
import cn.galdarix.main.activity.TrainDetailsActivity;
import cn.galdarix.main.domain.User;
import cn.galdarix.main.task.HttpGetTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTrainFragment extends Fragment {

	/**
	 * Name of the SharedPreferences file that holds the cached programme array.
	 */
	private static final String CACHE_DB = "MYTRAIN_CACHE";
	/**
	 * Prefix of the cache key. `getCacheKey` appends the uid, so each user has their own entry.
	 */
	private static final String CACHE_KEY = "MYTRAIN_DATA";
	private SharedPreferences preferences; // 偏好设置
	private User myInfo;
	private ListView listView;
	private View header; // 头部
	private View footer; // 底部
	private ImageView avatarView; // 头像
	private TextView nickView; // 昵称
	private TextView levelView; // 等级
	private TextView durationView; // 拥有时间
	private TextView leftTimeView; // 剩余时间
	private TextView finishedView; // 已完成时间
	private ProgressBar progressBar; // 进度条
	private View addTrainTip; // 添加课程提示
	private List<Info> dataList;
	private DataAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_train, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When `MainActivity` flagged a conflict before the state was saved, setup is skipped and
		// none of the views below are bound.
		if(savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false)){
            return;
        }
		myInfo = MainApplication.getInstance().getMyInfo();
		addTrainTip = getView().findViewById(R.id.add_train_tip);
		listView = (ListView) getView().findViewById(R.id.list);
		header = View.inflate(getActivity(), R.layout.row_my_train_header, null);
		footer = View.inflate(getActivity(), R.layout.row_my_train_footer, null);
		avatarView = (ImageView) header.findViewById(R.id.avatar);
		nickView = (TextView) header.findViewById(R.id.nick);
		levelView = (TextView) header.findViewById(R.id.level);
		durationView = (TextView) header.findViewById(R.id.duration);
		leftTimeView = (TextView) header.findViewById(R.id.left_time);
		finishedView = (TextView) header.findViewById(R.id.finished);
		progressBar = (ProgressBar) header.findViewById(R.id.progress);
		// The header is added before `setAdapter`, because older ListView versions reject header
		// views added after an adapter is set.
		listView.addHeaderView(header);
		dataList = new ArrayList<MyTrainFragment.Info>();
		adapter = new DataAdapter(getActivity(), R.layout.row_my_train, dataList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// `getItem` goes through the list's own adapter, which counts the header row in
				// `position`.
				Info info = (Info) parent.getAdapter().getItem(position);
				if (info == null) // the header and footer rows carry no programme
					return;
				int vid = info.vid;
				Intent intent = new Intent(getActivity(), TrainDetailsActivity.class);
				intent.putExtra("vid", vid);
				// `isAdded` is always true here, because every row in this list is a programme the
				// user already has.
				intent.putExtra("isAdded", true);
				getActivity().startActivity(intent);
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the host's conflict flag so that a recreated fragment skips its setup in
		// `onActivityCreated`.
		if (((MainActivity) getActivity()).isConflict) {
        	outState.putBoolean("isConflict", true);
        }
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		// Redraws the header, then shows the cached rows at once, then refreshes them from the
		// network.
		setUpViews();
		initWithCache();
		super.onResume();
	}
	
	/**
	 * 设置界面
	 */
	private void setUpViews() {
		if (!TextUtils.isEmpty(myInfo.getAvatar())) {
			MainApplication.getInstance().loadImage(myInfo.getAvatar(), avatarView);
		}
		// Each level spans 50 units, and progress is measured within the current level. For
		// example, level 2 with duration 130 gives finished 30, progress 60 and leftTime 20.
		int allTime = 50;
		int level = myInfo.getLevel();
		int duration = myInfo.getDuration();
		int finished = duration - allTime * level;
		int progress = finished * 100 / allTime;
		int leftTime = allTime - finished;
		nickView.setText(myInfo.getNickOrUid());
		levelView.setText("LV." + level);
		durationView.setText("" + duration);
		leftTimeView.setText("" + leftTime);
		finishedView.setText(finished + "/" + allTime + "分钟");
		progressBar.setProgress(progress);
	}

	/**
	 * 获取数据
	 */
	private void getData() {
		HttpGetTask task = new HttpGetTask(getActivity(), new HttpGetTask.OnGetListener() {
			@Override
			public void onPreGet() {
			}
			
			@Override
			public void onResult(String result) {
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						// A positive code is an error and leaves the current rows untouched. Zero
						// or below is success.
						if (resultCode > 0) {
							Toast.makeText(getActivity(), jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
						} else {
							JSONArray jsonArr = jsonObj.getJSONArray("data");
							// The cache-read path cannot clear the list, because `parseData`
							// returns early on an empty array. This branch clears the rows, the
							// adapter and the stored entry itself.
							if (jsonArr.length() == 0) {
								addTrainTip.setVisibility(View.VISIBLE);
								// none left: the cached rows go too
								dataList.clear();
								adapter.notifyDataSetChanged();
								preferences.edit().remove(getCacheKey()).commit();
							} else {
								// Rows are parsed before caching, and the raw server array is
								// stored unchanged, so the next `getCache` parses exactly what was
								// shown.
								parseData(jsonArr);
								cacheData(jsonArr);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getActivity(), "数据返回格式错误", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		// The token is appended unencoded, and the page size is fixed at 100 with no paging.
		String url = Constant.URL_HOST + Constant.URL_MY_TRAIN + "/limit/100/?token=" + myInfo.getToken();
		task.execute(url);
	}
	
	/**
	 * 解析数据
	 */
	private void parseData(JSONArray jsonArr) {
		// An empty or null array only shows the tip. It keeps the current rows and footer.
		if (jsonArr == null || jsonArr.length() == 0) {
			addTrainTip.setVisibility(View.VISIBLE);
			return;
		}
		addTrainTip.setVisibility(View.GONE);
		// Clears the list so that each parse replaces the rows rather than appending to them.
		dataList.clear();
		try {
			for (int i = 0; i < jsonArr.length(); i++) {
				Info info = new Info();
				info.id =  jsonArr.getJSONObject(i).getInt("tid");
				info.vid=  jsonArr.getJSONObject(i).getInt("id");
				info.image = jsonArr.getJSONObject(i).getString("listimg");
				info.title = jsonArr.getJSONObject(i).getString("name");
				info.body = jsonArr.getJSONObject(i).getString("position");
				info.equipment = jsonArr.getJSONObject(i).getString("instrument");
				info.duration = jsonArr.getJSONObject(i).getInt("videoTime");
				info.actions = jsonArr.getJSONObject(i).getInt("listNum");
				info.calories = jsonArr.getJSONObject(i).getInt("energy");
				info.trainedNums = jsonArr.getJSONObject(i).getInt("num");
				dataList.add(info);
			}
			// The footer is added at most once, however many times the list is parsed.
			if (listView.getFooterViewsCount() < 1) {
				listView.addFooterView(footer);
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 使用缓存
	 */
	private void initWithCache() {
		// Opens the preferences before reading the cache, so `getData`'s empty-reply branch can
		// use them.
		preferences = getActivity().getSharedPreferences(CACHE_DB, Context.MODE_PRIVATE);
		parseData(getCache());
		getData();
	}

	/**
	 * 缓存数据
	 */
	private void cacheData(JSONArray jsonArr) {
		if (jsonArr == null || jsonArr.length() == 0) {
			return;
		}
		if (preferences == null) {
			preferences = getActivity().getSharedPreferences(CACHE_DB, Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(getCacheKey(), jsonArr.toString());
		editor.commit();
	}
	
	/**
	 * 获取缓存
	 */
	private JSONArray getCache() {
		if (preferences == null) {
			preferences = getActivity().getSharedPreferences(CACHE_DB, Context.MODE_PRIVATE);
		}
		// A missing entry or stored text that fails to parse both return an empty array, which
		// `parseData` treats as "no programmes".
		String jsonStr = preferences.getString(getCacheKey(), null);
		JSONArray jsonArr = new JSONArray();
		if (jsonStr != null) {
			try {
				jsonArr = new JSONArray(jsonStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArr;
	}
	
	public String getCacheKey() {
		return CACHE_KEY + myInfo.getUid();
	}
	
	/**
	 * 适配器
	 * 
	 */
	public class DataAdapter extends ArrayAdapter<Info> {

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
			// Inflates and looks up the child views only for a new row. A recycled row reuses the
			// holder stored in its tag.
			if (v == null) {
				holder = new ViewHolder();
				v = mInflater.inflate(res, null);
				holder.image=(ImageView)v.findViewById(R.id.image);
				holder.title = (TextView) v.findViewById(R.id.title);
				holder.body = (TextView) v.findViewById(R.id.body);
				holder.equipment = (TextView) v.findViewById(R.id.equipment);
				holder.duration = (TextView) v.findViewById(R.id.duration);
				holder.actions = (TextView) v.findViewById(R.id.actions);
				holder.calories = (TextView) v.findViewById(R.id.calories);
				holder.trainedNums = (TextView) v.findViewById(R.id.trained_times);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			// The image loads only when a URL is present.
			if(!TextUtils.isEmpty(getItem(position).image)){
				MainApplication.getInstance().loadImage(getItem(position).image, holder.image);
			}
			holder.title.setText(getItem(position).title);
			holder.body.setText(getItem(position).body);
			holder.equipment.setText(getItem(position).equipment);
			holder.duration.setText(getItem(position).duration + "分钟");
			holder.actions.setText(getItem(position).actions + "组动作");
			holder.calories.setText(getItem(position).calories + "千卡");
			holder.trainedNums.setText(getItem(position).trainedNums + "");
			return v;
		}

	}

	public final class ViewHolder {
		public ImageView image;
		public ImageView hot;
		public TextView title;
		public TextView body;
		public TextView equipment;
		public TextView duration;
		public TextView actions;
		public TextView calories;
		public TextView trainedNums;
	}
	
	/**
	 * One programme row. `vid` comes from the JSON field "id" and is passed to the details screen.
	 * `id` comes from "tid".
	 */
	public class Info {
		public int vid;
		public int id;
		public String title;
		public String image;
		public String body;
		public String equipment;
		public int duration;
		public int actions;
		public int calories;
		public int trainedNums;
	}
	
}
