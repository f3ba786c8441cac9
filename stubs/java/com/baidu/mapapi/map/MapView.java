// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): a plain View that draws its BaiduMap's
// markers and my-location point around the map centre (no tiles).
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	private final BaiduMap map = new BaiduMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	/**
	 * Empty: this view draws no zoom or scale controls, which the real view shows on request.
	 */
	public void showZoomControls(boolean show) {
	}

	public void showScaleControl(boolean show) {
	}

	/**
	 * Empty, whereas the real MapView pauses and resumes its map rendering with the activity.
	 */
	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
		map.clear();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFF2EFE9);
		if (map.target == null)
			return;
		double metresPerPx = 156543.03 * Math.cos(Math.toRadians(map.target.latitude)) / Math.pow(2, map.zoom)
				/ getResources().getDisplayMetrics().density;
		for (OverlayOptions o : map.overlays) {
			MarkerOptions m = (MarkerOptions) o;
			Bitmap b = BitmapFactory.decodeResource(getResources(), m.icon.resId);
			if (b == null)
				continue;
			float[] p = toScreen(m.position.latitude, m.position.longitude, metresPerPx);
			canvas.drawBitmap(b, p[0] - b.getWidth() / 2f, p[1] - b.getHeight(), null);
		}
		if (map.myLocationEnabled && map.locationData != null) {
			float[] p = toScreen(map.locationData.latitude, map.locationData.longitude, metresPerPx);
			paint.setColor(0x332A7FFF);
			canvas.drawCircle(p[0], p[1], (float) Math.max(map.locationData.accuracy / metresPerPx, 12), paint);
			paint.setColor(0xFF2A7FFF);
			canvas.drawCircle(p[0], p[1], 8, paint);
		}
	}

	private float[] toScreen(double lat, double lng, double metresPerPx) {
		double dx = (lng - map.target.longitude) * 111320 * Math.cos(Math.toRadians(map.target.latitude));
		double dy = (lat - map.target.latitude) * 110540;
		return new float[] { (float) (getWidth() / 2 + dx / metresPerPx), (float) (getHeight() / 2 - dy / metresPerPx) };
	}
}
