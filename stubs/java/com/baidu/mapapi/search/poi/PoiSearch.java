// Stand-in for the Baidu POI search (com.baidu.mapapi.search.poi): searches the places of
// <stubs.dir>/data/pois.json and posts the result to the main looper.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Filters the places in pois.json locally instead of asking a server. A place is kept when it
	 * matches the keyword and lies within the radius, measured as haversine distance in metres.
	 * The hits are sorted nearest first and page pageNum is cut out; a page past the end gives
	 * RESULT_NOT_FOUND.
	 */
	public void searchNearby(PoiNearbySearchOption option) {
		final LatLng c = option.location;
		List<PoiInfo> hits = new ArrayList<PoiInfo>();
		JSONArray places = places();
		for (int i = 0; i < places.length(); i++) {
			JSONObject p = places.optJSONObject(i);
			PoiInfo info = toInfo(p);
			if (matches(p, option.keyword) && distance(c, info.location) <= option.radius)
				hits.add(info);
		}
		Collections.sort(hits, new Comparator<PoiInfo>() {
			@Override
			public int compare(PoiInfo a, PoiInfo b) {
				return Double.compare(distance(c, a.location), distance(c, b.location));
			}
		});
		final PoiResult result = new PoiResult();
		int from = option.pageNum * option.pageCapacity;
		if (from >= hits.size()) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		} else {
			result.error = SearchResult.ERRORNO.NO_ERROR;
			result.pois = new ArrayList<PoiInfo>(hits.subList(from, Math.min(hits.size(), from + option.pageCapacity)));
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetPoiResult(result);
			}
		});
	}

	/**
	 * Looks up the uid in the same local file; an unknown uid gives RESULT_NOT_FOUND, and only the
	 * detail URL is filled in.
	 */
	public void searchPoiDetail(PoiDetailSearchOption option) {
		final PoiDetailResult result = new PoiDetailResult();
		result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		JSONArray places = places();
		for (int i = 0; i < places.length(); i++) {
			JSONObject p = places.optJSONObject(i);
			if (p.optString("uid").equals(option.uid)) {
				result.error = SearchResult.ERRORNO.NO_ERROR;
				result.detailUrl = p.optString("detailUrl");
			}
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetPoiDetailResult(result);
			}
		});
	}

	private static JSONArray places() {
		File file = new File(System.getProperty("stubs.dir", "stubs"), "data/pois.json");
		try {
			return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("cannot read " + file, e);
		}
	}

	private static PoiInfo toInfo(JSONObject p) {
		PoiInfo info = new PoiInfo();
		info.name = p.optString("name");
		info.address = p.optString("address");
		info.uid = p.optString("uid");
		info.location = new LatLng(p.optDouble("lat"), p.optDouble("lng"));
		return info;
	}

	private static boolean matches(JSONObject p, String keyword) {
		if (keyword == null || keyword.isEmpty() || p.optString("name").contains(keyword))
			return true;
		JSONArray tags = p.optJSONArray("tags");
		for (int i = 0; tags != null && i < tags.length(); i++)
			if (keyword.equals(tags.optString(i)))
				return true;
		return false;
	}

	private static double distance(LatLng a, LatLng b) {
		double dLat = Math.toRadians(b.latitude - a.latitude), dLng = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.latitude))
				* Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
