/*
 * Subclasses ViewPager and declines every touch event in both touch hooks.
 */
package cn.galdarix.main.widget;

// ViewPager that pages only from code (setCurrentItem), never by swipe.

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoScrollViewPager extends ViewPager {

	public NoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returning false means touches go on to the pages and their children; the pager itself never
	 * drags.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return false;
	}
}
