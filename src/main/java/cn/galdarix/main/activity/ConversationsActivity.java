/*
 * Lists the SDK's conversations that have at least one message, rebuilt in every onResume. Each
 * row takes its name from the group when the conversation id is a group, otherwise from the local
 * user's nick, falling back to the id. It also shows the last message text, an unread badge and
 * the avatar. Tapping a row opens ChatActivity with uid, nick and avatar extras.
 */
package cn.galdarix.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.db.UserDao;
import cn.galdarix.main.domain.User;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话列表
 */
public class ConversationsActivity extends BaseActivity {
	private final List<EMConversation> conversations = new ArrayList<EMConversation>();
	private ArrayAdapter<EMConversation> adapter;
	/**
	 * Local user records, looked up by the conversation's user name (a peer uid or a group id).
	 */
	private UserDao userDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_conversations);
		userDao = new UserDao(this);
		// The layout id is 0 because getView inflates chat_row_conversation itself.
		adapter = new ArrayAdapter<EMConversation>(this, 0, conversations) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.chat_row_conversation, parent, false);
				EMConversation conversation = getItem(position);
				// Both lookups run for every row; a matching group takes priority for the name.
				User user = userDao.getUser(conversation.getUserName());
				EMGroup group = EMGroupManager.getInstance().getGroup(conversation.getUserName());
				// The onResume filter guarantees a last message. Its body must be a
				// TextMessageBody for the cast below.
				EMMessage last = conversation.getLastMessage();
				int unread = conversation.getUnreadMsgCount();
				((TextView) convertView.findViewById(R.id.name)).setText(group != null ? group.getGroupName()
						: TextUtils.isEmpty(user.getNick()) ? conversation.getUserName() : user.getNick());
				((TextView) convertView.findViewById(R.id.message)).setText(((TextMessageBody) last.getBody()).getMessage());
				TextView unreadTv = (TextView) convertView.findViewById(R.id.chat_unread);
				unreadTv.setText(String.valueOf(unread));
				// INVISIBLE keeps the badge's space, so rows do not shift. An unread count of 0
				// hides it, and 3 shows "3".
				unreadTv.setVisibility(unread > 0 ? View.VISIBLE : View.INVISIBLE);
				MainApplication.getInstance().loadImage2(user.getAvatar(), (ImageView) convertView.findViewById(R.id.avatar));
				return convertView;
			}
		};
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String uid = conversations.get(position).getUserName();
				User user = userDao.getUser(uid);
				Intent intent = new Intent(ConversationsActivity.this, ChatActivity.class);
				intent.putExtra("uid", uid);
				// Null nick or avatar are sent as "", and ChatActivity then shows the uid in place
				// of an empty nick.
				intent.putExtra("nick", user.getNick() != null ? user.getNick() : "");
				intent.putExtra("avatar", user.getAvatar() != null ? user.getAvatar() : "");
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared first so repeated resumes do not add duplicates.
		conversations.clear();
		for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
			// Conversations with no message are skipped, so every row has a last message to show.
			if (conversation.getLastMessage() != null)
				conversations.add(conversation);
		}
		adapter.notifyDataSetChanged();
	}
}
