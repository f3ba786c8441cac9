/*
 * Hosts the app's main screen, a five-tab pager, and wires the chat SDK into it. On a normal start
 * it may re-login to the app server, builds the tabs, registers receivers and listeners for
 * messages, acks, commands, contacts, connection and groups, and only then calls setAppInited,
 * followed by a version check. Incoming events are stored as invite messages or synthetic chat
 * messages, trigger background user-profile fetches into UserDao, and end in updateUnreadLabel.
 * The isConflict flag, set when the account conflict dialog shows, survives recreation so a
 * rebuilt activity goes straight to login instead of rebuilding the UI.
 */
package cn.galdarix.main.activity;


import cn.galdarix.main.Constant;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.activity.fitutils.CoachApproveinfo;
import cn.galdarix.main.db.InviteMessgeDao;
import cn.galdarix.main.db.UserDao;
import cn.galdarix.main.domain.InviteMessage;
import cn.galdarix.main.domain.User;
import cn.galdarix.main.fragment.AllZoneFragment;
import cn.galdarix.main.fragment.MainVideoListFragment;
import cn.galdarix.main.fragment.MyTrainFragment;
import cn.galdarix.main.fragment.MyInfoFragment;
import cn.galdarix.main.fragment.TrainVideoListFragment;
import cn.galdarix.main.fragment.VideoListFragment;
import cn.galdarix.main.service.UpdateService;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.utils.CheckVersion;
import cn.galdarix.main.utils.CommonUtils;
import cn.galdarix.main.widget.NoScrollViewPager;

import com.easemob.EMConnectionListener;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMContactListener;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMNotifier;
import com.easemob.chat.GroupChangeListener;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.EMLog;
import com.easemob.util.NetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页面
 */
public class MainActivity extends BaseActivity {
	protected static final String TAG = "MainActivity";
	// 标题
	private TextView message_title;
	/**
	 * A single badge image with no number; updateUnreadLabel shows it whenever pending invitations
	 * plus unread chat messages exceed zero.
	 */
	private ImageView unreadLabel;
	/**
	 * Assigned only on onCreate's normal branch, giving other classes a handle on this activity.
	 */
	public static MainActivity instance;

	// 视频列表界面
	private VideoListFragment videoListFragment;
	
	private MainVideoListFragment mainVideoFragemt;
	
	private TrainVideoListFragment trainFragment;
	// 发现/全部视频
	private AllZoneFragment allZoneFragment;
	// 我的信息
	private MyInfoFragment myinfoFragment;
	/**
	 * Pager pages in tab order: 0 show, 1 train, 2 discover, 3 my info, 4 my training; these
	 * indexes must stay aligned with mTabs and with the cases in onTabClicked.
	 */
	private Fragment[] fragments;
	private Button[] mTabs;
	/**
	 * Becomes true once the conflict dialog has been shown; onSaveInstanceState persists it and
	 * onResume reads it to skip the unread refresh and SDK resume.
	 */
	public boolean isConflict = false;

	private NoScrollViewPager mPager;

	
	private TextView errorText;
	/**
	 * 显示网络错误
	 */
	private RelativeLayout errorItem;

	/**
	 * Both DAOs are created only on onCreate's normal branch, the same branch that registers the
	 * listeners and receivers that use them.
	 */
	private InviteMessgeDao inviteMessgeDao;
	private UserDao userDao;
	/**
	 * The receivers and listeners are held in fields so onDestroy can unregister the exact
	 * instances that were registered.
	 */
	private NewMessageBroadcastReceiver msgReceiver;
	private MyConnectionListener connectionListener;
	private MyGroupChangeListener groupChangeListener;

	/**
	 * If the saved state says a conflict was already shown, the activity finishes and opens login
	 * without setting a layout or registering anything. Otherwise the view, DAOs, receivers and
	 * listeners are all set up before setAppInited, so the SDK starts delivering events only after
	 * something is listening.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 判断是不是重复登陆
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean("isConflict", false)) {
			finish();
			startActivity(new Intent(this, LoginActivity.class));
		} else {
			// The server login runs only when the app considers itself online; parseResult
			// refreshes or clears the stored profile from its reply.
			if (MainApplication.netWorkOnLine) {
				login();
			}
			setContentView(R.layout.activity_main);
			initView();
			instance = this;

			// A conflict extra in the launching intent shows the dialog unless it is already up;
			// onNewIntent applies the same test to later intents.
			if (getIntent().getBooleanExtra("conflict", false)
					&& !isConflictDialogShow)
				showConflictDialog();

			// 设置新消息提示音
			EMChatOptions options = EMChatManager.getInstance().getChatOptions();
			options.setNotifyRingUri(Uri.parse("android.resource://"
					+ getPackageName() + "/2131034112"));

			inviteMessgeDao = new InviteMessgeDao(this);
			userDao = new UserDao(this);
			// 注册一个接收消息的BroadcastReceiver
			msgReceiver = new NewMessageBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter(EMChatManager
					.getInstance().getNewMessageBroadcastAction());
			// Priority 3 makes this receiver run ahead of lower-priority receivers of the ordered
			// broadcast, which abortBroadcast can then stop.
			intentFilter.setPriority(3);
			registerReceiver(msgReceiver, intentFilter);

			// 注册一个ack回执消息的BroadcastReceiver
			IntentFilter ackMessageIntentFilter = new IntentFilter(EMChatManager
					.getInstance().getAckMessageBroadcastAction());
			ackMessageIntentFilter.setPriority(3);
			registerReceiver(ackMessageReceiver, ackMessageIntentFilter);

			// 注册一个透传消息的BroadcastReceiver
			IntentFilter cmdMessageIntentFilter = new IntentFilter(EMChatManager
					.getInstance().getCmdMessageBroadcastAction());
			cmdMessageIntentFilter.setPriority(3);
			registerReceiver(cmdMessageReceiver, cmdMessageIntentFilter);

			// setContactListener监听联系人的变化等
			EMContactManager.getInstance().setContactListener(
					new MyContactListener());
			// 注册一个监听连接状态的listener
			connectionListener = new MyConnectionListener();
			EMChatManager.getInstance().addConnectionListener(connectionListener);
			// 注册群聊相关的listener
			groupChangeListener = new MyGroupChangeListener();
			EMGroupManager.getInstance().addGroupChangeListener(groupChangeListener);

			// 通知sdk，UI 已经初始化完毕，注册了相应的receiver和listener, 可以接受broadcast了
			EMChat.getInstance().setAppInited();
			// Of the version-check callbacks only onNew acts: it stores the download URL and opens
			// a confirm dialog whose OK returns as NEW_VERSION in onActivityResult.
			CheckVersion.check(MainActivity.this, new CheckVersion.OnCheckVersion() {

				@Override
				public void onPreCheck() {

				}

				@Override
				public void onNoneNew() {
				}

				@Override
				public void onNew(String url, String msg) {
					apkUpdateUrl = url;
					Intent startIntent = new Intent(MainActivity.this, AlertDialog.class);
					startIntent.putExtra("title", "检测到新版本");
					startIntent.putExtra("cancel", true);
					// The regex matches a literal backslash followed by n, so an escaped line
					// break in the server text becomes a real newline in the dialog.
					startIntent.putExtra("msg", msg.replaceAll("\\\\n", "\n"));
					startIntent.putExtra("isMsgLeft", true);
					startIntent.putExtra("cancelText", "忽略");
					startIntent.putExtra("okText", "马上更新");
					startActivityForResult(startIntent, NEW_VERSION);
				}
			});
		}
	}

	/**
	 * Posts the saved mobile and plain-text password to the login URL; the reply, with the same
	 * credentials, goes to parseResult.
	 */
	private void login() {
		final String username = MainApplication.getInstance().getMyInfo().getMobile();
		final String password = MainApplication.getInstance().getMyInfo().getFirepassword();
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("mobile", username));
		paramList.add(new BasicNameValuePair("password", password));
		HttpPostTask postTask = new HttpPostTask(MainActivity.this, paramList, new HttpPostTask.OnPostListener() {

			@Override
			public void onPrePost() {
				
			}	
			

			@Override
			public void onResult(String resultStr) {
				parseResult(resultStr, username, password);
			}
		});
		String loginUrl = Constant.URL_HOST + Constant.URL_LOGIN;
		postTask.execute(loginUrl);
	}
	
	/**
	 * A null reply is ignored. A code above 0 is a failure: errorMsg is toasted, and only for the
	 * wrong-credentials message are both stored passwords cleared, the profile saved and login
	 * opened. Any code of 0 or below is success and rebuilds the profile from data.
	 */
	private void parseResult(String result, String username, String password) {
		if(result != null) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				int resultCode = jsonObj.getInt("code");
				if(resultCode > 0) {
					Toast.makeText(MainActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
					if("账号或密码不正确".equals(jsonObj.getString("errorMsg"))) {
						MainApplication.getInstance().getMyInfo().setPassword(null);
						MainApplication.getInstance().getMyInfo().setFirepassword(null);
						MainApplication.getInstance().saveMyInfo(MainApplication.getInstance().getMyInfo());
						startActivity(new Intent(MainActivity.this, LoginActivity.class));
						finish();
					}
				} else {
					JSONObject info= jsonObj.getJSONObject("data");
					// A new User replaces the saved profile wholesale, keeping the MD5 of the
					// password and the plain one; fields not set here keep User's defaults.
					User myInfo = new User();
					myInfo.setMobile(username);
					myInfo.setPassword(CommonUtils.MD5(password));
					myInfo.setFirepassword(password);
					myInfo.setUid(info.getString("uid"));
					myInfo.setAvatar(info.getString("avatar"));
					myInfo.setNick(info.getString("nickname"));
					myInfo.setBirth(info.getString("birth"));
					myInfo.setCity(info.getString("city"));
					myInfo.setCityCode(info.getString("cityCode"));
					myInfo.setDistrict(info.getString("district"));
					myInfo.setPuid(info.getString("puid"));
					myInfo.setSignature(info.getString("signature"));
					myInfo.setFrontCover(info.getString("frontCover"));
					myInfo.setLat(info.getDouble("lat"));
					myInfo.setLng(info.getDouble("lng"));
					myInfo.setGender(info.getInt("gender"));
					myInfo.setHeight(info.getInt("height"));
					myInfo.setWeight(info.getInt("weight"));
					myInfo.setLevel(info.getInt("level"));
					myInfo.setUtype(info.getInt("utype"));
					myInfo.setDuration(info.getInt("duration"));
					myInfo.setPraise(info.getString("award"));
					myInfo.setMessage(info.getString("descript"));
					myInfo.setToken(info.getString("token"));
					
					// getString, getDouble and getInt throw JSONException on a missing or mistyped
					// key, so one absent field skips this save and the old profile remains.
					MainApplication.getInstance().saveMyInfo(myInfo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 初始化控件
	 */
	private void initView()
	{
		message_title=(TextView) findViewById(R.id.message_title);
		errorItem=(RelativeLayout) findViewById(R.id.rl_error_item);
		errorText=(TextView) findViewById(R.id.tv_connect_errormsg);
		unreadLabel=(ImageView) findViewById(R.id.unread_number);
		
		// Button order must match the fragments array and onTabClicked's indexes, since
		// showFragment selects mTabs[index] for pager page index.
		mTabs = new Button[5];
		mTabs[0]=(Button) findViewById(R.id.btn_show);
		mTabs[1]=(Button) findViewById(R.id.btn_train);
		mTabs[2]=(Button) findViewById(R.id.btn_zone);
		mTabs[3]=(Button) findViewById(R.id.btn_myinfo);
		mTabs[4]=(Button) findViewById(R.id.btn_mytrain);
		
		// Tab 0 starts selected, matching currentTabIndex's default of 0 and the pager's first
		// page.
		mTabs[0].setSelected(true);
		
		mPager=(NoScrollViewPager) findViewById(R.id.view_pager);
		
		videoListFragment=new VideoListFragment();
		mainVideoFragemt=new MainVideoListFragment();
		trainFragment=new TrainVideoListFragment();
		allZoneFragment=new AllZoneFragment();
		myinfoFragment=new MyInfoFragment();
		
		// The MyTrainFragment instance is held only by this array.
		fragments=new Fragment[]{mainVideoFragemt,trainFragment,allZoneFragment,myinfoFragment,new MyTrainFragment()};
		
		// FragmentPagerAdapter calls getItem only for pages it has not yet created; because these
		// are prebuilt, each position always maps to the same instance.
		FragmentPagerAdapter fAdapetr=new FragmentPagerAdapter(getSupportFragmentManager()) {
			
			@Override
			public int getCount() {
				return fragments.length;
			}
			
			@Override
			public Fragment getItem(int position) {
				return fragments[position];
			}
		};
		
		mPager.setAdapter(fAdapetr);
	}

	/**
	 * button点击事件
	 * 
	 * @param view
	 */
	public void onTabClicked(View view) {
          // An unmatched view id keeps index 0 and leaves the title unchanged, which selects the
          // first tab.
          int index=0;
		switch (view.getId()) {
		case R.id.btn_show:
			index = 0;
			message_title.setText("秀场");
			break;
		case R.id.btn_train:
			index =1;
			message_title.setText("健身");
			break;
		case R.id.btn_zone:
			index=2;
			message_title.setText("发现");
			break;
		case R.id.btn_myinfo:
			index=3;
			message_title.setText("我的");
			break;
		case R.id.btn_mytrain:
			index=4;
			message_title.setText("我的训练");
			break;
		}
		showFragment(index);
	}
	
	
	/**
	 * Index of the selected tab, default 0; showFragment keeps it in step with the buttons'
	 * selected state and updateUnreadLabel checks it for the my-info page.
	 */
	private int currentTabIndex;
	/**
	 * 显示相关frament
	 * @param index
	 */
	public void showFragment(int index) {
		// Clicking the current tab does nothing. Example: going from 0 to 3 animates the pager to
		// page 3, deselects button 0, selects button 3 and stores 3. The index must lie in 0..4 to
		// address mTabs.
		if(currentTabIndex!=index){
		mPager.setCurrentItem(index, true);
		mTabs[currentTabIndex].setSelected(false);
		mTabs[index].setSelected(true);
		currentTabIndex=index;
		}
	}

	public void editInfo(View view) {
		startActivity(new Intent(MainActivity.this, EditMyInfoActivity.class));
	}
	
	/**
	 * Passes the signature currently shown in R.id.signature to the edit dialog for prefilling;
	 * the edited text returns under REQUEST_CODE_EDIT_SIGNATURE and goes to updateSignature.
	 */
	public void editSignature(View view) {
		TextView signatureTV = (TextView) MainActivity.this.findViewById(R.id.signature);
		String signature = signatureTV.getText().toString().trim();
		Intent intent = new Intent(this, SetUserInfoDialog.class);
		intent.putExtra("type", "signature");
		intent.putExtra("title", "更新签名");
		intent.putExtra("signature", signature);
		startActivityForResult(intent, REQUEST_CODE_EDIT_SIGNATURE);
	}
	
	/**
	 * 进入会话列表
	 * 
	 * @param view
	 */
	public void goToConversations(View view) {
		// Each goTo method only opens its activity with a plain intent; the View parameter is
		// unused but gives the signature an onClick handler needs.
		startActivity(new Intent(MainActivity.this,
				ConversationsActivity.class));
	}

	/**
	 * 进入联系人列表
	 * 
	 * @param view
	 */
	public void goToContactlist(View view) {
		startActivity(new Intent(MainActivity.this,
				ContactlistActivity.class));
	}

	/**
	 * 进入个人圈界面
	 * 
	 * @param view
	 */
	public void goToZone(View view) {
		startActivity(new Intent(MainActivity.this, ZoneActivity.class));
	}


	/**
	 * 进入我的封面
	 * 
	 * @param view
	 */
	public void goToFrontCover(View view) {
		startActivity(new Intent(MainActivity.this,
				FrontCoverActivity.class));
	}

	/**
	 * 进入我的赞
	 * 
	 * @param view
	 */
	public void goToNice(View view) {
		startActivity(new Intent(MainActivity.this, NiceActivity.class));
	}

	/**
	 * 进入我的访客
	 * 
	 * @param view
	 */
	public void goToVisitor(View view) {
		startActivity(new Intent(MainActivity.this, VisitorActivity.class));
	}

	/**
	 * 进入设置
	 * 
	 * @param view
	 */
	public void goToSettings(View view) {
		startActivity(new Intent(MainActivity.this, SettingsActivity.class));
	}
	
	/**
	 * 进入认证教练界面
	 * 
	 * @param view
	 */
	public void geotoCocach(View view) {
		startActivity(new Intent(MainActivity.this, CoachApproveinfo.class));
	}

	/**
	 * 进入相册
	 * 
	 * @param view
	 */
	public void goToPhotos(View view) {
		startActivity(new Intent(MainActivity.this, MyZoneActivity.class));
	}

	/**
	 * 进入附近的人
	 * 
	 * @param view
	 */
	public void goToNearby(View view) {
		startActivity(new Intent(MainActivity.this, NearbyActivity.class));
	}

	/**
	 * 进入附近的俱乐部
	 * 
	 * @param view
	 */
	public void goToNearClubs(View view) {
		startActivity(new Intent(MainActivity.this, NearClubsActivity.class));
	}

	/**
	 * 进入关于界面
	 * 
	 * @param view
	 */
	public void goToAbout(View view) {
		startActivity(new Intent(MainActivity.this,
				AboutActivity.class));
	}
	
	/**
	 * 进入训练视频列表
	 * 
	 * @param view
	 */
	public void goToVideoList(View view) {
		startActivity(new Intent(MainActivity.this,
				TrainListActivity.class));
	}
	
	/**
	 * 进入训练百科界面
	 * 
	 * @param view
	 */
	public void goToTrainCyclopedia(View view) {
		startActivity(new Intent(MainActivity.this,
				TrainCyclopediaActivity.class));
	}
	
	/**
	 * 开始训练
	 * 
	 * @param view
	 */
	public void goTotrain(View view) {
		startActivity(new Intent(MainActivity.this, TrainActivity.class));
	}
	/**
	 * Each unregister has its own try, so a receiver that was never registered, as on onCreate's
	 * conflict branch, does not stop the others from being released.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(msgReceiver);
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(ackMessageReceiver);
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(cmdMessageReceiver);
		} catch (Exception e) {
		}
		EMChatManager.getInstance().removeConnectionListener(connectionListener);
		EMGroupManager.getInstance().removeGroupChangeListener(groupChangeListener);

        // The builder reference is cleared so no later code reuses it after destruction.
        if (conflictBuilder != null) {
            conflictBuilder.create().dismiss();
            conflictBuilder = null;
        }		
	}

	/**
	 * Posted to the UI thread because callers include SDK receivers and listeners. The badge count
	 * is invitations plus unread chat messages: 1 invitation and 0 messages gives 1 and shows it;
	 * 0 and 0 hides it with INVISIBLE, which keeps its layout space. The my-info page refreshes
	 * its own label only while it is the current tab, index 3.
	 */
	public void updateUnreadLabel() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int count = getUnreadNewFriends() + getUnreadMsgCountTotal();
				if (count > 0) {
					unreadLabel.setVisibility(View.VISIBLE);
				} else {
					unreadLabel.setVisibility(View.INVISIBLE);
				}
				// "我的"页面位于第4个tab
				if(currentTabIndex==3) {
					myinfoFragment.updateUnreadLabel();
				}
			}
		});
	}

	/**
	 * 获取新好友数量
	 * 
	 * @return
	 */
	public int getUnreadNewFriends() {
		// Counter held in MainApplication and raised by one in saveInviteMsg for each stored
		// invite message.
		return MainApplication.unreadInviteMsg;
	}

	/**
	 * 获取未读消息数
	 * 
	 * @return
	 */
	public int getUnreadMsgCountTotal() {
		return EMChatManager.getInstance().getUnreadMsgsCount();
	}

	/**
	 * The broadcast is aborted before any check, so lower-priority receivers never see it. A
	 * single-chat message from the partner of the open ChatActivity is left unchanged; any other
	 * message found by conversation and id is marked acked, and a missing conversation or message
	 * is ignored.
	 */
	private BroadcastReceiver ackMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 取消这条广播的向下传播
			abortBroadcast();

			String msgid = intent.getStringExtra("msgid");
			String from = intent.getStringExtra("from");
			EMConversation conversation = EMChatManager.getInstance()
					.getConversation(from);
			if (conversation != null) {
				// 把message设为已回执
				EMMessage msg = conversation.getMessage(msgid);
				if (msg != null) {

					// 正在与对方单聊时由聊天页面处理
					if (ChatActivity.activityInstance != null) {
						if (msg.getChatType() == EMMessage.ChatType.Chat) {
							if (from
									.equals(ChatActivity.activityInstance
											.getToChatUid()))
								return;
						}
					}

					msg.isAcked = true;
				}
			}
		}
	};

	/**
	 * Aborts the broadcast, then treats the parcelled message's body as a CmdMessageBody and shows
	 * its action in a toast.
	 */
	private BroadcastReceiver cmdMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			abortBroadcast();
			EMLog.d(TAG, "收到透传消息");
			intent.getStringExtra("msgid");
			EMMessage message = intent.getParcelableExtra("message");
			// 获取消息body
			CmdMessageBody cmdMsgBody = (CmdMessageBody) message.getBody();
			String action = cmdMsgBody.action; // 获取自定义action
			EMLog.d(TAG,
					String.format("透传消息：action:%s,message:%s", action,
							message.toString()));
			Toast.makeText(MainActivity.this, "收到透传：" + "action：" + action,
					Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * When ChatActivity is open on the same conversation, compared by target for group messages
	 * and by sender otherwise, it returns without aborting so the chat page's receiver gets the
	 * message. Otherwise it aborts, refreshes the badge and caches the sender's profile.
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 主页面收到消息后提示未读

			String from = intent.getStringExtra("from");
			// 消息id
			String msgId = intent.getStringExtra("msgid");
			EMMessage message = EMChatManager.getInstance().getMessage(msgId);
			// 正在与对方聊天时交给聊天页面处理
			if (ChatActivity.activityInstance != null) {
				if (message.getChatType() == EMMessage.ChatType.GroupChat) {
					if (message.getTo().equals(
							ChatActivity.activityInstance.getToChatUid())) {
						return;
					}
				} else {
					if (from
							.equals(ChatActivity.activityInstance
									.getToChatUid())) {
						return;
					}
				}

			}

			// 终止广播向下传播
			abortBroadcast();

			updateUnreadLabel();

			// isFriend is false here, so the stored profile is marked friend only if the app
			// already counts the sender as one.
			getUserInfo(from, false);
		}
	}

	/**
	 * 保存邀请等msg
	 * 
	 * @param msg
	 */
	private void saveInviteMsg(InviteMessage msg) {
		// 保存msg
		inviteMessgeDao.saveMessage(msg);
		// 未读数加1
		MainApplication.unreadInviteMsg++;
	}

	/**
	 * 保存提示新消息
	 * 
	 * @param msg
	 */
	private void notifyNewIviteMessage(InviteMessage msg) {
		// saveInviteMsg stores the message and raises MainApplication.unreadInviteMsg, so by the
		// time updateUnreadLabel runs the badge count already includes it.
		saveInviteMsg(msg);
		// 提示有新消息
		EMNotifier.getInstance(getApplicationContext()).notifyOnNewMsg();

		// 刷新ui
		updateUnreadLabel();
		
	}

	/**
	 * During a conflict the badge refresh and SDK resume are skipped; the location client starts
	 * on every resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!isConflict) {
			updateUnreadLabel();
			EMChatManager.getInstance().activityResumed();
		}
		MainApplication.locationClient.start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Persisted so a recreated activity reads it in onCreate and routes straight to login.
		outState.putBoolean("isConflict", isConflict);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// Back moves the task to the background instead of finishing; with nonRoot false this
		// works only while this activity is the task's root.
		moveTaskToBack(false);
	}

	/**
	 * Kept as a field so the OK handler and onDestroy can drop it, and so a second call reuses the
	 * same builder.
	 */
	private android.app.AlertDialog.Builder conflictBuilder;

	/**
	 * Set when showConflictDialog starts and never reset in this class, so onCreate and
	 * onNewIntent show the dialog at most once.
	 */
	private boolean isConflictDialogShow;

	/**
	 * 显示帐号在别处登录dialog
	 */
	private void showConflictDialog() {
		// Logs out first, so the session ends even when the activity is finishing and no dialog is
		// shown.
		isConflictDialogShow = true;
		MainApplication.getInstance().logout(null);

		if (!MainActivity.this.isFinishing()) {
			try {
				if (conflictBuilder == null)
					conflictBuilder = new android.app.AlertDialog.Builder(
							MainActivity.this);
				conflictBuilder.setTitle("下线通知");
				conflictBuilder.setMessage(R.string.connect_conflict);
				conflictBuilder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
								conflictBuilder = null;
								finish();
								startActivity(new Intent(MainActivity.this,
										LoginActivity.class));
							}
						});
				// Not cancelable, so OK is the only way out: it finishes this activity and opens
				// login.
				conflictBuilder.setCancelable(false);
				conflictBuilder.create().show();
				// Set only after show returns; if building or showing throws, the error is logged
				// and isConflict stays false.
				isConflict = true;
			} catch (Exception e) {
				EMLog.e(TAG, "---------color conflictBuilder error"
						+ e.getMessage());
			}
		}
	}
	
	/**
	 * Both handlers apply view and flag changes through runOnUiThread. onConnected hides the error
	 * bar and marks the app online; onDisconnected sends code -1014 to the conflict dialog and
	 * treats any other code as offline, choosing its text by whether the device has any network.
	 */
	private class MyConnectionListener implements EMConnectionListener {

		@Override
		public void onConnected() {
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					errorItem.setVisibility(View.GONE);
					MainApplication.netWorkOnLine = true;
				}

			});
		}

		@Override
		public void onDisconnected(final int error) {
			MainActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (error == -1014) {
						// 帐号在其他设备登录
						showConflictDialog();
					} else {
							errorItem.setVisibility(View.VISIBLE);
							MainApplication.netWorkOnLine = false;
						if (NetUtils.hasNetwork(MainActivity.this))
							errorText.setText("连接不到聊天服务器");
						else
							errorText.setText("当前网络不可用，请检查网络设置");

					}
				}
			});
		}
	}

	/**
	 * MyContactListener 联系人变化listener
	 * 
	 */
	private class MyContactListener implements EMContactListener {
		/**
		 * Only uids missing from the in-memory contact list are fetched, in one comma-joined
		 * request: for [a, b, c] with b known, uidStr is "a,c". If all are known or the list is
		 * empty, nothing is fetched.
		 */
		@Override
		public void onContactAdded(List<String> uidList) {

			Map<String, User> localUsers = MainApplication.getInstance()
					.getContactList();
			
			String uidStr = null;
			for (String uid: uidList) {
				if (!localUsers.containsKey(uid)) {
					if(uidStr == null) {
						uidStr = uid;
					} else {
						uidStr += (","+uid);
					}
				}
			}
			if(uidStr != null) {
				getMultiUserInfo(uidStr, true); 
			}
		}

		/**
		 * Each removed uid is dropped from memory, from the user DB and from invite messages;
		 * afterwards any open chat with one of them is closed with a toast and the badge
		 * recomputed.
		 */
		@Override
		public void onContactDeleted(final List<String> uidList) {
			// 被删除
			Map<String, User> localUsers = MainApplication.getInstance()
					.getContactList();
			for (String uid : uidList) {
				localUsers.remove(uid); // 删除内存中此用户
				userDao.deleteUser(uid); // 删除db中此用户
				inviteMessgeDao.deleteMessage(uid);
			}

			// 如果正在与此用户的聊天页面
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (ChatActivity.activityInstance != null
							&& uidList.contains(ChatActivity.activityInstance
									.getToChatUid())) {
						Toast.makeText(
								MainActivity.this,
								ChatActivity.activityInstance.getToChatUid()
										+ "已把你从他好友列表里移除", Toast.LENGTH_LONG).show();
						ChatActivity.activityInstance.finish();
					}
					updateUnreadLabel();
				}
			});
		}

		/**
		 * For each stored non-group message from this uid, deleteMessage(uid) is called; then a
		 * new BEINVITEED message is stored, counted and announced.
		 */
		@Override
		public void onContactInvited(String uid, String reason) {

			// 删除该用户之前的好友邀请
			List<InviteMessage> msgs = inviteMessgeDao.getMessagesList();

			for (InviteMessage inviteMessage : msgs) {
				if (inviteMessage.getGroupId() == null
						&& inviteMessage.getFrom().equals(uid)) {
					inviteMessgeDao.deleteMessage(uid);
				}
			}
			InviteMessage msg = new InviteMessage();
			msg.setFrom(uid);
			msg.setTime(System.currentTimeMillis());
			msg.setReason(reason);
			Log.d(TAG, uid + "请求加你为好友,reason: " + reason);
			// 设置相应status
			msg.setStatus(InviteMessage.InviteMesageStatus.BEINVITEED);
			
			// Caches the inviter's profile in the background with isFriend false, leaving the
			// friend flag to the app's own check.
			getUserInfo(uid, false);
			notifyNewIviteMessage(msg);
		}

		/**
		 * Returns without recording anything when any stored message, group or personal, already
		 * comes from this uid; otherwise it stores a BEAGREED message.
		 */
		@Override
		public void onContactAgreed(String uid) {
			List<InviteMessage> msgs = inviteMessgeDao.getMessagesList();
			for (InviteMessage inviteMessage : msgs) {
				if (inviteMessage.getFrom().equals(uid)) {
					return;
				}
			}
			InviteMessage msg = new InviteMessage();
			msg.setFrom(uid);
			msg.setTime(System.currentTimeMillis());
			
			 Log.d(TAG, uid + "同意了你的好友请求");
			msg.setStatus(InviteMessage.InviteMesageStatus.BEAGREED);
			notifyNewIviteMessage(msg);
		}

		@Override
		public void onContactRefused(String uid) {
			 // Logged only, using the uid as the log tag.
			 Log.d(uid, uid + "拒绝了你的好友请求");
		}

	}

	/**
	 * Group events either add a synthetic text message to the group conversation (invitation,
	 * application accepted) or store an InviteMessage (application received). Handlers that touch
	 * the UI then refresh the badge and, when GroupsActivity is on top, reload it through its
	 * static instance's onResume.
	 */
	private class MyGroupChangeListener implements GroupChangeListener {

		@Override
		public void onInvitationReceived(String groupId, String groupName,
				String inviter, String reason) {

			// The invitation is dropped unless the group already appears in the SDK's local group
			// list.
			boolean hasGroup = false;
			for (EMGroup group : EMGroupManager.getInstance().getAllGroups()) {
				if (group.getGroupId().equals(groupId)) {
					hasGroup = true;
					break;
				}
			}
			if (!hasGroup)
				return;

			// 被邀请
			EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
			msg.setChatType(EMMessage.ChatType.GroupChat);
			msg.setFrom(inviter);
			msg.setTo(groupId);
			// A random UUID gives each synthetic message a unique id within the conversation.
			msg.setMsgId(UUID.randomUUID().toString());
			msg.addBody(new TextMessageBody(inviter + "邀请你加入了群聊"));
			// 保存邀请消息
			EMChatManager.getInstance().saveMessage(msg);
			// 提醒新消息
			EMNotifier.getInstance(getApplicationContext()).notifyOnNewMsg();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateUnreadLabel();

					// Compares the top activity's class name with GroupsActivity's before calling
					// onResume on GroupsActivity.instance.
					if (CommonUtils.getTopActivity(MainActivity.this).equals(
							GroupsActivity.class.getName())) {
						GroupsActivity.instance.onResume();
					}

				}
			});

		}

		@Override
		public void onInvitationAccpted(String groupId, String inviter,
				String reason) {

		}

		@Override
		public void onInvitationDeclined(String groupId, String invitee,
				String reason) {

		}

		@Override
		public void onUserRemoved(String groupId, String groupName) {
			// 被移出群聊，刷新ui

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only this handler wraps its refresh in try/catch, logging any exception.
					try {
						updateUnreadLabel();
						if (CommonUtils.getTopActivity(MainActivity.this)
								.equals(GroupsActivity.class.getName())) {
							GroupsActivity.instance.onResume();
						}

					} catch (Exception e) {
						EMLog.e(TAG, "refresh exception " + e.getMessage());
					}
				}
			});
		}

		@Override
		public void onGroupDestroy(String groupId, String groupName) {
			// 群被解散，刷新ui
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateUnreadLabel();

					if (CommonUtils.getTopActivity(MainActivity.this).equals(
							GroupsActivity.class.getName())) {
						GroupsActivity.instance.onResume();
					}

				}
			});
		}

		/**
		 * Stored with group id and name, which separates it from personal invites, whose group id
		 * is null in onContactInvited's check.
		 */
		@Override
		public void onApplicationReceived(String groupId, String groupName,
				String applyer, String reason) {
			// 用户申请加入群聊

			InviteMessage msg = new InviteMessage();
			msg.setFrom(applyer);
			msg.setTime(System.currentTimeMillis());
			msg.setGroupId(groupId);
			msg.setGroupName(groupName);
			msg.setReason(reason);
			Log.d(TAG, applyer + " 申请加入群聊：" + groupName);
			msg.setStatus(InviteMessage.InviteMesageStatus.BEAPPLYED);
			notifyNewIviteMessage(msg);

		}

		@Override
		public void onApplicationAccept(String groupId, String groupName,
				String accepter) {

			// 加群申请被同意
			EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
			msg.setChatType(EMMessage.ChatType.GroupChat);
			msg.setFrom(accepter);
			msg.setTo(groupId);
			msg.setMsgId(UUID.randomUUID().toString());
			msg.addBody(new TextMessageBody(accepter + "同意了你的群聊申请"));
			// 保存同意消息
			EMChatManager.getInstance().saveMessage(msg);
			// 提醒新消息
			EMNotifier.getInstance(getApplicationContext()).notifyOnNewMsg();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateUnreadLabel();

					if (CommonUtils.getTopActivity(MainActivity.this).equals(
							GroupsActivity.class.getName())) {
						GroupsActivity.instance.onResume();
					}

				}
			});

		}

		@Override
		public void onApplicationDeclined(String groupId, String groupName,
				String decliner, String reason) {
			// 加群申请被拒绝，不做处理
		}

	}

	/**
	 * Handles conflict intents that arrive while this activity already exists, with the same guard
	 * as onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getBooleanExtra("conflict", false)
				&& !isConflictDialogShow)
			showConflictDialog();

	}
	
	/**
	 * Only RESULT_OK results are handled. A signature edit goes to updateSignature; a confirmed
	 * NEW_VERSION starts UpdateService with the URL stored by the version check.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_EDIT_SIGNATURE:
				updateSignature(data.getStringExtra("signature").trim());
				break;
			case NEW_VERSION:
				Intent startIntent = new Intent(MainActivity.this, UpdateService.class);
				startIntent.putExtra("url", apkUpdateUrl);
				startService(startIntent);
				break;
			}
		}
	}
	
	/**
	 * Does nothing when the new text equals the trimmed text shown. Otherwise the view and profile
	 * object change at once, the signature is posted to the update URL behind a progress dialog,
	 * and the profile is saved only when the reply's code is 0 or below. A code above 0 or an
	 * unparseable reply gives a toast; a null reply only closes the dialog.
	 */
	public void updateSignature(final String signature) {
		TextView signatureTV = (TextView) findViewById(R.id.signature);
		String oldSignature = signatureTV.getText().toString().trim();
		if(!TextUtils.equals(signature, oldSignature)) {
			signatureTV.setText(signature);
			final User myInfo = MainApplication.getInstance().getMyInfo();
			myInfo.setSignature(signature);
			final ProgressDialog pd = new ProgressDialog(MainActivity.this);
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("signature", signature));
			HttpPostTask task = new HttpPostTask(MainActivity.this, paramList, new HttpPostTask.OnPostListener() {
				
				@Override
				public void onResult(String result) {
					pd.dismiss();
					if(result != null){
						try {
							JSONObject jsonObj = new JSONObject(result);
							int resultCode = jsonObj.getInt("code");
							if(resultCode > 0){
								Toast.makeText(MainActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
							} else {
								MainApplication.getInstance().saveMyInfo(myInfo);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(MainActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
						}
					}
				}
				
				@Override
				public void onPrePost() {
					pd.setMessage("正在更新签名...");
					pd.show();
				}
			});
			String url = Constant.URL_HOST + Constant.URL_UPDATE_INFO;
			task.execute(url);
		}
	}
	
	
	
	/**
	 * 根据uid获取用户信息
	 */
	public void getUserInfo(final String uid, final boolean isFriend) {
		// Fetches on a new thread and writes only to userDao, touching no UI. Success requires a
		// code of exactly 0; any other code, a null reply or a JSON error leaves the DB unchanged.
		// The friend flag is set when the caller asks or the app already counts the uid as a
		// friend.
		new Thread(new Runnable() {
			public void run() {
				String url = Constant.URL_HOST + Constant.URL_GET_USERINFO + "?uid=" + uid;
				String result = CommonUtils.httpGetData(url);
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode == 0) {
							JSONObject data = jsonObj.getJSONObject("data");
							User info = new User();
							info.setUid(data.getString("uid"));
							info.setAvatar(data.getString("avatar"));
							info.setNick(data.getString("nickname"));
							info.setBirth(data.getString("birth"));
							info.setCity(data.getString("city"));
							info.setCityCode(data.getString("cityCode"));
							info.setDistrict(data.getString("district"));
							info.setSignature(data.getString("signature"));
							info.setFrontCover(data.getString("frontCover"));
							info.setLat(data.getDouble("lat"));
							info.setLng(data.getDouble("lng"));
							info.setGender(data.getInt("gender"));
							info.setHeight(data.getInt("height"));
							info.setWeight(data.getInt("weight"));
							info.setLevel(data.getInt("level"));
							info.setUtype(data.getInt("utype"));
							
							boolean isFri = MainApplication.getInstance().isFriend(info.getUid());
							if(isFriend || isFri) {
								info.setFriend(1);
							}

							userDao.saveUser(info);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			};
		}).start();
	}
	
	/**
	 * 获取多个用户信息
	 */
	public void getMultiUserInfo(final String uidStr, final boolean isFriend) {
		// The whole uidStr, such as "a,c", is sent as one uid query value. Each array element is
		// parsed like getUserInfo's data; friends are also put into the app's in-memory contact
		// list from this thread. All users are saved in one saveUserList call, so a JSON error on
		// any element discards the whole batch.
		new Thread(new Runnable() {
			public void run() {
				String url = Constant.URL_HOST + Constant.URL_GET_MULTI_USERINFO + "?uid=" + uidStr;
				String result = CommonUtils.httpGetData(url);
				
				try {
					if (result != null) {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode == 0) {
							List<User> userList = new ArrayList<User>();
							JSONArray data = jsonObj.getJSONArray("data");
							User info;
							for(int i=0; i < data.length();i++) {
								info = new User();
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
								
								boolean isFri = MainApplication.getInstance().isFriend(info.getUid());
								if(isFriend || isFri) {
									info.setFriend(1);
									MainApplication.getInstance().getContactList().put(info.getUid(), info);
								}
								
								userList.add(info);
							}
							userDao.saveUserList(userList);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		}).start();
	}
	
	/**
	 * Download URL from the last onNew callback, held only in memory and read when NEW_VERSION
	 * returns OK.
	 */
	private String apkUpdateUrl;	
	/**
	 * The two request codes must differ so onActivityResult can tell the version dialog's result
	 * from the signature dialog's.
	 */
	private static final int NEW_VERSION = 15; // 检查到新版本
	private static final int REQUEST_CODE_EDIT_SIGNATURE = 5; // 更改签名
}
