/*
 * Opens the conversation named by the "uid" extra; when that id is a known group, the chat is a
 * group chat titled with the group's name. The list shows every message of the conversation as
 * text. Read receipts go out as received rows are drawn. A receiver registered in onCreate takes
 * new-message and ack broadcasts for this conversation only, marks the messages, refreshes the
 * list and aborts the broadcast. activityInstance exposes the open chat to other code and is
 * cleared when this instance is destroyed.
 */
package cn.galdarix.main.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.R;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;

/**
 * 聊天页面 (extras uid, nick, avatar; uid 为群 id 时是群聊)
 */
public class ChatActivity extends BaseActivity {
	/**
	 * Cleared only if it still points at this instance, so a newer chat opened before this one is
	 * destroyed stays registered.
	 */
	public static ChatActivity activityInstance;
	private String toChatUid;
	private EMGroup group;
	private EMConversation conversation;
	private ArrayAdapter<EMMessage> adapter;
	private EditText input;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_activity);
		activityInstance = this;
		toChatUid = getIntent().getStringExtra("uid");
		String nick = getIntent().getStringExtra("nick");
		// A non-null group decides both the title and, in send(), the GroupChat type.
		group = EMGroupManager.getInstance().getGroup(toChatUid);
		if (group != null)
			nick = group.getGroupName();
		((TextView) findViewById(R.id.chat_title)).setText(TextUtils.isEmpty(nick) ? toChatUid : nick);
		input = (EditText) findViewById(R.id.chat_input);
		conversation = EMChatManager.getInstance().getConversation(toChatUid);
		// Opening the chat marks the conversation as read.
		conversation.resetUnreadMsgCount();
		// The adapter wraps the list returned by getAllMessages; notifyDataSetChanged shows
		// whatever that list holds at the time.
		adapter = new ArrayAdapter<EMMessage>(this, android.R.layout.simple_list_item_1, conversation.getAllMessages()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				EMMessage msg = getItem(position);
				// Receipts go only for received one-to-one messages not yet acked. Setting isAcked
				// stops a second receipt on redraw; if the call throws, the flag stays false and a
				// later redraw tries again.
				if (msg.direct == EMMessage.Direct.RECEIVE && !msg.isAcked && msg.getChatType() == EMMessage.ChatType.Chat) {
					try {
						EMChatManager.getInstance().ackMessageRead(msg.getFrom(), msg.getMsgId());
						msg.isAcked = true;
					} catch (EaseMobException e) {
					}
				}
				// Each message must carry a TextMessageBody; any other body type fails this cast.
				String text = ((TextMessageBody) msg.getBody()).getMessage();
				// Sent messages the other side has acked get the "已读" prefix. Sent messages align
				// right and received ones left.
				view.setText(msg.direct == EMMessage.Direct.SEND && msg.isAcked ? "已读  " + text : text);
				view.setGravity(msg.direct == EMMessage.Direct.SEND ? Gravity.RIGHT : Gravity.LEFT);
				return view;
			}
		};
		((ListView) findViewById(R.id.list)).setAdapter(adapter);

		IntentFilter filter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		filter.addAction(EMChatManager.getInstance().getAckMessageBroadcastAction());
		// Priority 5 lets this receiver run before lower-priority receivers of the same ordered
		// broadcast.
		filter.setPriority(5);
		registerReceiver(receiver, filter);
	}

	public String getToChatUid() {
		return toChatUid;
	}

	public void send(View view) {
		String text = input.getText().toString();
		if (TextUtils.isEmpty(text))
			return;
		EMMessage msg = EMMessage.createSendMessage(EMMessage.Type.TXT);
		msg.setTo(toChatUid);
		if (group != null)
			msg.setChatType(EMMessage.ChatType.GroupChat);
		msg.addBody(new TextMessageBody(text));
		try {
			EMChatManager.getInstance().sendMessage(msg);
			// The input is cleared and the list refreshed only when sendMessage does not throw; on
			// failure the text stays for another try.
			input.setText("");
			adapter.notifyDataSetChanged();
		} catch (EaseMobException e) {
			Toast.makeText(this, "发送失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			EMMessage msg = EMChatManager.getInstance().getMessage(intent.getStringExtra("msgid"));
			// A group message belongs here when its recipient is this group id; a one-to-one
			// message belongs here when the broadcast's "from" is this peer. Other messages return
			// untouched and reach later receivers.
			if (msg == null || !toChatUid.equals(msg.getChatType() == EMMessage.ChatType.GroupChat ? msg.getTo() : intent.getStringExtra("from")))
				return;
			abortBroadcast();
			// 自己发出的消息在这里只会是对方的已读回执
			if (msg.direct == EMMessage.Direct.SEND)
				msg.isAcked = true;
			// A message that arrives while the chat is open counts as read right away.
			conversation.resetUnreadMsgCount();
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver in onCreate.
		unregisterReceiver(receiver);
		if (activityInstance == this)
			activityInstance = null;
	}
}
