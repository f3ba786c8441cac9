/*
 * Shows a paged list of users for the id passed in the "cid" extra. Tapping a row opens
 * UserInfoActivity for that user. getData posts cid, a lastId cursor and a page size of 50,
 * appends the results to dataList and updates the adapter. The scroll listener calls getData again
 * whenever the last row becomes visible. isLoading blocks overlapping requests, isMore stops
 * paging after an empty page, and minid holds the smallest id received so far, which is sent as
 * the next cursor. A footer view is shown while a request is running.
 */
package cn.galdarix.main.activity;


import cn.galdarix.main.Constant;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拥抱列表
 */
public class NiceActivity extends BaseActivity {
	private DataAdapter adapter;
	private ListView listView;
	private ProgressDialog pd;
	private List<Info> dataList;
	/**
	 * Taken from the "cid" intent extra, 0 when absent, and sent with every page request.
	 */
	private int cid;
	/**
	 * Set while a request is running so the repeated onScroll calls do not start duplicate
	 * requests.
	 */
	private boolean isLoading = false;
	/**
	 * Cleared for good once the server returns an empty page; after that getData does nothing.
	 */
	private boolean isMore = true;
	/**
	 * Starts at 0, so the first request sends lastId "0"; afterwards it is the lowest id loaded.
	 */
	private int minid;
	private View footerView;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nice);
		//控件初始化
		cid = getIntent().getIntExtra("cid", 0);
		
		pd = new ProgressDialog(NiceActivity.this);
		pd.setCanceledOnTouchOutside(false);
		footerView = View.inflate(NiceActivity.this,R.layout.refresh_listview_footer, null);
		
		listView = (ListView)findViewById(R.id.list);
		// An empty header shifts every row position by one, which is why the click handler ignores
		// positions inside the header count.
		listView.addHeaderView(new View(this));
		dataList = new ArrayList<Info>();
		adapter = new DataAdapter(this, R.layout.row_nice, dataList);
		listView.setAdapter(adapter);
		//item点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (position < listView.getHeaderViewsCount()) return;
				// parent's adapter is the header-wrapping adapter, so getItem(position) already
				// accounts for the header.
				String uid = ((Info) parent.getAdapter().getItem(position)).uid;
				Intent intent = new Intent(NiceActivity.this, UserInfoActivity.class);
				intent.putExtra("uid", uid);
				startActivity(intent);
			}
			
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener(){
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, 
					int visibleItemCount,int totalItemCount) {
				// True whenever the last item is on screen, including right after layout, so it
				// fires often; getData's flags filter these calls.
				if (firstVisibleItem + visibleItemCount == totalItemCount)
					getData();
			}
		});
			    
		getData();
	}
	
	public void getData(){
		Logger.e("数量", "123");
		if(!isLoading && isMore){
			isLoading = true;
			String lastId = Integer.toString(minid);
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("cid", Integer.toString(cid)));
			paramList.add(new BasicNameValuePair("lastId", lastId));
			paramList.add(new BasicNameValuePair("limit", "50"));
			paramList.add(new BasicNameValuePair("token", MainApplication.getInstance().getMyInfo().getToken()));

			HttpPostTask task = new HttpPostTask(this, paramList, new HttpPostTask.OnPostListener() {
				@Override
				public void onResult(String result) {
					// The loading footer is removed before parsing, whatever the outcome.
					listView.removeFooterView(footerView);
					if (result != null) {
						try {
							JSONObject jsonObj = new JSONObject(result);
							int resultCode = jsonObj.getInt("code");
							// Codes of zero or below count as success.
							if(resultCode<=0){
								JSONArray jsonArr = jsonObj.getJSONArray("data");
								// An empty page means the end of the list: isMore is cleared and
								// scrolling no longer triggers requests.
								if(jsonArr.length()<1) {
									isLoading = false;
									isMore = false;
									return;
								}
								
								for (int i=0; i<jsonArr.length(); i++) {
									Info info = new Info();
									info.id = jsonArr.getJSONObject(i).getInt("id");
									info.uid = jsonArr.getJSONObject(i).getString("uid");
									info.nick = jsonArr.getJSONObject(i).getString("name");
									info.avatar = jsonArr.getJSONObject(i).getString("img");
									dataList.add(info);
									// The 0 check stands for "nothing loaded yet". With ids 120
									// then 95, minid becomes 120 and then 95, so the next request
									// sends lastId "95".
									minid = (minid != 0) ? Math.min(minid, info.id)  :info.id;
								}
								adapter.notifyDataSetChanged();
							}else{
								// On a server error isMore stays true, so a later scroll to the
								// bottom retries the same cursor.
								Toast.makeText(NiceActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
								isLoading = false;
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(NiceActivity.this,
								"数据返回格式错误", Toast.LENGTH_SHORT).show();
							isLoading = false;
							return;
						}
					}
					// A null result also ends up here, releasing the lock without changing isMore.
					isLoading = false;
				}
				@Override
				public void onPrePost() {
					// Runs before the request, so the footer is shown only while loading.
					listView.addFooterView(footerView);
				}
			});
			String url = Constant.URL_HOST + Constant.URL_ZONE_NICE_LIST;
			task.execute(url);
		}
	}
	
	
	//适配器dataAdapter
	public class DataAdapter extends ArrayAdapter<Info>{
		/**
		 * Inflates rows from the layout passed in and reuses views through a ViewHolder stored in
		 * the view's tag.
		 */
		private LayoutInflater mInflater;
		private int res;
		public DataAdapter(Context context, int resource, List<Info> objects) {
			super(context, resource, objects);
			res = resource;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				convertView = mInflater.inflate(res, null);  //将布局文件转为view
				
				holder = new ViewHolder();
				holder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
				holder.nick = (TextView)convertView.findViewById(R.id.nickname);
				convertView.setTag(holder); //holder暂存至convertView
			}else{
				holder = (ViewHolder)convertView.getTag(); //从convertView中取
			}
			// The image is loaded only when the row has an avatar URL.
			if(getItem(position).avatar != null)
				MainApplication.getInstance().loadImage(getItem(position).avatar, holder.avatar);
			holder.nick.setText(getItem(position).nick);
			
			return convertView;
		}
		
	}
	
	/**
	 * One list row. id serves only as the paging cursor, and uid is passed to UserInfoActivity on
	 * click.
	 */
	public class Info{
		public int id;
		public String uid;
		public String nick;
		public String avatar;
	}
	public class ViewHolder{
		public ImageView avatar;	
		public TextView nick;
	}
	
	
}
