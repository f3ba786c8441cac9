// Stand-in for the Baidu POI search (com.baidu.mapapi.search): one place.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
	public String name;
	public String address;
	public String uid;
	public LatLng location;
}
