/*
 * Shows a paged list of videos in a pull-to-refresh list and opens the player for a tapped video.
 * At start it shows the cached first page and then asks the server for the newest page. Each
 * request sends `lastid`, the id of the last video already held, as a cursor. Pulling down resets
 * that cursor and reloads from the top. Pulling up appends the next page. The list `datall` is
 * shared by the cache, the adapter and the click handler.
 */
package cn.galdarix.main.fragment;


import cn.galdarix.main.Constant;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.galdarix.main.R;
import cn.galdarix.main.activity.VideoPlayerActivity;
import cn.galdarix.main.adapter.MainVideoListAdapter;
import cn.galdarix.main.domain.Video;
import cn.galdarix.main.task.HttpGetTask;
import cn.galdarix.main.utils.Logger;
import cn.galdarix.main.utils.MyACache;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainVideoListFragment extends Fragment implements AdapterView.OnItemClickListener{	
 
	private PullToRefreshListView refreshListView;
	private MainVideoListAdapter adapter;
	/**
	 * Holds every loaded video in display order. `getCache` may replace it with the cached list,
	 * and pages are appended to it.
	 */
	private List<Video> datall = new ArrayList<Video>();
	/**
	 * Cursor for the next request. While it is empty, the next result replaces the list and is
	 * written to the cache.
	 */
	private String lastid="";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mainvideo, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loads the cache before the adapter exists, so the cached rows appear as soon as
		// `adapter.update` runs below.
		getCache();
		refreshListView = (PullToRefreshListView) getView().findViewById(R.id.list_all_video);
		// Mode BOTH allows a pull-down refresh and a pull-up load-more.
		refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		refreshListView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.loading));
		refreshListView.getLoadingLayoutProxy().setTextTypeface(Typeface.DEFAULT);
		refreshListView.getLoadingLayoutProxy().setTextColor(Color.DKGRAY);
		adapter = new MainVideoListAdapter(getActivity());
		refreshListView.setAdapter(adapter);
		adapter.update(datall);
		refreshListView.setOnItemClickListener(this);
		refreshListView.setOnRefreshListener(new MyOnRefreshListener2());
		// Network fetch runs after the cached rows are shown. At this point `lastid` is still
		// empty, so its result replaces them.
		getData();
		
	}
	
	private void getData() {
		HttpGetTask task = new HttpGetTask(getActivity(), new HttpGetTask.OnGetListener() {

			@Override
			public void onPreGet() {
				
			}

			@Override
			public void onResult(String result) {
				// Ends the refresh spinner before parsing, so a null result or bad JSON still
				// stops it.
				refreshListView.onRefreshComplete();
				try {
					if (result != null) {
						JSONObject jsonObject = new JSONObject(result);
						int resultCode = jsonObject.getInt("code");
						// A code of zero or below counts as success. Any positive code shows the
						// server's `errorMsg` instead.
						if (resultCode <= 0) {
							JSONArray array = jsonObject.getJSONArray("data");
							if(lastid=="")datall.clear();
							// A page shorter than the requested 10 is taken as the last page, so
							// pull-up is turned off. For example, 7 items leave only pull-down
							// enabled until `onPullDownToRefresh` sets BOTH again.
							if(array.length()<10){
								refreshListView.onRefreshComplete();
								refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
							}
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = (JSONObject) array.opt(i);
								Video video = new Video();
								video.setVideoId(obj.getString("id"));
								video.setPlayCount(obj.getString("plays"));
								video.setVideoDescript(obj.getString("descript"));
								video.setVideoImgPath(obj.getString("image"));
								video.setVideoTitle(obj.getString("title"));
								video.setVideoPath(obj.getString("url"));
								video.setVideoComments(obj.getString("comments"));
								video.setNickname(obj.getString("nickname"));
								video.setAvatar(obj.getString("avatar"));
								video.setUseruid(obj.getString("uid"));
								video.setCategory(obj.getString("category"));
								video.setSport(obj.getString("sport"));
								datall.add(video);
							}
							// Only a page loaded from the top is cached, so the cache holds at
							// most the first page.
							if(lastid=="") {
								MyACache myAcache =   new MyACache(getActivity());
					  			myAcache.SaveObject("MainVideoListFragment", datall);
					  		}
							// Advances the cursor to the id of the last video held. An empty
							// result leaves it unchanged.
							if(!datall.isEmpty()) {
								lastid=datall.get(datall.size()-1).getVideoId();
							}
							Logger.e("lastid", ""+lastid);
							adapter.update(datall);
							refreshListView.onRefreshComplete();
							
						} else {
							Toast.makeText(getActivity(), jsonObject.getString("errorMsg"),
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		// Asks for 10 videos of category 1 after `lastid`. An empty `lastid` asks for the first
		// page.
		String url = Constant.URL_HOST + Constant.URL_VIDEO_LISTCLASS + "?limit=10&category=1&lastid="+lastid;
		Logger.e("lastid", ""+url);
		task.execute(url);
	}

	private class MyOnRefreshListener2 implements
			PullToRefreshBase.OnRefreshListener2<ListView> {
		public MyOnRefreshListener2() {
		}
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Turns pull-up back on, which a short last page may have disabled, and clears the
			// cursor so the next result replaces the list.
			refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			lastid="";
			getData();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			getData();
		}
	}
	
	/**
	 * Reads the list saved by `getData` under the key "MainVideoListFragment". If nothing is
	 * stored, `datall` stays as the empty list.
	 */
	private void getCache() {
  		MyACache myAcache = new MyACache(getActivity());
    	@SuppressWarnings("unchecked")
		List<Video>  arry= (List<Video>) myAcache.readObject("MainVideoListFragment");  			
 		if(arry!=null) datall = (ArrayList<Video>) arry;
  	}
	/**
     * 点击条目播放视频
     */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent=new Intent(getActivity(),VideoPlayerActivity.class);
		// The clicked position is shifted down by one before indexing, so position 1 opens
		// `datall[0]`.
		intent.putExtra("video", datall.get(position-1));
		startActivity(intent);
	}
		

}
