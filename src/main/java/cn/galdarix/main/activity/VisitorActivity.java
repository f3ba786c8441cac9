/*
 * Lists the users who viewed the current user's profile. onCreate binds a ListView to the visitors
 * list through an inline ArrayAdapter, then sends one GET request. The JSON result fills that list
 * and refreshes the adapter. A row click opens UserInfoActivity with the uid of the visitor at
 * that position; this works because the adapter and the click handler read the same list.
 */
package cn.galdarix.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.Constant;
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
 * 我的访客：看过我资料的用户（visitorList.php），点击进入其资料
 */
public class VisitorActivity extends BaseActivity {
	/**
	 * Backing list shared by the adapter and the click handler. It is only ever appended to, and
	 * only from the request callback.
	 */
	private final List<User> visitors = new ArrayList<User>();
	private ArrayAdapter<User> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visitor);
		// Resource id 0 is passed because getView below inflates row_contact itself, so
		// ArrayAdapter never inflates a layout of its own.
		adapter = new ArrayAdapter<User>(this, 0, visitors) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.row_contact, parent, false);
				User user = getItem(position);
				((TextView) convertView.findViewById(R.id.name)).setText(user.getNickOrUid());
				MainApplication.getInstance().loadImage(user.getAvatar(), (ImageView) convertView.findViewById(R.id.avatar));
				return convertView;
			}
		};
		ListView listView = (ListView) findViewById(R.id.list);
		// The empty view shows while visitors is empty, which includes the time before the request
		// returns.
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(VisitorActivity.this, UserInfoActivity.class).putExtra("uid",
						visitors.get(position).getUid()));
			}
		});
		new HttpGetTask(this, new HttpGetTask.OnGetListener() {
			@Override
			public void onPreGet() {
			}

			@Override
			public void onResult(String result) {
				// A null result ends here with no message, and the list stays empty.
				if (result == null)
					return;
				try {
					JSONObject jsonObj = new JSONObject(result);
					// Any code above 0 is a server error whose text is in errorMsg. A code of 0 or
					// less goes on to read data.
					if (jsonObj.getInt("code") > 0) {
						Toast.makeText(VisitorActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
						return;
					}
					JSONArray data = jsonObj.getJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						User user = new User();
						user.setUid(data.getJSONObject(i).getString("uid"));
						user.setNick(data.getJSONObject(i).getString("nickname"));
						user.setAvatar(data.getJSONObject(i).getString("avatar"));
						visitors.add(user);
					}
					// Needed because items are added to the backing list directly rather than
					// through the adapter.
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					Toast.makeText(VisitorActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
				}
			}
		}).execute(Constant.URL_HOST + Constant.URL_VISITOR_LIST);
	}
}
