// Stand-in for the Baidu POI search (com.baidu.mapapi.search.poi): which place to detail.
package com.baidu.mapapi.search.poi;

public class PoiDetailSearchOption {
	String uid;

	public PoiDetailSearchOption poiUid(String uid) {
		this.uid = uid;
		return this;
	}
}
