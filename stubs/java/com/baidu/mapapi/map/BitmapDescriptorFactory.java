// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): marker images from resources.
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(resId);
	}
}
