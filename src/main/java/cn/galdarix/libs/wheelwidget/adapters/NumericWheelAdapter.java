package cn.galdarix.libs.wheelwidget.adapters;

// Items of a WheelView: the numbers min..max, or a list of strings. Knows the wheel's current item.

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NumericWheelAdapter {

	private final Context context;
	private int minValue, maxValue;
	private String[] items;
	private int current;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this.context = context;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	/**
	 * With items set, minValue and maxValue are not used.
	 */
	public NumericWheelAdapter(Context context, String[] items) {
		this.context = context;
		this.items = items;
	}

	public int getItemsCount() {
		// min..max is inclusive: 1..12 gives 12 items.
		return items != null ? items.length : maxValue - minValue + 1;
	}

	/** Text of item index; "" outside the range (blank rows at the wheel's ends). */
	public String getItemText(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return "";
		}
		// Numeric items count from minValue: index 0 of 1990..2020 is "1990".
		return items != null ? items[index] : String.valueOf(minValue + index);
	}

	public View getItem(int index, View cachedView, ViewGroup parent) {
		// WheelView passes null, so every refresh builds new views.
		TextView view = cachedView instanceof TextView ? (TextView) cachedView : new TextView(context);
		view.setText(getItemText(index));
		configureTextView(view);
		return view;
	}

	protected void configureTextView(TextView view) {
		view.setGravity(Gravity.CENTER);
		view.setSingleLine();
		view.setTextSize(18);
	}

	/** The current item of the wheel showing this adapter. */
	public int getCurrentItem() {
		return current;
	}

	public void setCurrentItem(int index) {
		// Only stored here, then returned by getCurrentItem().
		current = index;
	}
}
