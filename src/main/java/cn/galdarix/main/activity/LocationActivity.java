/*
 * Shows the user's current position on a Baidu map and returns it to the caller, with up to four
 * tabs below the map, each a keyword search fragment. onCreate reads an optional radius, keyword
 * list and title from the intent, builds one tab fragment per keyword, configures the map and
 * seeds latitude, longitude and address from the application's current fix. setLocation replaces
 * the stored point, markLocation centres the map on it with a single marker, and sendLocation
 * returns it with RESULT_OK.
 */
package cn.galdarix.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.fragment.LocationBaseFragment;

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

public class LocationActivity extends BaseActivity {
	/**
	 * The keyword and radius travel in the arguments Bundle, so a fragment recreated through the
	 * no-argument constructor still gets them back in onCreate.
	 */
	public static class TabFragment extends LocationBaseFragment{
		public TabFragment(){
		}

		public TabFragment(String kw, int rd){
			Bundle args = new Bundle();
			args.putString("keyword", kw);
			args.putInt("radius", rd);
			setArguments(args);
		}

		@Override
		public void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
			keyword = getArguments().getString("keyword");
			radius = getArguments().getInt("radius");
		}
	}
	
	/**
	 * Static, so the map view and its map are shared at class level; onDestroy clears mMapView.
	 */
	private static MapView mMapView = null;
	private static BaiduMap mBaiduMap = null;
	private Double latitude, longitude;
	private String address;
	private Button sendButton;
	private int mRadius;
	private String[] keywords;
	private int tabIndex = 0, currentTabIndex;
	private Button[] mTabs;
	private TabFragment[] fragments;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);

		mMapView = (MapView) findViewById(R.id.bmapView);
		sendButton = (Button) findViewById(R.id.btn_location_send);
		TextView titleView = (TextView) findViewById(R.id.title);
		
		// A missing radius defaults to 10000; a missing keyword list falls back to the four
		// default tabs below.
		mRadius = getIntent().getIntExtra("radius", 10000);
		keywords = getIntent().getStringArrayExtra("keywords");
		String title = getIntent().getStringExtra("title");
		if (title != null){
			titleView.setText(title);
		}
		
		if (keywords == null){
			// default tabs
			keywords = new String[]{"健身房", "酒店", "美食", "小区"};
		}
		
		mTabs = new Button[4];
		mTabs[0] = (Button) findViewById(R.id.btn_1);
		mTabs[1] = (Button) findViewById(R.id.btn_2);
		mTabs[2] = (Button) findViewById(R.id.btn_3);
		mTabs[3] = (Button) findViewById(R.id.btn_4);
		
		mTabs[0].setSelected(true);
		
		View[] divs = new View[]{
				findViewById(R.id.div_1),
				findViewById(R.id.div_2),
				findViewById(R.id.div_3),
				findViewById(R.id.div_4)
		};
		
		// Only as many tabs as both arrays allow are built: with two keywords, two fragments exist
		// and the third and fourth buttons are left as the layout sets them.
		int len = Math.min(mTabs.length, keywords.length);
		fragments = new TabFragment[len];
		FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < len; i++){
			// After a recreation the FragmentManager has restored the added tabs (all shown).
			fragments[i] = (TabFragment) getSupportFragmentManager().findFragmentByTag(keywords[i]);
			if (fragments[i] == null)
				fragments[i] = new TabFragment(keywords[i], mRadius);
			else if (i > 0)
				trx.hide(fragments[i]);
			mTabs[i].setText(keywords[i]);
			mTabs[i].setVisibility(View.VISIBLE);
			divs[i].setVisibility(View.VISIBLE);
		}
		// Only the first tab is added here; the others are added on their first click in
		// onTabClicked, each tagged with its keyword so the lookup above finds it after
		// recreation.
		if (!fragments[0].isAdded())
			trx.add(R.id.fragment_container, fragments[0], keywords[0]);
		trx.show(fragments[0]).commit();
		
		mMapView.showZoomControls(false);
		mMapView.showScaleControl(false);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		// Zoom is limited to levels 10 to 19 and starts at 17.
		mBaiduMap.setMaxAndMinZoomLevel(19, 10);
		// 设置缩放比例
		mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomTo(17));
		mBaiduMap.setMyLocationEnabled(true);
		
		BDLocation curLoc = MainApplication.getInstance().getCurLoc();
		setLocation(curLoc.getLatitude(), curLoc.getLongitude(), curLoc.getAddrStr());
		
		// The send button is enabled only when the fix has a latitude (0 means no fix yet).
		if (latitude != 0) {
        	sendButton.setEnabled(true);
        	
        	// Feeds the current fix into the my-location layer, including accuracy radius and
        	// direction, before centring the map on it.
        	MyLocationData locData = new MyLocationData.Builder()
            .accuracy(curLoc.getRadius())
            // 此处设置开发者获取到的方向信息，顺时针0-360
            .direction(curLoc.getDirection()).latitude(curLoc.getLatitude())
            .longitude(curLoc.getLongitude()).build();
        	mBaiduMap.setMyLocationData(locData);
        		
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(new LatLng(
					latitude, longitude));
			mBaiduMap.animateMapStatus(u);
		}
	}

	@Override
	protected void onPause() {
		// Forwards the pause to the map view before the activity pauses.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Restarts location updates through the application before resuming the map view.
		MainApplication.getInstance().restartLocation();
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		super.onDestroy();
	}

	public void markLocation() {
		// Clears every overlay before adding the marker, so at most one draggable marker stays on
		// the map.
		LatLng point = new LatLng(latitude, longitude);
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(point);
		mBaiduMap.animateMapStatus(u);
		mBaiduMap.clear();

		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_marka);
		OverlayOptions option = new MarkerOptions().position(point).icon(bitmap)
				.zIndex(9).draggable(true);

		mBaiduMap.addOverlay(option);
	}

	public void sendLocation(View view) {
		// Reuses the launching intent, so the result carries its original extras plus latitude,
		// longitude and address.
		Intent intent = getIntent();
		intent.putExtra("latitude", latitude);
		intent.putExtra("longitude", longitude);
		intent.putExtra("address", address);
		this.setResult(RESULT_OK, intent);
		this.finish();
	}

	public void setLocation(Double lat, Double lng, String addr) {
		latitude = lat;
		longitude = lng;
		address = addr;
	}

    public void onTabClicked(View view) {
        // Maps each of the four tab buttons to an index; any other view leaves the previous
        // tabIndex.
        switch (view.getId()) {
            case R.id.btn_1:
                tabIndex = 0;
                break;
            case R.id.btn_2:
                tabIndex = 1;
                break;
            case R.id.btn_3:
                tabIndex = 2;
                break;
            case R.id.btn_4:
                tabIndex = 3;
                break;
        }
        // Clicking the active tab runs no transaction, but the selection state is still rewritten
        // below.
        if (currentTabIndex != tabIndex) {
            FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
            trx.hide(fragments[currentTabIndex]);
            if (!fragments[tabIndex].isAdded()) {
                trx.add(R.id.fragment_container, fragments[tabIndex], keywords[tabIndex]);
            }
            trx.show(fragments[tabIndex]).commit();
        }
        mTabs[currentTabIndex].setSelected(false);
        // set current tab selected
        mTabs[tabIndex].setSelected(true);
        currentTabIndex = tabIndex;
    }
}
