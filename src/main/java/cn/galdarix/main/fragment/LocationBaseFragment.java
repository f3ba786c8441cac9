/*
 * Lists places near the app's current position and lets the user pick one. Row 0 is the current
 * position itself; further rows come page by page from Baidu's nearby POI search for keyword
 * within radius, sorted near to far, and are appended when the list reaches its end. searchNearby
 * and the result listener share pageNum, isLoading and noMoreData, which keeps one request in
 * flight at a time. A tap marks one row and passes its coordinates and address to the hosting
 * LocationActivity.
 */
package cn.galdarix.main.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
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
import cn.galdarix.main.activity.LocationActivity;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;

import java.util.ArrayList;
import java.util.List;

public class LocationBaseFragment extends Fragment {

	private TextView searchingTip;
	private TextView loadingTip;
	private ListView addrListView;
	private BaiduPoiAdapter poiAdapter;
	private PoiSearch mPoiSearch;

	protected String keyword = "健身房";
	protected int pageCapacity = 20;
	protected int pageNum = 0;
	protected int radius = 10000;
	/**
	 * Becomes true once a page finds nothing, and stops all further searches.
	 */
	private boolean noMoreData = false;
	/**
	 * Set by searchNearby and cleared only in the result callback.
	 */
	private boolean isLoading = false;

	private List<PoiInfo> poiInfoList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_location, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		searchingTip = (TextView) getView().findViewById(R.id.searching_tip);
		loadingTip = (TextView) getView().findViewById(R.id.loading_tip);
		addrListView = (ListView) getView().findViewById(R.id.address_list);

		// Must run before the adapter is built, since the adapter wraps this list and sizes its
		// selection table from it.
		initData();
		poiAdapter = new BaiduPoiAdapter(getActivity(), R.layout.row_map_address, poiInfoList);
		addrListView.setAdapter(poiAdapter);

		addrListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ViewHolder holder = (ViewHolder) view.getTag();

				// The tapped row's mark appears at once, and the loop clears every other position.
				// With 5 rows and position 2 tapped, only 2 stays true before the redraw.
				holder.checkbox.setVisibility(View.VISIBLE);
				poiAdapter.isSelected.put(position, true);
				for (int i = 0; i < poiAdapter.getCount(); i++) {
					if (i != position) {
						poiAdapter.isSelected.put(i, false);
					}
				}
				poiAdapter.notifyDataSetChanged();
				
				Double lat = poiAdapter.getItem(position).location.latitude;
				Double lng = poiAdapter.getItem(position).location.longitude;

				// The host receives "address|name"; row 0 sends the current address followed by
				// "|[当前位置]". The cast means this fragment only works inside a LocationActivity.
				String addr = poiAdapter.getItem(position).address+ "|"+ poiAdapter.getItem(position).name;
				((LocationActivity) getActivity()).setLocation(lat, lng, addr);
				((LocationActivity) getActivity()).markLocation();
			}
		});
		// Nothing in setup calls searchNearby, so page 0 is requested from this listener once the
		// list's last row is on screen.
		addrListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Runs on every scroll callback while the last row is visible; searchNearby starts
				// no new search while one is pending.
				if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
					searchNearby();
				}
			}

		});

		// 百度周边检索
		mPoiSearch = PoiSearch.newInstance();
		mPoiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {

			@Override
			public void onGetPoiResult(PoiResult result) {
				if (getActivity() == null) // the screen was left while searching
					return;
				// No result on page 0 or on a later page stops paging (otherwise each layout pass
				// would search again).
				if (result == null || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
					if (pageNum == 0) {
						Toast.makeText(getActivity(), "未找到结果", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getActivity(), "没有更多数据了", Toast.LENGTH_LONG).show();
					}
					noMoreData = true;
				} else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
					poiInfoList.addAll(result.getAllPoi());
					poiAdapter.notifyDataSetChanged();
					pageNum++;
				}
				// Both tips are hidden and isLoading is cleared whatever the outcome, so
				// searchNearby can run again.
				searchingTip.setVisibility(View.GONE);
				loadingTip.setVisibility(View.GONE);
				isLoading = false;
			}

			@Override
			public void onGetPoiDetailResult(PoiDetailResult result) {
			}

		});
	}

	/**
	 * The search centre is read from MainApplication on each call. Page 0 shows the searching tip
	 * with the keyword, and later pages show the loading tip.
	 */
	public void searchNearby() {
		if (!noMoreData && !isLoading) {
			isLoading = true;
			if (pageNum == 0) {
				searchingTip.setText("正在查找附近的" + keyword + "...");
				searchingTip.setVisibility(View.VISIBLE);
			} else {
				loadingTip.setVisibility(View.VISIBLE);
			}

			mPoiSearch.searchNearby(new PoiNearbySearchOption()
					.location(new LatLng(MainApplication.getInstance().getLat(), MainApplication.getInstance().getLng())) 
					.keyword(keyword).radius(radius) // 检索半径，单位是米
					.pageCapacity(pageCapacity).pageNum(pageNum).sortType(PoiSortType.distance_from_near_to_far));
		}
	}

	/***
	 * 初始化列表
	 */
	public void initData() {

		// Replaces any earlier list with a new one whose only row uses the address and coordinates
		// MainApplication holds now.
		PoiInfo info = new PoiInfo();
		// 当前位置
		info.name = "[当前位置]";
		info.address = MainApplication.getInstance().getAddrStr();
		info.location = new LatLng(MainApplication.getInstance().getLat(), MainApplication.getInstance().getLng());

		poiInfoList = new ArrayList<PoiInfo>();
		poiInfoList.add(info);

	}

	public class BaiduPoiAdapter extends ArrayAdapter<PoiInfo> {

		public SparseBooleanArray isSelected;
		private int res;
		private LayoutInflater mInflater;

		public BaiduPoiAdapter(Context context, int resource, List<PoiInfo> objects) {
			super(context, resource, objects);
			res = resource;
			mInflater = LayoutInflater.from(context);
			// Only rows present at construction get an explicit false. SparseBooleanArray.get
			// returns false for absent keys, so rows appended later also read as unselected.
			isSelected = new SparseBooleanArray();
			for (int i = 0; i < getCount(); i++) {
				isSelected.put(i, false);
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A view is inflated, with its ViewHolder stored in the tag, only when convertView is
			// null. Every field is rebound on each call, so a reused row keeps no other position's
			// mark or text.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(res, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.address = (TextView) convertView.findViewById(R.id.address);
				holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.checkbox.setVisibility(isSelected.get(position) ? View.VISIBLE : View.INVISIBLE);
			holder.name.setSelected(isSelected.get(position));
			holder.address.setSelected(isSelected.get(position));
			holder.name.setText(getItem(position).name);
			holder.address.setText(getItem(position).address);
			holder.checkbox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
			return convertView;
		}

	}

	public final class ViewHolder {
		public TextView name;
		public TextView address;
		public ImageView checkbox;
	}
}
