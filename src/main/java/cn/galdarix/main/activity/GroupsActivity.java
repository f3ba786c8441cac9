/*
 * Lists the names of the groups the SDK holds, refilled in every onResume. Tapping a row opens
 * ChatActivity with the group id as "uid", which ChatActivity recognises as a group chat. instance
 * exposes the open screen and is cleared when it is destroyed.
 */
package cn.galdarix.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.galdarix.main.R;

import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;

/**
 * 群聊列表
 */
public class GroupsActivity extends BaseActivity {
	public static GroupsActivity instance;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_groups);
		instance = this;
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is mapped by calling getAllGroups again, so it matches the row only
				// while the group list has kept the order it had when onResume filled the adapter.
				String groupId = EMGroupManager.getInstance().getAllGroups().get(position).getGroupId();
				startActivity(new Intent(GroupsActivity.this, ChatActivity.class).putExtra("uid", groupId));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared before refilling so each resume shows the current groups once.
		adapter.clear();
		for (EMGroup group : EMGroupManager.getInstance().getAllGroups())
			adapter.add(group.getGroupName());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared only if it still points at this instance.
		if (instance == this)
			instance = null;
	}
}
