/*
 * Shows a pull-to-refresh list of articles that the server sends in pages of up to 50, starting
 * from a disk cache, and lets the user report an entry. At startup the cached list is loaded, the
 * list view and adapter are built, and the first page is requested. Pulling down resets the paging
 * cursor; pulling up asks for the page after the last loaded id. Every response adds to datall,
 * which the adapter, the click handler and the cache all share, and only a response fetched with
 * an empty cursor is written back to the cache. Reporting takes two steps: the adapter callback
 * stores the item id in rid and opens a dialog, and the dialog's result sends the POST that uses
 * rid.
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

public class PabulumcycloFragment extends Fragment implements
		TraincycloListAdapter.ReportListener {
	/**
	 * Request code that onActivityResult checks so it handles only the report dialog it started.
	 */
	private static int requestCode = 312;

	private PullToRefreshListView refreshListView;
	private TraincycloListAdapter adapter;
	private List<Traincyclo> datall = new ArrayList<Traincyclo>();
	/**
	 * Paging cursor: empty means the first page; otherwise it is the id of the last item loaded,
	 * sent as lastid to get the next page.
	 */
	private String lastid = "";
	/**
	 * Id of the item being reported, set in resportCom and read later by upReport.
	 */
	private String rid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_traincyclo,
				container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 判断是否之前登陆冲突了
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean("isConflict", false))
			return;
		getCache();
		init();
		getData();

		refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subtracts one from position to skip the list's leading header row, so the tapped
				// row maps to its index in datall.
				startActivity(new Intent(getActivity(),
						WikiWebViewActivity.class).putExtra("id", datall.get(
						position - 1).getTraincycloId()));

			}
		});
	}

	private void getData() {
		HttpGetTask getTask = new HttpGetTask(getActivity(), new HttpGetTask.OnGetListener() {
			@Override
			public void onResult(String result) {
				Logger.e("yingyang", result);
				refreshListView.onRefreshComplete(); // whatever came back (error, nothing), the pull is over
				try {
					if (result != null) {
						// A null result skips parsing, so the list keeps what it had; the refresh
						// indicator has already been stopped above.
						JSONObject obj = new JSONObject(result);
						// 返回码 int型，大于0表示错误
						int code = obj.getInt("code");
						if (code > 0) {
							// 发生错误
							String err = obj.getString("errorMsg");
							Toast.makeText(getActivity(), err, Toast.LENGTH_SHORT)
									.show();
						} else {
							JSONArray data = obj.getJSONArray("data");

							if (data.length() == 0) {
								refreshListView.onRefreshComplete();
								refreshListView
										.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_START);
							} else {
								// A short page means there is nothing after it, so pull-up is
								// turned off (PULL_FROM_START only); for example, 30 items leave
								// only pull-down. A full page of 50 leaves both directions on.
								if (data.length() < 50) {
									refreshListView.onRefreshComplete();
									refreshListView
											.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_START);
								}
								// With an empty cursor this is a fresh first page, so the cached
								// items and the blank startup entries are dropped before the new
								// ones are added.
								if (lastid == "") {
									datall.clear();
								}
								for (int i = 0; i < data.length(); i++) {
									JSONObject opt = (JSONObject) data
											.opt(i);
									Traincyclo traincyclo = new Traincyclo();
									traincyclo.setTraincycloId(opt
											.getString("id"));
									traincyclo.setTraincycloName(opt
											.getString("title"));
									traincyclo.setTraincyclocontent(opt
											.getString("descript"));
									traincyclo
											.setTraincycloImgPath(opt
													.getString("image"));
									Logger.e("id", traincyclo.getTraincycloId());
									Logger.e("title",
											traincyclo.getTraincycloName());
									Logger.e("descript",
											traincyclo.getTraincyclocontent());
									Logger.e("image",
											traincyclo.getTraincycloImgPath());
									datall.add(traincyclo);
								}
								// Only the first page is cached, so the cache holds at most 50
								// items.
								if (lastid == "") {
									MyACache mAcache = new MyACache( getActivity());
									mAcache.SaveObject("Pabulumcyclo",datall);
								}
								// Moves the cursor to the last item's id; after a page whose last
								// id is 120, the next pull-up asks for lastid=120.
								lastid = datall.get(datall.size() - 1)
										.getTraincycloId();
								Logger.e("lastid", lastid + "");
								adapter.update(datall);
								refreshListView.onRefreshComplete();

							}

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
		String url = Constant.URL_HOST + Constant.URL_ARTICLELIST + "?limit=50&type=2&lastid="
				+ lastid;
		Logger.e("lastid", url + "");
		getTask.execute(url);

	}

	private void getCache() {
		MyACache mAcache = new MyACache(getActivity());
		// Reads the list stored under the same key that getData writes; when nothing is stored,
		// datall stays the empty list from its field.
		List<Traincyclo> obj = (List<Traincyclo>) mAcache.readObject("Pabulumcyclo");
		if (obj != null) {
			datall = obj;
		}

	}

	private void init() {
		refreshListView = (PullToRefreshListView) getView().findViewById(
				R.id.pull_refresh_list);
		// 设置下拉刷新模式，既支持下拉也支持上拉
		refreshListView.setMode(PullToRefreshBase.Mode.BOTH);

		refreshListView.getLoadingLayoutProxy().setLoadingDrawable(
				getResources().getDrawable(R.drawable.loading));

		refreshListView.getLoadingLayoutProxy().setTextTypeface(
				Typeface.DEFAULT);

		refreshListView.getLoadingLayoutProxy().setTextColor(Color.DKGRAY);

		adapter = new TraincycloListAdapter(getActivity());
		adapter.setreportListener(this);

		// Adds nine blank entries (i runs 1 through 9) after any cached items, so the list has
		// rows before the first response; a first-page response with data clears them.
		for (int i = 1; i < 10; i++) {
			Traincyclo traincyclo = new Traincyclo();
			datall.add(traincyclo);
		}

		refreshListView.setAdapter(adapter);
		adapter.update(datall);
		refreshListView
				.setOnRefreshListener(new MyOnRefreshListener2());
	}

	private class MyOnRefreshListener2 implements
			PullToRefreshBase.OnRefreshListener2<ListView> {

		public MyOnRefreshListener2() {

		}

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Resetting the cursor makes the next response replace the list and refresh the cache;
			// setting BOTH turns pull-up back on after the end of the list was reached.
			lastid = "";
			refreshListView
					.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.BOTH);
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
		// The dialog's text comes back in onActivityResult under the "report" extra.
		startActivityForResult(intent, requestCode);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK
				&& requestCode == PabulumcycloFragment.requestCode) {
			// Trimmed first, so text made only of spaces counts as empty and is not sent.
			String report = data.getStringExtra("report").trim();
			if (!TextUtils.isEmpty(report)) {
				upReport(report);
			} else {
				ToastUtils.showToast("举报内容不能为空");
			}
		}
	}

	private void upReport(String report) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Sends the report with type 4, the stored rid and the user's text.
		params.add(new BasicNameValuePair("type", "4"));
		params.add(new BasicNameValuePair("rid", rid));
		params.add(new BasicNameValuePair("content", report));

		String url = Constant.URL_HOST + Constant.URL_REPORT;
		HttpPostTask httpPostTask = new HttpPostTask(getActivity(), params,
				new HttpPostTask.OnPostListener() {

					@Override
					public void onResult(String result) {
						// A null result shows nothing; a positive code shows the server's
						// errorMsg, and any other code shows the success toast.
						if (result != null) {
							try {
								JSONObject jsonObject = new JSONObject(result);
								int code = jsonObject.getInt("code");
								if (code > 0) {
									String errorMsg = jsonObject
											.getString("errorMsg");
									ToastUtils.showToast(errorMsg);
								} else {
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
		httpPostTask.execute(url);
	}
}
