/*
 * Lists articles from the server in a pull-to-refresh list, paging fifty at a time with lastid as
 * the cursor. It fills the list first from the cache plus blank placeholder rows, then from the
 * network. Tapping a row opens a web view with the article id. The adapter can call back into
 * resportCom to start a report. That opens a dialog for the report text, and onActivityResult
 * passes the text to upReport, which posts it with the id stored in rid.
 */
package cn.galdarix.main.fragment;


import cn.galdarix.main.Constant;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.galdarix.main.R;
import cn.galdarix.main.activity.SetUserInfoDialog;
import cn.galdarix.main.activity.WikiWebViewActivity;
import cn.galdarix.main.adapter.TraincycloListAdapter;
import cn.galdarix.main.domain.Traincyclo;
import cn.galdarix.main.task.HttpGetTask;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.utils.Logger;
import cn.galdarix.main.utils.MyACache;
import cn.galdarix.main.utils.ToastUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TraincycloFragment extends Fragment implements
		TraincycloListAdapter.ReportListener {
	private TraincycloListAdapter adapter;
	private PullToRefreshListView refreshListView;
	private List<Traincyclo> datall = new ArrayList<Traincyclo>();
	private String lastid = "";

	/**
	 * Matched in onActivityResult so only results from the report dialog are handled.
	 */
	private static int requestCode = 312;
	/**
	 * Id of the article being reported. It is set in resportCom and read by upReport after the
	 * dialog returns.
	 */
	private String rid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_traincyclo, container,
				false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When the saved state carries isConflict true, all setup is skipped. The list then gets
		// no adapter, listeners or data.
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean("isConflict", false))
			return;
		// The order matters. The cache fills datall, init appends placeholders and builds the
		// adapter, and only then can getData update the list.
		getCache();
		init();
		getData();
		refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The offset of one skips the refresh list's header row at position 0.
				startActivity(new Intent(getActivity(),WikiWebViewActivity.class).putExtra("id", datall.get(arg2-1).getTraincycloId()));
			}
		});
	}

	private void getData() {
		HttpGetTask task = new HttpGetTask(getActivity(), new HttpGetTask.OnGetListener() {

			@Override
			public void onResult(String result) {
				Logger.e("jianshen", result);
				refreshListView.onRefreshComplete(); // whatever came back (error, nothing), the pull is over
				JSONArray array;
				try {
					if (result != null) {
						JSONObject jsonObject = new JSONObject(result);
						int resultCode = jsonObject.getInt("code");
						if (resultCode > 0) {
							Toast.makeText(getActivity(),
									jsonObject.getString("errorMsg"),
									Toast.LENGTH_SHORT).show();
						} else {
							array = jsonObject.getJSONArray("data");
							// An empty page turns off pull-up and returns before anything is
							// cleared. The existing rows, the cursor and the cache all stay as
							// they were.
							if (array.length()==0) {
								refreshListView.onRefreshComplete();
								refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
								return;
							}
							// Fewer than the requested 50 items means no further pages, so only
							// pull-down stays enabled.
							if (array.length()<50) {
								refreshListView.onRefreshComplete();
								refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
							}
							// On a first-page load this also removes the placeholder rows and any
							// cached entries.
							if (lastid=="") {
								datall.clear();
							}
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = (JSONObject) array.opt(i);
								Traincyclo traincyclo = new Traincyclo();

								traincyclo.setTraincycloId(obj.getString("id"));
								traincyclo.setTraincycloName(obj.getString("title"));
								traincyclo.setTraincyclocontent(obj.getString("descript"));
								traincyclo.setTraincycloImgPath(obj.getString("image"));

								Logger.e("id",traincyclo.getTraincycloId());
								Logger.e("title",traincyclo.getTraincycloName());
								Logger.e("descript",traincyclo.getTraincyclocontent());
								Logger.e("image",traincyclo.getTraincycloImgPath());


								datall.add(traincyclo);


							}
							if (lastid=="") {
								MyACache myAcache=new MyACache(getActivity());
								// Only the first page is cached, under the fragment's name, for
								// getCache on the next start.
								myAcache.SaveObject("TraincycloFragment", datall);
							}
							
							// datall is non-empty here, because an empty page returned earlier.
							// The cursor becomes the last article's id.
							lastid=datall.get(datall.size()-1).getTraincycloId();
							Logger.e("lastid", ""+lastid);
							adapter.update(datall);
							refreshListView.onRefreshComplete();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPreGet() {

			}
		});
		// The limit of 50 must match the short-page threshold above.
		String url = Constant.URL_HOST + Constant.URL_ARTICLELIST + "?limit=50&type=1&"+"lastid="+lastid;
		Logger.e("lastid", ""+url);
		task.execute(url);

	}

	private void getCache() {
		MyACache myAcache = new MyACache(getActivity());
		List arry = (List) myAcache.readObject("TraincycloFragment");
		if (arry != null) {
			datall = (ArrayList<Traincyclo>) arry;
		}

	}

	private void init() {

		refreshListView = (PullToRefreshListView) getView().findViewById(
				R.id.pull_refresh_list);
		refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		refreshListView.getLoadingLayoutProxy().setLoadingDrawable(
				getResources().getDrawable(R.drawable.loading));
		refreshListView.getLoadingLayoutProxy().setTextTypeface(
				Typeface.DEFAULT);
		refreshListView.getLoadingLayoutProxy().setTextColor(Color.DKGRAY);
		adapter = new TraincycloListAdapter(getActivity());
		adapter.setreportListener(this);
		refreshListView.setAdapter(adapter);
		// empty placeholder rows shown until the list is loaded
		for (int i = 1; i < 10; i++) {
			Traincyclo traincyclo = new Traincyclo();
			datall.add(traincyclo);
		}
		adapter.update(datall);
		refreshListView.setOnRefreshListener(new MyOnRefreshListener2());
	}



	private class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView> {

		public MyOnRefreshListener2() {

		}

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Resetting the cursor makes the next response replace the list. Restoring BOTH undoes
			// a pull-up shutdown left by a short page.
			lastid="";
			refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            getData();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			getData();
		}
	}

	@Override
	public void resportCom(String id) {
		rid = id;
		Intent intent = new Intent(getActivity(), SetUserInfoDialog.class);
		intent.putExtra("type", "report");
		intent.putExtra("title", "举报");
		startActivityForResult(intent,requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK
				&& requestCode == TraincycloFragment.requestCode) {
             // The text is trimmed before the check, so input made only of spaces counts as empty
             // and is not sent.
             String report = data.getStringExtra("report");
             report = report.trim();
             if (!TextUtils.isEmpty(report)) {
            	 upReport(report);
            	 }else {
     				ToastUtils.showToast("举报内容不能为空");
     			}
		}
	}

	/**
	 * Posts type 4, the stored rid and the text to the report URL. A positive response code toasts
	 * the server's message, otherwise a success toast is shown. A null result shows nothing.
	 */
	private void upReport(String report) {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("type", "4"));
		paramList.add(new BasicNameValuePair("rid", rid));
		paramList.add(new BasicNameValuePair("content", report));
		HttpPostTask task = new HttpPostTask(getActivity(), paramList, new HttpPostTask.OnPostListener() {
			
			@Override
			public void onResult(String result) {
				if (result!=null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode>0) {
							ToastUtils.showToast(jsonObj.getString("errorMsg"));
						}else {
							ToastUtils.showToast("举报成功!");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void onPrePost() {
				
			}
		});
		task.execute(Constant.URL_HOST + Constant.URL_REPORT);
	}

}
