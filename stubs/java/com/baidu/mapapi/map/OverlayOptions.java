// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): something drawn over the map.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
	int zIndex;
}
