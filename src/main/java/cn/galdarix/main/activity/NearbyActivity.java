/*
 * Lists users near the device, fetched from the app's server in pages of up to limit rows whenever
 * the list is scrolled to its end. getData sends one request at a time, guarded by isLoading and
 * isMore. Its listener appends the parsed rows and keeps the last row's distance to send with the
 * next request. The popup menu switches a gender filter; each filter method resets paging and
 * empties the list before loading again, and a page that arrives for the old filter is discarded.
 */
package cn.galdarix.main.activity;


import cn.galdarix.main.Constant;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.domain.User;
import cn.galdarix.main.task.HttpGetTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AROUND PEOPLE
 * 
 */
public class NearbyActivity extends BaseActivity {

	private ImageView seGenderView;
	private ListView listView;
	/**
	 * The device coordinates are read once in onCreate and sent with every request; nothing here
	 * refreshes them later.
	 */
	private double lat;
	private double lng;
	private View footerView;
	private List<Info> dataList;
	private DataAdapter adapter;
	private boolean isLoading = false;
	/**
	 * Cleared when a page is short or holds a row beyond 5000; set again only when the gender
	 * filter changes.
	 */
	private boolean isMore = true;
	/**
	 * 0 for everyone, 1 for men, 2 for women, as the filter methods set it and the request sends
	 * it.
	 */
	private int gender = 0;
	private PopupMenu mPopupMenu;
	/**
	 * The distance of the last row parsed, sent as the distance parameter of the next request; 0
	 * asks for the first page. A page ending with a row at 820 makes the next request send
	 * distance=820.
	 */
	private int distance;
	private int limit = 50;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby);
		
		listView = (ListView) findViewById(R.id.list);
		seGenderView = (ImageView) findViewById(R.id.search_gender);
		footerView = View.inflate(this, R.layout.refresh_listview_footer, null);
		mPopupMenu = new PopupMenu(this);
		
		lat = MainApplication.getInstance().getLat();
		lng = MainApplication.getInstance().getLng();
		
		dataList = new ArrayList<Info>();
		// The empty header row counts in totalItemCount and shifts every data position by one,
		// which is why onItemClick reads items through parent.getAdapter().
		listView.addHeaderView(new View(this));
		adapter = new DataAdapter(this, R.layout.row_nearby, dataList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Info info = (Info) parent.getAdapter().getItem(position);
				if (info == null) // the header and footer rows carry no user
					return;
				String uid = info.getUid();
				Intent intent = new Intent(NearbyActivity.this, UserInfoActivity.class);
				intent.putExtra("uid", uid);
				startActivity(intent);
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// If the user scrolls to the lowest, load more data
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					getData();
				}
			}
		});
	}

	public class PopupMenu extends PopupWindow {

		public PopupMenu(Context mContext) {
			View view = View.inflate(mContext, R.layout.nearby_popup_menu, null);
			setContentView(view);
			setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			// The semi-transparent background, together with the focusable and outside-touchable
			// settings, lets a touch outside the menu close it.
			setBackgroundDrawable(new ColorDrawable(0xb0000000));
			setAnimationStyle(R.style.AnimBottom);
			setFocusable(true);
			setOutsideTouchable(true);

		}
	}

	public void popup(View view) {
		if(mPopupMenu.isShowing())
			mPopupMenu.dismiss();
		else
			mPopupMenu.showAtLocation(view, Gravity.BOTTOM, 0, 0);
	}
	
	public void onlyBoys(View view) {

		// Acts only when the filter actually changes: the list is emptied and distance reset to 0
		// so paging starts over. If a request is still pending, getData returns at once, and the
		// pending result reloads for the new filter instead.
		if (gender != 1) {
			seGenderView.setImageResource(R.drawable.gender_man);
			gender = 1;
			distance = 0;
			isMore = true;
			dataList.clear();
			adapter.notifyDataSetChanged();

			getData();
		}
		mPopupMenu.dismiss();
	}

	public void onlyGirls(View view) {
		
		if (gender != 2) {
			seGenderView.setImageResource(R.drawable.gender_woman);
			gender = 2;
			distance = 0;
			isMore = true;
			dataList.clear();
			adapter.notifyDataSetChanged();

			getData();
		}
		mPopupMenu.dismiss();
	}

	public void allPeople(View view) {

		if (gender != 0) {
			seGenderView.setImageBitmap(null);
			gender = 0;
			distance = 0;
			isMore = true;
			dataList.clear();
			adapter.notifyDataSetChanged();
	
			getData();
		}
		mPopupMenu.dismiss();
	}
	
	public void cancel(View view) {
		mPopupMenu.dismiss();
	}
	
	private class ViewHolder {
		public ImageView avatar;
		public TextView nick;
		public ImageView gender;
		public TextView signature;
		public TextView age;
		public TextView star;
		public TextView distance;
	}
	
	private class Info extends User {
		private int distance;
		public void setDistance(int dis) {
			this.distance = dis;
		}
		public int getDistance() {
			return distance;
		}
	}
	
	private class DataAdapter extends ArrayAdapter<Info> {

		private LayoutInflater mInflater;
		private int res;

		public DataAdapter(Context context, int resource, List<Info> objects) {
			super(context, resource, objects);
			res = resource;
			mInflater = LayoutInflater.from(context);
		}

		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder holder;
			if (v == null) {
				v = mInflater.inflate(res, null);
				holder = new ViewHolder();
				holder.avatar = (ImageView) v.findViewById(R.id.avatar);
				holder.gender = (ImageView) v.findViewById(R.id.gender);
				holder.nick = (TextView) v.findViewById(R.id.nickname);
				holder.signature = (TextView) v.findViewById(R.id.signature);
				holder.age = (TextView) v.findViewById(R.id.age);
				holder.star = (TextView) v.findViewById(R.id.star);
				holder.distance = (TextView) v.findViewById(R.id.distance);
				
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			
			if(getItem(position).getAvatar() != null) {
				MainApplication.getInstance().loadImage(
						getItem(position).getAvatar(), holder.avatar);
			}
			
			int genderRid;
			// Any gender value other than 1 gets the woman icon.
			if (getItem(position).getGender() == 1) {
				genderRid = R.drawable.gender_man;
			} else {
				genderRid = R.drawable.gender_woman;
			}

			if (!TextUtils.isEmpty(getItem(position).getSignature())) {
				holder.signature.setVisibility(View.VISIBLE);
				holder.signature.setText(getItem(position).getSignature());
			} else {
				holder.signature.setVisibility(View.GONE);
			}
			
			int distance = getItem(position).getDistance();
			String s;
			// Under 1000 the value is shown as it is with 米, otherwise divided by 1000.0: 820
			// gives 820米, 1500 gives 1.5公里, 1234 gives 1.234公里.
			if(distance < 1000)
				s = distance + "米";
			else {
				s = distance/1000.0 + "公里";
			}
			holder.distance.setText(s);
			holder.gender.setImageResource(genderRid);
			holder.nick.setText(getItem(position).getNick());
			holder.age.setText(getItem(position).getAge());
			holder.star.setText(getItem(position).getStar());
			
			return v;
		}
	}
	
	public void getData() {

		// Scroll callbacks arrive often, so this guard keeps requests to one at a time and stops
		// them after the last page.
		if (!isLoading && isMore) {
			isLoading = true;
			// The filter at send time is captured so onResult can tell whether the user switched
			// filters in the meantime.
			final int askedGender = gender;
			HttpGetTask task = new HttpGetTask(NearbyActivity.this,
					new HttpGetTask.OnGetListener() {

						@Override
						public void onPreGet() {
							listView.addFooterView(footerView);
						}

						@Override
						public void onResult(String result) {
							// The footer row is removed first on every result, including errors
							// and discarded pages.
							listView.removeFooterView(footerView);
							if (askedGender != gender) { // the filter changed while loading: this page is of the old one
								isLoading = false;
								getData();
								return;
							}
							if (result != null) {
								try {
									JSONObject jsonObj = new JSONObject(result);
									int resultCode = jsonObj.getInt("code");
									// A positive code is a server error: its message is shown and
									// isMore stays set, so a later scroll sends the same request
									// again.
									if (resultCode > 0) {
										Toast.makeText(NearbyActivity.this, 
												jsonObj.getString("errorMsg"), 
												Toast.LENGTH_SHORT).show();
										isLoading = false;
										return;
									}
									JSONArray jsonArr = jsonObj.getJSONArray("data");
									// A short page means the server has nothing more: 37 rows with
									// limit 50 ends paging once these rows are handled.
									if(jsonArr.length() < limit) {
										isMore = false;
									}
									for (int i = 0; i < jsonArr.length(); i++) {

										Info info = new Info();
										info.setUid(jsonArr.getJSONObject(i).getString("uid"));
										info.setAvatar(jsonArr.getJSONObject(i).getString("avatar"));
										info.setNick(jsonArr.getJSONObject(i).getString("nickname"));
										info.setBirth(jsonArr.getJSONObject(i).getString("birth"));
										info.setSignature(jsonArr.getJSONObject(i).getString("signature"));
										info.setGender(jsonArr.getJSONObject(i).getInt("gender"));
										info.setDistance(jsonArr.getJSONObject(i).getInt("distance"));
										// distance is updated even for rows that are then skipped,
										// so the next request continues after the last row the
										// server sent.
										distance = info.getDistance();
										// Rows beyond 5000 are dropped, and loading stops after
										// this page. Rows with an empty nickname never show up.
										if(distance > 5000) {
											isMore = false;
										} else if (!TextUtils.isEmpty(info.getNick())) {
											dataList.add(info);
										}
									}
									adapter.notifyDataSetChanged();
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(NearbyActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
									isLoading = false;
									return;
								}
							}
							// Also reached when result is null; then nothing is added and isMore
							// is left as it was.
							isLoading = false;
						}
					});
			// The query carries the page size, the device position, the filter and the distance
			// cursor, e.g. ?limit=50&lat=…&lng=…&gender=2&distance=0 for a first page of women.
			String url = Constant.URL_HOST + Constant.URL_NEARBY + "?limit=" + limit
					+ "&lat=" + lat + "&lng=" + lng + "&gender=" + gender
					+"&distance=" + distance;
			task.execute(url);
		}
	}
}
