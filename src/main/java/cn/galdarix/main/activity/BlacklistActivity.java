/*
 * Lists the users blocked in the chat SDK, with tap-to-view profile and long-press removal.
 * onCreate joins the blocked usernames into a comma-separated uidStr, shows cached profiles from
 * UserDao sorted by getNickOrUid, and then calls getMultiUserInfo. That method fetches fresh
 * profiles from the server, refills dataList in place, saves them to the database, re-sorts and
 * notifies the adapter. dataList is the adapter's own backing list, so both the refresh and
 * adapter.remove change the same list.
 */
package cn.galdarix.main.activity;


import cn.galdarix.main.Constant;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.db.UserDao;
import cn.galdarix.main.domain.User;
import cn.galdarix.main.task.HttpGetTask;

import com.easemob.chat.EMContactManager;
import com.easemob.exceptions.EaseMobException;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlacklistActivity extends BaseActivity {
	private ListView listView;
	private BlacklistAdapater adapter;
	private List<User> dataList;
	private String uidStr;
	private View loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_black_list);
		
		loading = findViewById(R.id.ll_loading);
		listView = (ListView) findViewById(R.id.list);

		// The SDK's blacklist usernames are used directly as uids for the database and server
		// lookups.
		List<String> blacklist = EMContactManager.getInstance().getBlackListUsernames();

		if (blacklist != null && !blacklist.isEmpty()) {
			// Joins the usernames with commas: ["a","b","c"] becomes "a,b,c". Starting from null
			// avoids a leading comma.
			uidStr = null;
			for(String uid:blacklist) {
				uidStr = uidStr != null ? uidStr+","+uid:uid;
			}

			UserDao userDao = new UserDao(this);
			// Cached local profiles fill the list first, before the network refresh.
			dataList = userDao.getUserList(uidStr);
			// Plain String comparison of getNickOrUid, so the order is case-sensitive and by code
			// point.
			Collections.sort(dataList, new Comparator<User>() {
				@Override
				public int compare(User lhs, User rhs) {
					return lhs.getNickOrUid().compareTo(rhs.getNickOrUid());
				}
			});
			
			// The ArrayAdapter keeps a reference to dataList, so later clear/add calls on dataList
			// show up after notifyDataSetChanged.
			adapter = new BlacklistAdapater(this, R.layout.row_contact,
					dataList);
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					User user = (User) parent.getAdapter().getItem(position);
					Intent intent = new Intent(BlacklistActivity.this,UserInfoActivity.class);
					intent.putExtra("uid", user.getUid());
					startActivity(intent);
				}
			});
			
			getMultiUserInfo();
		} else {
			// There is nothing to load, so the spinner is hidden and no adapter is created.
			loading.setVisibility(View.GONE);
		}

		// A long-press on a row opens the remove_from_blacklist menu.
		registerForContextMenu(listView);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		getMenuInflater().inflate(R.menu.remove_from_blacklist, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.remove) {
			// The position from the context menu info selects the adapter row that was
			// long-pressed.
			final User tobeRemoveUser = adapter.getItem(((AdapterContextMenuInfo) item.getMenuInfo()).position);
			removeOutBlacklist(tobeRemoveUser);

			return true;
		}
		
		return super.onContextItemSelected(item);
	}

	void removeOutBlacklist(final User tobeRemoveUser) {
		try {
			// The SDK removal runs first, and the row is dropped only if it succeeds. On
			// EaseMobException the row stays and a toast is posted to the UI thread.
			EMContactManager.getInstance().deleteUserFromBlackList(tobeRemoveUser.getUid());
			adapter.remove(tobeRemoveUser);
		} catch (EaseMobException e) {
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "移出失败", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Inflates the row_contact layout and caches its child views in a ViewHolder stored as the
	 * view's tag.
	 */
	private class BlacklistAdapater extends ArrayAdapter<User> {

		private LayoutInflater layoutInflater;
		private int res;

		public BlacklistAdapater(Context context, int resourceId,
				List<User> objects) {
			super(context, resourceId, objects);
			res = resourceId;
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated and looked up once; recycled rows reuse the holder from their
			// tag and skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(res, null);
				holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				holder.nick = (TextView) convertView.findViewById(R.id.name);
				holder.signature = (TextView) convertView.findViewById(R.id.signature);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			User user = getItem(position);
			holder.nick.setText(user.getNick());
			holder.signature.setText(user.getSignature());
			
			// The avatar is requested only when its URL is non-empty.
			if(!TextUtils.isEmpty(user.getAvatar())){
				MainApplication.getInstance().loadImage(user.getAvatar(), holder.avatar);
			}

			return convertView;
		}
	}

	public class ViewHolder {
		ImageView avatar;
		TextView nick;
		TextView signature;
	}
	
	/**
	 * Requests profiles for every blacklisted uid in a single GET. It does nothing when uidStr is
	 * null, which is the empty-blacklist case.
	 */
	public void getMultiUserInfo(){

		if(uidStr != null) {
			HttpGetTask task = new HttpGetTask(this, new HttpGetTask.OnGetListener() {
				
				@Override
				public void onPreGet() {
					loading.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onResult(String result) {
					loading.setVisibility(View.GONE);
					try {
						if(result != null){
							JSONObject jsonObj = new JSONObject(result);					
							int resultCode = jsonObj.getInt("code");	
							// Only code 0 counts as success; other codes leave the cached list
							// unchanged.
							if(resultCode == 0){
								// Clears in place, not by reassignment, so the adapter keeps the
								// same list.
								dataList.clear();
								JSONArray data = jsonObj.getJSONArray("data");
								
								// Every field is read with a getter that throws when the key is
								// missing; any absent key throws a JSONException, which is caught
								// below and shown as a format-error toast.
								for(int i=0; i<data.length(); i++){
									User info = new User();
									info.setUid(data.getJSONObject(i).getString("uid"));
									info.setAvatar(data.getJSONObject(i).getString("avatar"));
									info.setNick(data.getJSONObject(i).getString("nickname"));
									info.setBirth(data.getJSONObject(i).getString("birth"));
									info.setCity(data.getJSONObject(i).getString("city"));
									info.setCityCode(data.getJSONObject(i).getString("cityCode"));
									info.setDistrict(data.getJSONObject(i).getString("district"));
									info.setSignature(data.getJSONObject(i).getString("signature"));
									info.setFrontCover(data.getJSONObject(i).getString("frontCover"));
									info.setLat(data.getJSONObject(i).getDouble("lat"));
									info.setLng(data.getJSONObject(i).getDouble("lng"));
									info.setGender(data.getJSONObject(i).getInt("gender"));
									info.setHeight(data.getJSONObject(i).getInt("height"));
									info.setWeight(data.getJSONObject(i).getInt("weight"));
									info.setLevel(data.getJSONObject(i).getInt("level"));
									info.setUtype(data.getJSONObject(i).getInt("utype"));
									// Stored as 1 or 0 according to the application's friend
									// lookup for this uid.
									info.setFriend(MainApplication.getInstance().isFriend(info.getUid()) ? 1 : 0);
									dataList.add(info);
								}
								
								// save to db
								UserDao userDao = new UserDao(BlacklistActivity.this);
								// Refreshes the local cache that onCreate reads the next time the
								// screen opens.
								userDao.saveUserList(dataList);
								
								Collections.sort(dataList, new Comparator<User>() {
									@Override
									public int compare(User lhs, User rhs) {
										return lhs.getNickOrUid().compareTo(rhs.getNickOrUid());
									}
								});
								
								adapter.notifyDataSetChanged();
							}
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(BlacklistActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
					}
				}
			});
			

			// For example, "?uid=a,b,c" for three blocked users.
			String url = Constant.URL_HOST + Constant.URL_GET_MULTI_USERINFO + "?uid="+uidStr;
			task.execute(url);
		}
		
	}
}
