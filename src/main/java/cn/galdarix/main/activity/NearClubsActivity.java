/*
 * Shows a Baidu map centred on the device's last known location and, below it, a list of places
 * nearby that match the keyword. The list is fetched one page at a time with the Baidu POI search
 * each time it is scrolled to its end. searchNearby sends a request, and the listener set in
 * onCreate appends the results, advances pageNum and clears the loading tips. isLoading and
 * noMoreData keep at most one request pending and stop paging at the end. Tapping a row selects it
 * and marks it on the map; tapping the info area of the selected row asks for details, which open
 * in a WebActivity.
 */
package cn.galdarix.main.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.utils.CommonUtils;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchOption;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;

import java.util.ArrayList;
import java.util.List;

/**
 * Near health clubs
 * 
 * <ul>
 * <li>search near the current location</li>
 * </ul>
 * 
 */
public class NearClubsActivity extends BaseActivity {

	private static MapView mMapView = null;
	private static BaiduMap mBaiduMap = null;
	private ListView addrListView;
	private List<MapInfo> poiInfoList;
	private DataAdapter poiAdapter;
	private PoiSearch mPoiSearch;
	private TextView loadingTip;
	private TextView searchingTip;
	private ProgressDialog pd;
	/**
	 * address, latitude and longitude hold the device position given to setLocation; they stay
	 * null when onCreate had no fix, and latitude and longitude are the origin for each row's
	 * distance.
	 */
	private String address;
	private Double latitude;
	private Double longitude;
	/**
	 * Set once the search reports RESULT_NOT_FOUND on any page; nothing here resets it, so
	 * paging stops for the life of this activity.
	 */
	private boolean noMoreData = false;
	/**
	 * True from the moment searchNearby sends a request until the listener handles its result, so
	 * scroll callbacks in between start no duplicate request.
	 */
	private boolean isLoading = false;
	/*
	 * 搜索关键字
	 */
	protected String keyword = "健身房";
	/*
	 * 分页容量，表示每一页数量
	 */
	protected int pageCapacity = 20;
	/*
	 * 页码，从0开始
	 */
	protected int pageNum = 0;
	/*
	 * 搜索半径
	 */
	protected int radius = 10000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_near_clubs);

		poiInfoList = new ArrayList<NearClubsActivity.MapInfo>();
		TextView locationTv = (TextView) findViewById(R.id.location);
		searchingTip = (TextView) findViewById(R.id.searching_tip);
		loadingTip = (TextView) findViewById(R.id.loading_tip);
		addrListView = (ListView) findViewById(R.id.address_list);
		mMapView = (MapView) findViewById(R.id.bmapView);
		pd = new ProgressDialog(this);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage("正在获取详情...");

		mMapView.showZoomControls(false); // 隐藏缩放控件
		mMapView.showScaleControl(false); // 隐藏比例尺控件
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);// 设置当前地图显示模式
		// The zoom range is limited to 10 through 19, so the zoomTo(17) below lies inside it.
		mBaiduMap.setMaxAndMinZoomLevel(19.0f, 10);
		MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(17);
		mBaiduMap.animateMapStatus(u); // 更改缩放级别
		mBaiduMap.setMyLocationEnabled(true);// 开启定位层

		// 显示当前位置的标记
		BDLocation curLoc = MainApplication.getInstance().getCurLoc();
		// 纬度为0表示定位尚未成功
		if (curLoc.getLatitude() != 0) {
			// The fix is stored before the map is centred because the newLatLng call below reads
			// the latitude and longitude fields, not curLoc.
			setLocation(curLoc.getLatitude(), curLoc.getLongitude(),
					curLoc.getAddrStr());

			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(curLoc.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(curLoc.getDirection())
					.latitude(curLoc.getLatitude())
					.longitude(curLoc.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);

			u = MapStatusUpdateFactory.newLatLng(new LatLng(latitude, longitude));
			mBaiduMap.animateMapStatus(u);

			locationTv.setText("[当前位置]" + address);
		}

		// 创建 POI 检索 实例
		mPoiSearch = PoiSearch.newInstance();
		// 设置 POI 检索监听者
		mPoiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {

			@Override
			public void onGetPoiResult(PoiResult result) {
				// A null result or RESULT_NOT_FOUND on page 0 means nothing matched; on any later
				// page it means the list is exhausted. Either way paging stops.
				if (result == null
						|| result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
					// pageNum is still 0 only while no page has succeeded, which tells an empty
					// first search apart from the end of the list.
					if (pageNum == 0)
						Toast.makeText(getBaseContext(), "未找到结果",
								Toast.LENGTH_LONG).show();
					else {
						Toast.makeText(getBaseContext(), "没有更多数据了",
								Toast.LENGTH_LONG).show();
					}
					noMoreData = true;
				} else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
					// Each POI's distance string is measured from the stored device position, not
					// from the search centre that searchNearby sends.
					for (PoiInfo info : result.getAllPoi()) {
						MapInfo mapInfo = new MapInfo();
						mapInfo.name = info.name;
						mapInfo.address = info.address;
						mapInfo.uid = info.uid;
						mapInfo.lat = info.location.latitude;
						mapInfo.lng = info.location.longitude;
						mapInfo.distance = CommonUtils.getDistanceStr(latitude,
								longitude, info.location.latitude,
								info.location.longitude);
						poiInfoList.add(mapInfo);
					}
					poiAdapter.notifyDataSetChanged();
					// pageNum advances only on success, and any other error code leaves it
					// unchanged, so the next scroll asks for the same page again. After two good
					// pages of 20 it is 2, and the next request asks for results 41 to 60.
					pageNum++;
				}

				// Both tips are hidden and isLoading is cleared on every outcome, errors included,
				// so a later scroll can send the next request.
				searchingTip.setVisibility(View.GONE);
				loadingTip.setVisibility(View.GONE);
				isLoading = false;
			}

			@Override
			public void onGetPoiDetailResult(PoiDetailResult result) {
				// 详情搜索
				if (result.error == SearchResult.ERRORNO.NO_ERROR
						&& result.getDetailUrl() != null && pd.isShowing()) {
					pd.dismiss();
					// 跳转网页显示
					Intent intent = new Intent(NearClubsActivity.this,
							WebActivity.class);
					intent.putExtra("url", result.getDetailUrl());
					startActivity(intent);
				}
			}

		});

		poiAdapter = new DataAdapter(this, R.layout.row_near_clubs, poiInfoList);
		addrListView.setAdapter(poiAdapter);
		addrListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Makes the tapped row the only selected one: it is set to true and every other
				// index below getCount() to false. The refresh then shows its detail view and
				// re-binds the click handlers.
				poiAdapter.isSelected.put(position, true);
				for (int i = 0; i < poiAdapter.getCount(); i++) {
					if (i != position) {
						poiAdapter.isSelected.put(i, false);
					}
				}
				poiAdapter.notifyDataSetChanged();
				String loc = "";
				Double lat = poiAdapter.getItem(position).lat;
				Double lng = poiAdapter.getItem(position).lng;
				loc += poiAdapter.getItem(position).address + "|"
						+ poiAdapter.getItem(position).name;
				markLocation(lat, lng);
			}
		});

		addrListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires on every scroll callback while the last row is visible, including the
				// first layout of the empty list, which starts the page-0 search; searchNearby
				// starts no second request while one is pending.
				if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
					searchNearby();
				}
			}
		});
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// 请求定位
		MainApplication.getInstance().restartLocation();
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		// The location layer is switched off before the map view is destroyed, because mBaiduMap
		// belongs to that view.
		mMapView.onDestroy();
		mMapView = null;
		super.onDestroy();
	}

	public void markLocation(Double lat, Double lng) {
		LatLng point = new LatLng(lat, lng);
		// 移动到检索到的结果所在的位置
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(point);
		// The map animates to the point first; clear() then removes every overlay, so only the
		// newest marker stays.
		mBaiduMap.animateMapStatus(u);

		// 生成点在地图上的标记
		mBaiduMap.clear();
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_marka);
		// 构建MarkerOption，用于在地图上添加Marker
		OverlayOptions option = new MarkerOptions().position(point)
				.icon(bitmap).zIndex(9).draggable(true);
		// 在地图上添加Marker，并显示
		mBaiduMap.addOverlay(option);
	}

	public void setLocation(Double lat, Double lng, String addr) {
		this.latitude = lat;
		this.longitude = lng;
		this.address = addr;
	}

	/**
	 * 搜索附近
	 */
	public void searchNearby() {
		// Returns at once while a request is pending or after the end was reached; both the first
		// layout of the empty list and later scrolls reach this method.
		if (noMoreData || isLoading)
			return;
		isLoading = true;

		// The first page shows the searching tip with the keyword, later pages the loading tip;
		// the result listener hides both.
		if (pageNum == 0) {
			searchingTip.setText("正在查找附近的" + keyword + "...");
			searchingTip.setVisibility(View.VISIBLE);
		} else {
			loadingTip.setVisibility(View.VISIBLE);
		}
		// The search centre comes from MainApplication's stored coordinates, not from the fields
		// set in onCreate, and results come sorted from near to far.
		mPoiSearch.searchNearby((new PoiNearbySearchOption())
				.location(
						new LatLng(MainApplication.getInstance().getLat(),
								MainApplication.getInstance().getLng()))
				.keyword(keyword).radius(radius).pageCapacity(pageCapacity)
				.pageNum(pageNum).sortType(PoiSortType.distance_from_near_to_far));
	}

	/**
	 * Holds one result row: lat and lng are what markLocation receives when the row is tapped, and
	 * uid is what the detail search asks for.
	 */
	public final class MapInfo {
		public String name;
		public String address;
		public String distance;
		public String uid;
		public Double lat;
		public Double lng;
	}

	public final class ViewHolder {
		public TextView name;
		public TextView address;
		public TextView distance;
		public TextView detail;
		public LinearLayout info;
	}

	/**
	 * Binds MapInfo rows and keeps the selected row in isSelected. An index never put there reads
	 * as false, so the constructor loop, which runs while the list is empty, adds nothing, and
	 * rows appended later start unselected.
	 */
	public class DataAdapter extends ArrayAdapter<MapInfo> {

		private LayoutInflater mInflater;
		private int res;
		public SparseBooleanArray isSelected;

		public DataAdapter(Context context, int resource, List<MapInfo> objects) {
			super(context, resource, objects);
			res = resource;
			mInflater = LayoutInflater.from(context);
			isSelected = new SparseBooleanArray();
			for (int i = 0; i < getCount(); i++) {
				isSelected.put(i, false);
			}
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when no recycled view is given; a recycled view carries its
			// ViewHolder in its tag, so each row view does its findViewById lookups once.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(res, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.address = (TextView) convertView
						.findViewById(R.id.address);
				holder.distance = (TextView) convertView
						.findViewById(R.id.distance);
				holder.detail = (TextView) convertView.findViewById(R.id.detail);
				holder.info = (LinearLayout) convertView.findViewById(R.id.info);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// name and address take on the row's selected state, and the detail view is shown only
			// on the selected row.
			holder.name.setSelected(isSelected.get(position));
			holder.address.setSelected(isSelected.get(position));
			holder.name.setText(getItem(position).name);
			holder.address.setText(getItem(position).address);
			holder.distance.setText(getItem(position).distance);
			final String uid = getItem(position).uid;
			final boolean selected = isSelected.get(position);
			if (selected)
				holder.detail.setVisibility(View.VISIBLE);
			else
				holder.detail.setVisibility(View.GONE);
			
			// The listener is rebuilt on every bind and captures the selection at that moment, so
			// tapping the info area of an unselected row does nothing. On the selected row it
			// shows the progress dialog and starts a detail search by uid, whose result the
			// listener in onCreate handles.
			holder.info.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (selected) {
						pd.show();
						mPoiSearch.searchPoiDetail((new PoiDetailSearchOption())
								.poiUid(uid));
					}
				}
			});
			return convertView;
		}
	}

}
