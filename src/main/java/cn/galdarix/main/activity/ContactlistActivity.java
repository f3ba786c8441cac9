/*
 * Shows the contact map from MainApplication as a list, reloaded in every onResume so changes made
 * on other screens appear on return. Rows follow the map's value order. Each row shows the nick
 * (or the uid when the nick is empty), the signature and the avatar. Tapping a row opens
 * UserInfoActivity with that user's uid, and two handlers open the new-friends and groups screens.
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
import cn.galdarix.main.domain.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录：申请与通知、群聊、好友
 */
public class ContactlistActivity extends BaseActivity {
	/**
	 * The adapter and the click handler both read this same list, so row positions always match
	 * friends.get(position).
	 */
	private final List<User> friends = new ArrayList<User>();
	private ArrayAdapter<User> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_contactlist);
		// The layout id is 0 because getView inflates row_contact itself instead of using
		// ArrayAdapter's default view.
		adapter = new ArrayAdapter<User>(this, 0, friends) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused; only new ones are inflated.
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.row_contact, parent, false);
				User user = getItem(position);
				((TextView) convertView.findViewById(R.id.name)).setText(TextUtils.isEmpty(user.getNick()) ? user.getUid() : user.getNick());
				((TextView) convertView.findViewById(R.id.signature)).setText(user.getSignature());
				MainApplication.getInstance().loadImage2(user.getAvatar(), (ImageView) convertView.findViewById(R.id.avatar));
				return convertView;
			}
		};
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(ContactlistActivity.this, UserInfoActivity.class).putExtra("uid", friends.get(position).getUid()));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared before refilling so repeated resumes do not add duplicates.
		friends.clear();
		friends.addAll(MainApplication.getInstance().getContactList().values());
		adapter.notifyDataSetChanged();
	}

	public void goToNewFriends(View view) {
		startActivity(new Intent(this, NewFriendsMsgActivity.class));
	}

	public void goToGroups(View view) {
		startActivity(new Intent(this, GroupsActivity.class));
	}
}
