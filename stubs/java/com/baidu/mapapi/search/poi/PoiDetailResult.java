// Stand-in for the Baidu POI search (com.baidu.mapapi.search.poi): details of one place.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
	String detailUrl;

	public String getDetailUrl() {
		return detailUrl;
	}
}
