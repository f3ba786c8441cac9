package cn.galdarix.main.widget;

// ExpandableListView that takes the full height of its items (for use inside scrolling parents).

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class UnScrollExpandListView extends ExpandableListView {

	public UnScrollExpandListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A huge AT_MOST height lets the list lay out every group and child, so its height is its
		// full content. The shift keeps the size out of the mode bits.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
