/*
 * Shows the friend-request and notification list stored by InviteMessgeDao and fills in each
 * sender's nickname and avatar. onCreate loads the messages and joins their sender ids into
 * uidStr. It then runs initWithLocalUserInfo, which copies cached names and avatars from UserDao
 * onto the messages, and after that getRemoteUserInfo. getRemoteUserInfo posts uidStr to the
 * server, saves the returned users to UserDao and calls initWithLocalUserInfo again, so the
 * freshly saved data reaches the list. The adapter is bound to msgsList itself, so changing the
 * list entries and calling notifyDataSetChanged is enough to refresh the rows.
 */
package cn.galdarix.main.activity;


import cn.galdarix.main.Constant;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.adapter.NewFriendsMsgAdapter;
import cn.galdarix.main.db.InviteMessgeDao;
import cn.galdarix.main.db.UserDao;
import cn.galdarix.main.domain.InviteMessage;
import cn.galdarix.main.domain.User;
import cn.galdarix.main.task.HttpPostTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 申请与通知
 */
public class NewFriendsMsgActivity extends BaseActivity {
	private ListView listView;
	private  List<InviteMessage> msgsList;
	private NewFriendsMsgAdapter adapter;
	private View loading;
	/**
	 * Comma-joined sender ids of all messages, or null when there are none; both the local lookup
	 * and the server request use it.
	 */
	private String uidStr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_friends_msg);
		listView = (ListView) findViewById(R.id.list);
		loading = findViewById(R.id.ll_loading);
		//获取申请列表
		InviteMessgeDao dao = new InviteMessgeDao(this);
		msgsList = dao.getMessagesList();
		for(InviteMessage msg : msgsList){
			// The first id is taken as is and later ones are appended after a comma, so senders
			// "a", "b", "c" give "a,b,c" with no leading comma.
			uidStr = uidStr == null ? msg.getFrom() : uidStr+","+msg.getFrom();
		}
		adapter = new NewFriendsMsgAdapter(this, 1, msgsList);
		listView.setAdapter(adapter);
		// Opening this screen counts as reading the invites, so the application-wide unread
		// counter is cleared.
		MainApplication.unreadInviteMsg = 0;
		// Cached data is applied first so rows show names at once; the remote call only refreshes
		// them later.
		initWithLocalUserInfo();
		getRemoteUserInfo();

	}
	
	/**
	 * Fetches the users whose ids are in uidStr and puts their nick and avatar onto matching
	 * messages. Messages with no cached user keep their current values. Does nothing when there
	 * are no ids or no cached users.
	 */
	private void initWithLocalUserInfo(){
		if(uidStr!=null){
			UserDao userDao = new UserDao(this);
			Map<String, User> users = userDao.getUserMap(uidStr);

			if(!users.isEmpty()){
				for(int i=0;i<msgsList.size();i++){
					InviteMessage msg = msgsList.get(i);
					String uid = msg.getFrom();
					User user = users.get(uid);
					if(user != null){
						msg.setNick(user.getNick());
						msg.setAvatar(user.getAvatar());
					}
					msgsList.set(i , msg);
				}
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	public void getRemoteUserInfo(){
		// With no messages there is nothing to ask the server for, so the spinner is hidden and no
		// request is made.
		if(uidStr == null){
			loading.setVisibility(View.GONE);
			return;
		}
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("uid", uidStr));
		HttpPostTask task = new HttpPostTask(this, paramList, new HttpPostTask.OnPostListener() {
			@Override
			public void onResult(String result) {
				loading.setVisibility(View.GONE);
				try {
					if (result != null) {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						// Only code 0 is parsed. Any other code, or a null result, leaves the list
						// as it is and shows no message.
						if(resultCode==0){ //成功
							List<User> contactList = new ArrayList<User>();
							JSONArray data = jsonObj.getJSONArray("data");
							for(int i=0;i<data.length();i++) {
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
								// The friend flag comes from the application's own friend check,
								// not from the server reply.
								info.setFriend(MainApplication.getInstance().isFriend(info.getUid()) ? 1 : 0);
								contactList.add(info);
							}

							// The data is saved first because initWithLocalUserInfo reads users
							// back from UserDao, not from contactList.
							UserDao userDao = new UserDao(NewFriendsMsgActivity.this);
							userDao.saveUserList(contactList);
							
							//重新初始化一下取到头像
							initWithLocalUserInfo();
						} 
					}
				} catch (JSONException e) {
					// Any missing or mistyped field in any entry throws here, so that whole reply
					// is dropped and nothing is saved.
					e.printStackTrace();
					Toast.makeText(NewFriendsMsgActivity.this,
						"数据返回格式错误", Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void onPrePost() {
				loading.setVisibility(View.VISIBLE);
			}
		});
		
		String url = Constant.URL_HOST + Constant.URL_GET_MULTI_USERINFO;
		task.execute(url);
	}
}
