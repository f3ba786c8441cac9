/*
 * One activity edits a single profile value chosen by the "type" extra: report text, signature,
 * nickname, birth date, height, weight, gender, or a completion prompt. onCreate reveals the
 * matching layout and seeds it from the extra of the same name. ok reads the value back and
 * returns it under that name with RESULT_OK, except "complete", which opens the profile editor.
 * Wheels hold zero-based positions, so each value is the position plus the wheel's minimum.
 */
package cn.galdarix.main.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.galdarix.libs.wheelwidget.OnWheelChangedListener;
import cn.galdarix.libs.wheelwidget.WheelView;
import cn.galdarix.libs.wheelwidget.adapters.NumericWheelAdapter;
import cn.galdarix.main.R;

import java.util.Calendar;

/**
 * 设置昵称、生日等内容的Dialog
 * 
 */
public class SetUserInfoDialog extends BaseActivity {
	private TextView title;
	private LinearLayout signLayout;
	/**
	 * Chooses both the layout shown in onCreate and the extra returned by ok; an unknown type
	 * shows only the title and returns an empty RESULT_OK intent.
	 */
	private String type;
	private EditText signature;
	// 昵称布局
	private LinearLayout nickLayout;
	private EditText nickname;
	// 性别布局
	private LinearLayout genderLayout;
	private int gender;
	private RadioGroup genderRg;
	// 出生日期布局
	private LinearLayout birthLayout;
	private WheelView year;
	private WheelView month;
	private WheelView day;
	private int minYear;
	// 身高布局
	private LinearLayout heightLayout;
	private WheelView height;
	private int minHeight;
	// 体重布局
	private LinearLayout weightLayout;
	private WheelView weight;
	private int minWeight;
	// 完成布局
	private LinearLayout completeLayout;
	private LinearLayout ll_report;
	private EditText report;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_user_info_dialog);
		title = (TextView) this.findViewById(R.id.title);
		type = getIntent().getStringExtra("type");
		title.setText(getIntent().getStringExtra("title"));
		signLayout = (LinearLayout) this.findViewById(R.id.ll_signature);
		nickLayout = (LinearLayout) this.findViewById(R.id.ll_nickname);
		birthLayout = (LinearLayout) this.findViewById(R.id.ll_birth);
		heightLayout = (LinearLayout) this.findViewById(R.id.ll_height);
		weightLayout = (LinearLayout) this.findViewById(R.id.ll_weight);
		genderLayout = (LinearLayout) this.findViewById(R.id.ll_gender);
		completeLayout = (LinearLayout) this.findViewById(R.id.ll_complete);
		ll_report = (LinearLayout) this.findViewById(R.id.ll_report);

		if (TextUtils.equals(type, "report")) {
			ll_report.setVisibility(View.VISIBLE);
			report = (EditText) findViewById(R.id.et_report);
			report.setHint("请输入举报内容");
		} else if (TextUtils.equals(type, "signature")) {
			signLayout.setVisibility(View.VISIBLE);
			signature = (EditText) this.findViewById(R.id.signature);
			signature.setText(getIntent().getStringExtra("signature"));
		} else if (TextUtils.equals(type, "nickname")) {
			nickLayout.setVisibility(View.VISIBLE);
			nickname = (EditText) this.findViewById(R.id.nickname);
			nickname.setText(getIntent().getStringExtra("nickname"));
		} else if (TextUtils.equals(type, "birth")) {
			String date = getIntent().getStringExtra("birth");
			birthLayout.setVisibility(View.VISIBLE);
			Calendar calendar = Calendar.getInstance();
			month = (WheelView) this.findViewById(R.id.month);
			year = (WheelView) this.findViewById(R.id.year);
			day = (WheelView) this.findViewById(R.id.day);
			// Defaults when no date is given: year position 10 is 40 years before the current
			// year, month position 5 is June, day position 14 is the 15th.
			int curItemYear = 10, curItemMonth = 5, curItemDay = 14;
			// The year wheel spans 41 years, from 50 to 10 years before the current year.
			int curYear = calendar.get(Calendar.YEAR), maxYear = curYear - 10;
			minYear = curYear - 50;
			if (date != null) {
				// Expects year-month-day separated by hyphens; "YYYY-03-07" gives month position 2
				// and day position 6. Any other part count keeps the defaults, and non-numeric
				// parts throw NumberFormatException.
				String[] arr = date.split("-");
				if (arr.length == 3) {
					curItemYear = Integer.parseInt(arr[0]) - minYear;
					curItemMonth = Integer.parseInt(arr[1]) - 1;
					curItemDay = Integer.parseInt(arr[2]) - 1;
				}
			}
			// The number of days depends on both year and month, so changing either rebuilds the
			// day wheel.
			OnWheelChangedListener listener = new OnWheelChangedListener() {
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					updateDays(year, month, day);
				}
			};
			month.setViewAdapter(new DateNumericAdapter(this, 1, 12));
			month.setCurrentItem(curItemMonth);
			month.addChangingListener(listener);
			year.setViewAdapter(new DateNumericAdapter(this, minYear, maxYear));
			year.setCurrentItem(curItemYear);
			year.addChangingListener(listener);
			// Days are built after year and month are seeded so their count fits the seeded month;
			// the day position is set afterwards.
			updateDays(year, month, day);
			day.setCurrentItem(curItemDay);
		} else if (TextUtils.equals(type, "height")) {
			minHeight = 140;
			int currentHeight = getIntent().getIntExtra("height", 160);
			heightLayout.setVisibility(View.VISIBLE);
			height = (WheelView) this.findViewById(R.id.height);
			int maxHeight = 210;
			height.setViewAdapter(new DateNumericAdapter(this, minHeight, maxHeight));
			// Position is height minus 140, so the default 160 is position 20 on a 140 to 210
			// wheel.
			height.setCurrentItem(currentHeight - minHeight);
		} else if (TextUtils.equals(type, "weight")) {
			minWeight = 30;
			int currentWeight = getIntent().getIntExtra("weight", 50);
			weightLayout.setVisibility(View.VISIBLE);
			weight = (WheelView) this.findViewById(R.id.weight);
			int maxWeight = 200;
			weight.setViewAdapter(new DateNumericAdapter(this, minWeight, maxWeight));
			// The default 50 is position 20 on a 30 to 200 wheel.
			weight.setCurrentItem(currentWeight - minWeight);
		} else if (TextUtils.equals(type, "gender")) {
			genderLayout.setVisibility(View.VISIBLE);
			gender = getIntent().getIntExtra("gender", 1);
			RadioButton maleRb = (RadioButton) this.findViewById(R.id.male);
			RadioButton femaleRb = (RadioButton) this.findViewById(R.id.female);
			// 1 selects male, any other value female; the listener below stores 1 for male and 2
			// for any other checked button.
			if (gender == 1) {
				maleRb.setChecked(true);
			} else {
				femaleRb.setChecked(true);
			}
			genderRg = (RadioGroup) this.findViewById(R.id.gender);
			genderRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					gender = (checkedId == R.id.male) ? 1 : 2;
				}
			});
		} else if (TextUtils.equals(type, "complete")) {
			completeLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds a calendar for the chosen year and month, takes its real month length, rebuilds the
	 * day wheel and clamps the day. With the 31st chosen (position 30), switching to April gives
	 * 30 days, so the day moves to position 29.
	 */
	void updateDays(WheelView year, WheelView month, WheelView day) {
		Calendar calendar = Calendar.getInstance();
		// from the 1st, so that today's day of month (the 31st, say) cannot roll the chosen month over
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// 年份滚轮从minYear开始
		calendar.set(Calendar.YEAR, minYear + year.getCurrentItem());
		// Wheel positions are zero-based, as Calendar.MONTH is, so no offset is applied.
		calendar.set(Calendar.MONTH, month.getCurrentItem());
		int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		day.setViewAdapter(new DateNumericAdapter(this, 1, maxDays));
		if (day.getCurrentItem() > maxDays - 1) {
			day.setCurrentItem(maxDays - 1, true);
		} else {
			day.setCurrentItem(day.getCurrentItem());
		}
	}

	/**
	 * getItem records the requested index in currentItem before delegating; configureTextView
	 * compares that stored index with getCurrentItem() to choose dark or grey text, and applies
	 * size 30 and the default typeface to every item.
	 */
	private class DateNumericAdapter extends NumericWheelAdapter {
		int currentItem;

		public DateNumericAdapter(Context context, int minValue, int maxValue) {
			super(context, minValue, maxValue);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			if (currentItem == getCurrentItem()) {
				view.setTextColor(0xFF222222);
			} else {
				view.setTextColor(0xFF999999);
			}
			view.setTypeface(Typeface.DEFAULT);
			view.setTextSize(30f);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * 点确定按钮的自定义处理
	 * 
	 * @param view
	 */
	public void ok(View view) {
		Intent intent = new Intent();
		if (TextUtils.equals(type, "report")) {
			String data = report.getText().toString();
			intent.putExtra("report", data);
			hideSoftKeyboard();
		} else if (TextUtils.equals(type, "signature")) {// 保存签名
			String data = signature.getText().toString();
			intent.putExtra("signature", data);
			hideSoftKeyboard();
		} else if (TextUtils.equals(type, "nickname")) {// 保存昵称
			String data = nickname.getText().toString();
			intent.putExtra("nickname", data);
			hideSoftKeyboard();
		} else if (TextUtils.equals(type, "birth")) {// 保存生日
			// Builds a zero-padded date; month position 2 and day position 6 give "YYYY-03-07",
			// matching the format parsed in onCreate.
			int y = year.getCurrentItem() + minYear;
			int m = month.getCurrentItem() + 1;
			int d = day.getCurrentItem() + 1;
			String data = String.valueOf(y) + "-" + ((m < 10) ? "0" + m : m) + "-" + ((d < 10) ? "0" + d : d);
			intent.putExtra("birth", data);
		} else if (TextUtils.equals(type, "height")) {// 保存身高
			int h = height.getCurrentItem() + minHeight;
			intent.putExtra("height", h);
		} else if (TextUtils.equals(type, "weight")) {// 保存体重
			int w = weight.getCurrentItem() + minWeight;
			intent.putExtra("weight", w);
		} else if (TextUtils.equals(type, "gender")) {// 保存性别
			intent.putExtra("gender", gender);
		} else if (TextUtils.equals(type, "complete")) {// 完成按钮
			// Completion sets no result; it opens the profile editor and returns before the shared
			// setResult below.
			startActivity(new Intent(this, EditMyInfoActivity.class));
			this.finish();
			return;
		}
		setResult(RESULT_OK, intent);
		this.finish();
	}

	/**
	 * 隐藏软键盘
	 */
	public void hideSoftKeyboard() {
		// The keyboard is hidden only when the window's soft-input mode is not the hidden state
		// and some view holds focus, whose window token the call needs.
		if (this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (this.getCurrentFocus() != null)
				((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this
						.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
