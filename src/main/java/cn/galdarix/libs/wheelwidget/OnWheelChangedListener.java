/*
 * Callback a WheelView fires with the previous and new item index.
 */
package cn.galdarix.libs.wheelwidget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
