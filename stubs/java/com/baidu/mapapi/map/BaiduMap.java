// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): the map state (centre, zoom, overlays,
// my-location layer) that its MapView draws.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;

	private final MapView view;
	final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
	int mapType = MAP_TYPE_NORMAL;
	float maxZoom = 21, minZoom = 3, zoom = 12;
	LatLng target;
	boolean myLocationEnabled;
	MyLocationData locationData;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
		view.invalidate();
	}

	public void setMaxAndMinZoomLevel(float max, float min) {
		maxZoom = max;
		minZoom = min;
		zoom = Math.max(min, Math.min(max, zoom));
		view.invalidate();
	}

	/**
	 * Applies the change at once, without the animation the real map shows, and clamps the zoom to
	 * the current limits.
	 */
	public void animateMapStatus(MapStatusUpdate update) {
		if (update.target != null)
			target = update.target;
		if (update.zoom != null)
			zoom = Math.max(minZoom, Math.min(maxZoom, update.zoom));
		view.invalidate();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		view.invalidate();
	}

	public void setMyLocationData(MyLocationData data) {
		locationData = data;
		view.invalidate();
	}

	public void clear() {
		overlays.clear();
		view.invalidate();
	}

	public void addOverlay(OverlayOptions options) {
		int i = overlays.size();
		while (i > 0 && overlays.get(i - 1).zIndex > options.zIndex)
			i--;
		overlays.add(i, options);
		view.invalidate();
	}
}
