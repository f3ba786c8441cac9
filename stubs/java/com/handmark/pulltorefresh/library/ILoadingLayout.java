// Stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library): the look of the
// pull indicators.
package com.handmark.pulltorefresh.library;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {
	void setLoadingDrawable(Drawable drawable);

	void setTextTypeface(Typeface typeface);

	void setTextColor(int color);

	void setLastUpdatedLabel(CharSequence label);
}
