/*
 * A vertical picker that rebuilds its three child rows from the adapter around currentItem each
 * time the item changes. Touch input is turned into whole-row steps: a drag moves by the distance
 * dragged, and a tap moves by the tapped row's offset from the middle. Every change goes through
 * setCurrentItem, which ignores indexes out of range and notifies listeners only when the index
 * actually changes. An adapter must be set before the item can change.
 */
package cn.galdarix.libs.wheelwidget;

// Vertical picker: shows the current item between its neighbours; drag or tap to change it.

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import cn.galdarix.libs.wheelwidget.adapters.NumericWheelAdapter;

public class WheelView extends LinearLayout {

	/**
	 * An odd count keeps one row in the middle: half = 1, so rows currentItem - 1 to currentItem +
	 * 1 are shown.
	 */
	private static final int VISIBLE_ITEMS = 3;

	private NumericWheelAdapter adapter;
	private int currentItem;
	private final List<OnWheelChangedListener> listeners = new ArrayList<OnWheelChangedListener>();
	private float downY, lastY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setViewAdapter(NumericWheelAdapter adapter) {
		this.adapter = adapter;
		refresh();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	public void setCurrentItem(int index, boolean animated) {
		// With no adapter or an out-of-range index, nothing changes and no listener is called.
		if (adapter == null || index < 0 || index >= adapter.getItemsCount()) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		refresh();
		if (old != index) {
			// Iterating over a copy lets a listener add listeners during its callback without a
			// ConcurrentModificationException.
			for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(listeners)) {
				l.onChanged(this, old, index);
			}
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		listeners.add(listener);
	}

	private void refresh() {
		removeAllViews();
		if (adapter == null) {
			return;
		}
		// Rows outside the range, such as index -1 at the top, get "" from the adapter's
		// getItemText, so the wheel's ends show blank rows.
		adapter.setCurrentItem(currentItem);
		int half = VISIBLE_ITEMS / 2;
		for (int i = currentItem - half; i <= currentItem + half; i++) {
			// Zero height with weight 1 splits the wheel's height equally among the rows.
			addView(adapter.getItem(i, null, this), new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float y = event.getY();
		// Kept at least 1 so the step divisions below never divide by zero before layout.
		float rowHeight = Math.max(1, getHeight() / (float) VISIBLE_ITEMS);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = y;
			// Stops a scrolling parent from taking over the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			// Example: rowHeight 50 and a drag 120 px upward since lastY gives 2 steps. lastY
			// moves by 100, so the remaining 20 px carries into the next move. A downward drag
			// gives negative steps.
			int steps = (int) ((lastY - y) / rowHeight);
			if (steps != 0) {
				lastY -= steps * rowHeight;
				moveBy(steps);
			}
			return true;
		case MotionEvent.ACTION_UP:
			// A tap is a touch that moved less than the touch slop. With height 150, a tap at y =
			// 120 falls in row 2, and 2 - 1 moves one item forward.
			if (Math.abs(y - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				moveBy((int) (y / rowHeight) - VISIBLE_ITEMS / 2);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void moveBy(int steps) {
		// Clamped to the range so a long drag stops at the first or last item instead of being
		// ignored by setCurrentItem.
		int target = Math.max(0, Math.min(adapter.getItemsCount() - 1, currentItem + steps));
		setCurrentItem(target);
	}
}
