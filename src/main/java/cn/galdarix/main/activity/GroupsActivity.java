package cn.galdarix.main.activity;

import android.os.Bundle;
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
		((ListView) findViewById(R.id.list)).setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adapter.clear();
		for (EMGroup group : EMGroupManager.getInstance().getAllGroups())
			adapter.add(group.getGroupName());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this)
			instance = null;
	}
}
