/*
 * Shows the signed-in user's training programmes: a header with avatar, level and progress toward
 * the next level, then one row per programme. On each resume it redraws the header from the
 * application's user record, shows the programmes cached in SharedPreferences under a per-user
 * key, then fetches up to 100 from the server, which re-renders the list and updates the cache.
 * parseData serves both the cache path and the network path and rebuilds dataList, which
 * DataAdapter displays; tapping a row opens the detail screen with that row's vid. onResume relies
 * on onActivityCreated having already set myInfo, the views and the adapter.
 */
package cn.galdarix.main.fragment;


import cn.galdarix.main.Constant;
import android.app.Activity;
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

public class ShowFragment extends Fragment {
	/**
	 * SharedPreferences file that holds the cached programme JSON.
	 */
	private static final String CACHE_DB = "MYTRAIN_CACHE";
	/**
	 * Prefix of the cache key; getCacheKey appends the user's uid.
	 */
	private static final String CACHE_KEY = "MYTRAIN_DATA";

	private SharedPreferences preferences;

	private ListView listView;
	private View addTrainTip;

	private View header;
	private ImageView avatarView;
	private TextView nickView;
	private TextView levelView;
	private TextView durationView;
	private TextView leftTimeView;
	private TextView finishedView;
	private ProgressBar progressBar;

	private View footer;

	private User myInfo;

	/**
	 * Rows the adapter shows; parseData clears and refills the list, and getData empties it when
	 * the server returns none.
	 */
	private List<Info> dataList;
	private DataAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_my_train, container,
				false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 判断是否之前登陆冲突了
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean("isConflict", false))
			return;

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

		listView.addHeaderView(header);

		dataList = new ArrayList<ShowFragment.Info>();
		adapter = new DataAdapter(getActivity(), R.layout.row_my_train,
				dataList);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long arg3) {
				// The ListView's adapter wraps DataAdapter with the header and footer, so items
				// are looked up through parent rather than by indexing dataList.
				Info info = (Info) parent.getAdapter().getItem(position);
				if (info == null) // the header and footer rows carry no programme
					return;
				int vid = info.vid;
				Intent intent = new Intent(getActivity(),
						TrainDetailsActivity.class);
				intent.putExtra("vid", vid);
				intent.putExtra("isAdded", true);
				getActivity().startActivity(intent);
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the activity's conflict flag so onActivityCreated can skip setup when the fragment
		// is recreated.
		if (((MainActivity) getActivity()).isConflict) {
			outState.putBoolean("isConflict", true);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		// The header is redrawn on every resume so it shows the current values in myInfo.
		setUpViews();
		initWithCache();
		super.onResume();
	}

	private void setUpViews() {
		if (!TextUtils.isEmpty(myInfo.getAvatar()))
			MainApplication.getInstance().loadImage(myInfo.getAvatar(),
					avatarView);

		// Each level takes 50 minutes. For level 3 with 170 minutes in total: finished = 170 - 150
		// = 20, progress = 20*100/50 = 40, left = 30, shown as "20/50分钟".
		int levelNum = 50;
		int levelCount = myInfo.getLevel();
		int time = myInfo.getDuration();
		int finished = time - levelNum * levelCount;
		int progress = (finished * 100) / levelNum;
		int left = levelNum - finished;

		nickView.setText(myInfo.getNickOrUid());
		levelView.setText("LV." + levelCount);
		durationView.setText(time + "");
		leftTimeView.setText(left + "");
		finishedView.setText(finished + "/" + levelNum + "分钟");
		progressBar.setProgress(progress);
	}

	private void getData() {
		HttpGetTask getTask = new HttpGetTask(getActivity(),
				new HttpGetTask.OnGetListener() {

					@Override
					public void onResult(String res) {
						if (res != null) {
							try {
								JSONObject jobPro = new JSONObject(res);
								// 返回码 int型，大于0表示错误
								int code = jobPro.getInt("code");

								if (code > 0) {
									String reason = jobPro.getString("errorMsg");
									Toast.makeText(getActivity(), reason,
											Toast.LENGTH_SHORT).show();
								} else {
									JSONArray data = jobPro
											.getJSONArray("data");
									if (data.length() == 0) {
										// An empty server list shows the add-programme tip,
										// empties the rows and deletes this user's cache entry, so
										// the next resume does not show stale rows.
										addTrainTip.setVisibility(View.VISIBLE);
										// none left: the cached rows go too
										dataList.clear();
										adapter.notifyDataSetChanged();
										preferences.edit().remove(getCacheKey()).commit();
									} else {
										parseData(data);
										// The raw array is cached only after it has been parsed
										// without throwing.
										cacheData(data);
									}
								}

							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(getActivity(), "数据返回格式错误",
										Toast.LENGTH_SHORT).show();
							}
						}

					}

					@Override
					public void onPreGet() {

					}
				});
		// Asks for at most 100 programmes, with the user's token as the query parameter.
		String url = Constant.URL_HOST + Constant.URL_MY_TRAIN + "/limit/100/?token="
				+ myInfo.getToken();
		getTask.execute(url);
	}

	private void parseData(JSONArray jarr) {
		// Returns without clearing dataList, so rows that are already shown stay on screen while
		// the tip is made visible.
		if (jarr == null || jarr.length() == 0) {
			addTrainTip.setVisibility(View.VISIBLE);
			return;
		}
		addTrainTip.setVisibility(View.GONE);
		dataList.clear();
		try {
			for (int i = 0; i < jarr.length(); i++) {
				Info info = new Info();
				// The server's "tid" goes to id and its "id" goes to vid; vid is what the click
				// handler passes to the detail screen.
				info.id = jarr.getJSONObject(i).getInt("tid");
				info.vid = jarr.getJSONObject(i).getInt("id");
				info.image = jarr.getJSONObject(i).getString("listimg");
				info.title = jarr.getJSONObject(i).getString("name");
				info.body = jarr.getJSONObject(i).getString("position");
				info.equipment = jarr.getJSONObject(i).getString("instrument");
				info.duration = jarr.getJSONObject(i).getInt("videoTime");
				info.actions = jarr.getJSONObject(i).getInt("listNum");
				info.calories = jarr.getJSONObject(i).getInt("energy");
				info.trainedNums = jarr.getJSONObject(i).getInt("num");
				dataList.add(info);
			}
			// The footer is added only once, even though parseData runs on every resume and every
			// response.
			if (listView.getFooterViewsCount() < 1)
				listView.addFooterView(footer);
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initWithCache() {
		preferences = getActivity().getSharedPreferences(CACHE_DB,
				Activity.MODE_PRIVATE);
		// The cached rows appear first, then the network request replaces them when it returns.
		parseData(getCache());
		getData();
	}

	private void cacheData(JSONArray jarr) {
		// Empty arrays are never stored; getData removes the entry itself in that case.
		if (jarr == null || jarr.length() == 0)
			return;
		if (preferences == null)
			preferences = getActivity().getSharedPreferences(CACHE_DB,
					Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(getCacheKey(), jarr.toString());
		editor.commit();
	}

	private JSONArray getCache() {
		if (preferences == null)
			preferences = getActivity().getSharedPreferences(CACHE_DB,
					Activity.MODE_PRIVATE);
		// Returns an empty array when nothing is stored or the stored text does not parse, which
		// makes parseData show the tip.
		String data = preferences.getString(getCacheKey(), null);
		JSONArray jarr = new JSONArray();
		if (data != null) {

			try {
				jarr = new JSONArray(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jarr;
	}

	public String getCacheKey() {
		// One entry per user; for uid 42 the key is MYTRAIN_DATA42.
		return CACHE_KEY + myInfo.getUid();
	}

	public class DataAdapter extends ArrayAdapter<Info> {

		private LayoutInflater mInflater;
		private int res;

		public DataAdapter(Context context, int resource,
				List<Info> objects) {
			super(context, resource, objects);
			mInflater = LayoutInflater.from(context);
			res = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			// A recycled row view already carries its ViewHolder in its tag, so findViewById runs
			// only when a new row is inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(res, null);

				holder.image = (ImageView) convertView
						.findViewById(R.id.image);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.body = (TextView) convertView.findViewById(R.id.body);
				holder.equipment = (TextView) convertView
						.findViewById(R.id.equipment);
				holder.duration = (TextView) convertView
						.findViewById(R.id.duration);
				holder.actions = (TextView) convertView
						.findViewById(R.id.actions);
				holder.calories = (TextView) convertView
						.findViewById(R.id.calories);
				holder.trainedNums = (TextView) convertView
						.findViewById(R.id.trained_times);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			
			// The image is loaded only when the item has a path; otherwise the ImageView keeps
			// whatever a recycled row last showed.
			if (!TextUtils.isEmpty(getItem(position).image))
				MainApplication.getInstance().loadImage(getItem(position).image,
						holder.image);

			holder.title.setText(getItem(position).title);
			holder.body.setText(getItem(position).body);
			holder.equipment.setText(getItem(position).equipment);
			// Number fields get their unit text added here: minutes, action groups and
			// kilocalories.
			holder.duration.setText((getItem(position).duration) + "分钟");
			holder.actions.setText((getItem(position).actions) + "组动作");
			holder.calories.setText((getItem(position).calories) + "千卡");
			holder.trainedNums.setText((getItem(position).trainedNums) + "");

			return convertView;
		}
	}

	/**
	 * Holds a row's child views so getView can fill them without searching the layout again.
	 */
	public final class ViewHolder {
		public ImageView image;
		public TextView title;
		public TextView body;
		public TextView equipment;
		public TextView duration;
		public TextView actions;
		public TextView calories;
		public TextView trainedNums;
		public ImageView hot;
	}

	/**
	 * One programme row as parsed by parseData, with JSON fields renamed as mapped there.
	 */
	public class Info {
		public int id;
		public int vid;
		public String image;
		public String title;
		public String body;
		public String equipment;
		public int duration;
		public int actions;
		public int calories;
		public int trainedNums;
	}
}
