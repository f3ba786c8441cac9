/*
 * Shows a server-fed list of videos in a pull-to-refresh list that pages ten items at a time. The
 * fields datall and lastid are shared by every step. On start, any cached first page is shown
 * before the network request runs. A pull-down resets the cursor and reloads the first page. A
 * pull-up fetches the next page after the last loaded id. Tapping a row opens the player with that
 * video.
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

public class TrainVideoListFragment extends Fragment  implements AdapterView.OnItemClickListener {
	private MainVideoListAdapter adapter;
	private PullToRefreshListView refreshListView;
	/**
	 * Starts empty but is replaced by the cached list in getCache. It is cleared on a first-page
	 * load and grows as later pages are appended.
	 */
	private List<Video> datall=new ArrayList<Video>();
	/**
	 * Paging cursor. Empty means request the first page. After each successful page it holds the
	 * id of the last video in datall.
	 */
	private String lastid="";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_train_video, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs before the adapter is filled, so cached videos appear at once while the first
		// request is still in flight.
		getCache();
		refreshListView = (PullToRefreshListView) getView().findViewById(
				R.id.list_all_video);
		// BOTH allows pull-down reload and pull-up paging. It is narrowed to PULL_FROM_START once
		// a page comes back short.
		refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		refreshListView.getLoadingLayoutProxy().setLoadingDrawable(
				getResources().getDrawable(R.drawable.loading));
		refreshListView.getLoadingLayoutProxy().setTextTypeface(Typeface.DEFAULT);
		refreshListView.getLoadingLayoutProxy()
				.setTextColor(Color.DKGRAY);
		adapter = new MainVideoListAdapter(getActivity());
		refreshListView.setAdapter(adapter);
		adapter.update(datall);
		refreshListView.setOnItemClickListener(this);

		refreshListView.setOnRefreshListener(new MyOnRefreshListener2());
		// lastid is still empty here, so this fetches the first page and replaces whatever the
		// cache supplied.
		getData();
	}
	private void getData() {
		HttpGetTask task = new HttpGetTask(getActivity(),
				new HttpGetTask.OnGetListener() {

					@Override
					public void onResult(String result) {
						refreshListView.onRefreshComplete();
						JSONArray array;
						try {
							if (result != null) {
								JSONObject jsonObject = new JSONObject(result);
								int resultCode=jsonObject.getInt("code");
								// A positive code means the server reported an error. Its message
								// is toasted and the list is left unchanged.
								if (resultCode>0) {
									Toast.makeText(getActivity(), jsonObject.getString("errorMsg"), Toast.LENGTH_SHORT).show();
								} else {
									array=jsonObject.getJSONArray("data");
									
										// Only a first-page load discards the current rows. Later
										// pages append to them.
										if (lastid=="") {
											datall.clear();
										}		
										// A page shorter than the requested limit of 10 is taken
										// as the end of the data. For example, 7 items switches to
										// pull-down only until a pull-down restores BOTH.
										if (array.length()<10) {
											refreshListView.onRefreshComplete();
											refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
										}
										for (int i = 0; i < array.length(); i++) {
											JSONObject obj=(JSONObject) array.opt(i);
											Video video=new Video();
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
										// Only the first page is cached, under the fragment's
										// name, which getCache reads on the next start.
										if (lastid=="") {
											MyACache myAcache=new MyACache(getActivity());
											myAcache.SaveObject("TrainVideoListFragment", datall);
										}		
										// Advances the cursor. If the last video has id "57", the
										// next URL ends in lastid=57.
										if (!datall.isEmpty()) {
											lastid=datall.get(datall.size()-1).getVideoId();
										}
										Logger.e("lastid", ""+lastid);
								        adapter.update(datall);
								        refreshListView.onRefreshComplete();
							  }
							 }
					  }catch (JSONException e) {
						// A missing field stops the loop mid-page. Videos already added stay in
						// datall, but the adapter is not updated.
						e.printStackTrace();
					  }
					}

					@Override
					public void onPreGet() {

					}
				});
		// The limit of 10 here must match the short-page check above.
		String url = Constant.URL_HOST + Constant.URL_VIDEO_LISTCLASS + "?limit=10&category=2&lastid="+lastid;
		Logger.e("lastid", ""+url);
		task.execute(url);
	}
	private void getCache() {
		MyACache myAcache=new MyACache(getActivity());
		List arry= (List) myAcache.readObject("TrainVideoListFragment");
		if (arry!=null) {
			datall=(ArrayList<Video>) arry;
		}
		
	}
	private class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView> {

		public MyOnRefreshListener2() {

		}

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		    // Re-enables pull-up in case an earlier short page turned it off.
		    refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			lastid="";
			getData();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            getData();
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent=new Intent(getActivity(),VideoPlayerActivity.class);
		// Position is offset by one because the refresh list's header row takes position 0.
		intent.putExtra("video", datall.get(position-1));
		startActivity(intent);
		
	}
}
