/*
 * Shows a paged list of training programmes fetched by HTTP POST, and opens the details screen for
 * the one tapped. Each response is parsed into Info objects that are appended to dataList, which
 * backs DataAdapter. Scrolling to the end calls getData again. That call sends the smallest id
 * seen so far as lastId. The isLoading and isMore flags make sure only one request runs at a time
 * and that loading stops after an empty page.
 */
package cn.galdarix.main.activity;


import cn.galdarix.main.Constant;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.task.HttpPostTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainListActivity extends BaseActivity {
	
	/**
	 * Backs the adapter. Pages are only ever appended to it, never cleared.
	 */
	private List<Info> dataList;
	private DataAdapter adapter;
	private View footerView;
	private ListView listView;
	/**
	 * Smallest programme id received so far, and 0 before the first page. For example, a page with
	 * ids 90, 88 and 85 leaves 85 here, and the next request asks for items after lastId=85.
	 */
	private int minid;
	/**
	 * Set before a request is posted and cleared on every path through onResult, so repeated
	 * onScroll calls cannot start overlapping requests.
	 */
	private boolean isLoading = false;
	/**
	 * Becomes false once the server returns an empty data array. From then on getData does
	 * nothing.
	 */
	private boolean isMore = true;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_list);
		listView = (ListView) findViewById(R.id.list);
		footerView = View.inflate(this, R.layout.refresh_listview_footer, null);
		// An empty header shifts every row's position by one. Its item is null, which is why the
		// click handler checks for null.
		listView.addHeaderView(new View(this));
		dataList = new ArrayList<Info>();
		adapter = new DataAdapter(this, R.layout.row_train_list, dataList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (parent.getAdapter().getItem(position) == null) // the header and the loading footer carry no programme
					return;
				// The position is taken from the list's wrapping adapter, so the header offset is
				// already accounted for.
				int videoId = ((Info) parent.getAdapter().getItem(position)).id;
				Intent intent = new Intent(TrainListActivity.this, TrainDetailsActivity.class);
				intent.putExtra("vid", videoId);
				intent.putExtra("isAdded", ((Info) parent.getAdapter().getItem(position)).isAdded == 1);
				startActivity(intent);
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// The header alone makes total 1, so this never fires on the empty list; onCreate
				// loads the first page itself. After that, it fires when the last row becomes
				// visible.
				if (total > 1 && first + visible >= total) getData();
			}
		});
		getData();
	}

	public void getData() {
		if (!isLoading && isMore) {
			isLoading = true;
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("lastId", minid + ""));
			paramList.add(new BasicNameValuePair("limit", "50"));
			// The token comes from the logged-in user held by MainApplication.
			paramList.add(new BasicNameValuePair("token", MainApplication.getInstance().getMyInfo().getToken()));
			HttpPostTask task = new HttpPostTask(this, paramList, new HttpPostTask.OnPostListener() {
				@Override
				public void onPrePost() {
					// The footer stays visible while the request is in flight, and onResult
					// removes it before anything else.
					listView.addFooterView(footerView);
				}
				@Override
				public void onResult(String result) {
					listView.removeFooterView(footerView);
					if (result != null) {
						JSONObject jsonObj;
						try {
							jsonObj = new JSONObject(result);
							int resultCode = jsonObj.getInt("code");
							// A positive code carries a server message. isLoading is reset but
							// isMore is kept, so a later scroll retries.
							if (resultCode > 0) {
								Toast.makeText(TrainListActivity.this, jsonObj.getString("errorMsg"), 
										Toast.LENGTH_SHORT).show();
								isLoading = false;
								return;
							}
							JSONArray jsonArr = jsonObj.getJSONArray("data");
							if (jsonArr.length() == 0) {
								isMore = false;
								isLoading = false;
								return;
							}
							for (int i = 0; i < jsonArr.length(); i++) {
								Info info = new Info();
								info.id = jsonArr.getJSONObject(i).getInt("id");
								info.image = jsonArr.getJSONObject(i).getString("listimg");
								info.title = jsonArr.getJSONObject(i).getString("name");
								info.body = jsonArr.getJSONObject(i).getString("position");
								info.equipment = jsonArr.getJSONObject(i).getString("instrument");
								info.difficulty = jsonArr.getJSONObject(i).getString("difficult");
								info.isAdded = jsonArr.getJSONObject(i).getInt("isAdd");
								info.duration = jsonArr.getJSONObject(i).getInt("videoTime");
								info.calories = jsonArr.getJSONObject(i).getInt("energy");
								info.amount = jsonArr.getJSONObject(i).getInt("num");
								dataList.add(info);
								// Zero counts as unset, so the first item seeds minid and each
								// later item can only lower it.
								minid = (minid != 0) ? Math.min(minid, info.id) : info.id;
							}
							adapter.notifyDataSetChanged();
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(TrainListActivity.this, "数据返回格式错误", 
									Toast.LENGTH_SHORT).show();
						}
					}
					// A null result just clears the flag, which lets the next scroll to the end
					// try again.
					isLoading = false;
				}
			});
			String url = Constant.URL_HOST + Constant.URL_TRAIN_LIST;
			task.execute(url);
		}
	}
	
	/**
	 * Fills row_train_list rows from Info items, reusing recycled rows through the ViewHolder
	 * stored in each row's tag.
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
			if (v == null) {
				holder = new ViewHolder();
				v = mInflater.inflate(res, null);
				holder.image = (ImageView) v.findViewById(R.id.image);
				holder.hot = (ImageView) v.findViewById(R.id.hot);
				holder.title = (TextView) v.findViewById(R.id.title);
				holder.body = (TextView) v.findViewById(R.id.body);
				holder.equipment = (TextView) v.findViewById(R.id.equipment);
				holder.duration = (TextView) v.findViewById(R.id.duration);
				holder.actions = (TextView) v.findViewById(R.id.actions);
				holder.calories = (TextView) v.findViewById(R.id.calories);
				holder.amount = (TextView) v.findViewById(R.id.amount);
				holder.isAdded = (TextView) v.findViewById(R.id.is_add);
				holder.difficulty = (TextView) v.findViewById(R.id.difficulty);
				v.setTag(holder);
			}
			else {
				holder = (ViewHolder) v.getTag();
			}
			
			// The image load is skipped when the URL is empty.
			if (!TextUtils.isEmpty(this.getItem(position).image)) {
				MainApplication.getInstance().loadImage(
						this.getItem(position).image, holder.image);
			}
			holder.title.setText(this.getItem(position).title);
			holder.body.setText(this.getItem(position).body);
			holder.equipment.setText(this.getItem(position).equipment);
			holder.duration.setText(this.getItem(position).duration + "分钟");
			holder.calories.setText(this.getItem(position).calories + "千卡");
			holder.amount.setText("已有" + this.getItem(position).amount + "人参加训练");
			// Only isAdded equal to 1 shows the label; any other value blanks it.
			holder.isAdded.setText(this.getItem(position).isAdded == 1 ? "已参加" : "");
			holder.difficulty.setText(this.getItem(position).difficulty);
			return v;
		}
	}
	
	/**
	 * Holds the child views of one row so they are looked up only when the row is first inflated.
	 */
	public final class ViewHolder {
		public ImageView image;
		public ImageView hot;
		public TextView title;
		public TextView body;
		public TextView equipment;
		public TextView difficulty;
		public TextView isAdded;
		public TextView duration;
		public TextView actions;
		public TextView calories;
		public TextView amount;
	}
	
	/**
	 * One programme as parsed from a data entry. Its JSON keys are id, listimg, name, position,
	 * instrument, difficult, isAdd, videoTime, energy and num, in field order, with actions left
	 * unset.
	 */
	public class Info {
		public int id;
		public String image;
		public String title;
		public String body;
		public String equipment;
		public String difficulty;
		public int isAdded;
		public int duration;
		public int actions;
		public int calories;
		public int amount;
	}
}
