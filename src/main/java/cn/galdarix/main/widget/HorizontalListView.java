/*
 * An AdapterView that lays all adapter items out side by side and scrolls them by a pixel offset.
 * On every layout it throws away the children, asks the adapter for a fresh view per position,
 * measures them and places them left to right, shifted by offset. Touch handling turns a
 * horizontal move beyond the touch slop into a drag, which moves the existing children without a
 * relayout. A touch released without dragging clicks the child under the finger. Data-set changes
 * only request a layout.
 */
package cn.galdarix.main.widget;

// AdapterView laying all its items in one row; drag to scroll, tap for item clicks.

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/**
	 * offset is the pixels scrolled from the start, kept in [0, maxOffset()]; contentWidth is the
	 * summed child width from the last layout.
	 */
	private int offset, contentWidth;
	/**
	 * downX tests the slop from the touch start, while lastX gives the per-move delta.
	 */
	private float downX, lastX;
	private boolean dragging;
	private final int touchSlop;

	/**
	 * Both notifications rebuild every child on the next layout.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// A new adapter starts scrolled to its first item.
		offset = 0;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// When the height is not fixed, it is the first item's natural height plus vertical
		// padding; later items do not affect it.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
			View first = adapter.getView(0, null, this);
			first.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			setMeasuredDimension(getMeasuredWidth(), first.getMeasuredHeight() + getPaddingTop() + getPaddingBottom());
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Children are recreated each pass, and getView gets no convertView to reuse.
		removeAllViewsInLayout();
		contentWidth = 0;
		if (adapter == null) {
			return;
		}
		int height = bottom - top - getPaddingTop() - getPaddingBottom();
		for (int i = 0; i < adapter.getCount(); i++) {
			View child = adapter.getView(i, null, this);
			LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, lp, true);
			// Only a positive lp.width is forced exactly; WRAP_CONTENT and MATCH_PARENT both let
			// the child choose its width. Every child fills the inner height.
			int widthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			contentWidth += child.getMeasuredWidth();
		}
		// Re-clamps after content or view width changed. With 1000 px of content and a 400 px view
		// without padding, maxOffset is 600, so an offset of 700 becomes 600.
		offset = Math.max(0, Math.min(offset, maxOffset()));
		int x = getPaddingLeft() - offset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + height);
			x += child.getMeasuredWidth();
		}
	}

	private int maxOffset() {
		return Math.max(0, contentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Takes the gesture away from the children once the horizontal movement exceeds the slop.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = lastX = event.getX();
			dragging = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop) {
			dragging = true;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(x - downX) > touchSlop) {
				dragging = true;
				// Keeps the parent, such as a vertical scroller, from taking the gesture over
				// mid-drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (dragging) {
				// Moving the finger left scrolls right: lastX 300 and x 280 add 20 to offset. The
				// children shift by old minus new offset, so there is no relayout.
				int newOffset = Math.max(0, Math.min(offset + (int) (lastX - x), maxOffset()));
				for (int i = 0; i < getChildCount(); i++) {
					getChildAt(i).offsetLeftAndRight(offset - newOffset);
				}
				offset = newOffset;
				lastX = x;
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					// Children are in adapter order, so index i is also the adapter position;
					// child bounds already include the scroll shift.
					if (x >= child.getLeft() && x < child.getRight()) {
						performItemClick(child, i, adapter.getItemId(i));
						break;
					}
				}
			}
			return true;
		}
		// Other actions, such as cancel, are left to the default handling.
		return super.onTouchEvent(event);
	}
}
