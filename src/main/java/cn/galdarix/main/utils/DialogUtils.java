/*
 * One activity acts as a picker dialog for several kinds of value, chosen by the "type" extra:
 * free or numeric text ("edit"), a birth date on three wheels ("birth"), an entry from a string
 * array ("simple"), an integer range ("num"), gender ("gender") and a multi-select of goals
 * ("choice"). onCreate reads the extras, shows only the matching layout and presets its controls.
 * The fields it fills are later read by updateDays, onClick and ok. A result is returned only when
 * ok runs: it packs the chosen value under a key that depends on the type, sets RESULT_OK and
 * finishes.
 */
package cn.galdarix.main.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.galdarix.libs.wheelwidget.OnWheelChangedListener;
import cn.galdarix.libs.wheelwidget.WheelView;
import cn.galdarix.libs.wheelwidget.adapters.NumericWheelAdapter;
import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class DialogUtils extends BaseActivity implements View.OnClickListener{
	private WheelView weight;
	private int min, max, gender;
	private RadioGroup genderRg;
	/**
	 * Wheel labels for the "simple" type; the wheel's index is also the index into this array in
	 * ok.
	 */
	private String[] pramers;
	private String type, number; // type="edit"为编辑
	                              // number="num"编辑框输入限制为数字
	private EditText report;
	/**
	 * Year shown at wheel index 0; updateDays and ok add the year wheel's index to it to get the
	 * real year.
	 */
	private int minYear;
	private WheelView day;
	private WheelView month;
	private WheelView year;
	private String hint;
	private String input;
	private String unit;
	private String sid; //健康管理cid
    private CheckBox delweight;
    private CheckBox addweight;
    private CheckBox moulding;
    private CheckBox other;
    /**
     * Selected goals, each label followed by two spaces, in click order; onClick appends and
     * removes them, and ok returns the string as is.
     */
    private String choice="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dialog_utils);
		TextView title = (TextView) findViewById(R.id.title);
		// Prefills the edit box; read for every type but used only by the two "edit" branches.
		input = getIntent().getStringExtra("input");
		type = getIntent().getStringExtra("type");
		title.setText(getIntent().getStringExtra("title"));
		// "edit" and "simple" read extra fields here; "num" reads min and max further down.
		unit = getIntent().getStringExtra("unit");
		if (TextUtils.equals(type, "edit")) { //如果是编辑,再获取数据
			hint = getIntent().getStringExtra("hint");
			number = getIntent().getStringExtra("number");
		} else if (TextUtils.equals(type, "simple")) { //如果是健康管理选项，获取数据
			pramers = getIntent().getStringArrayExtra("pramers");
			sid = getIntent().getStringExtra("sid");
		}

	LinearLayout choiceLayout = (LinearLayout) findViewById(R.id.ll_choice);
	LinearLayout birthLayout = (LinearLayout) findViewById(R.id.ll_birth);
	LinearLayout weightLayout = (LinearLayout) findViewById(R.id.ll_weight);
	LinearLayout genderLayout = (LinearLayout) findViewById(R.id.ll_gender);
	LinearLayout ll_report = (LinearLayout) findViewById(R.id.ll_report);

		// The numeric case must be tested before the plain edit case, because both have type
		// "edit" and the plain branch would otherwise take it.
		if (TextUtils.equals(type, "edit") && TextUtils.equals(number, "num")) {
			// 编辑,键盘模式为数字
		ll_report.setVisibility(View.VISIBLE);

		report = (EditText) findViewById(R.id.et_report);
		report.setInputType(InputType.TYPE_CLASS_NUMBER);
		report.setText(input);
		report.setHint(hint);
			showKeyBoard(report);
		} else if (TextUtils.equals(type, "edit")) {
			ll_report.setVisibility(View.VISIBLE);
			report = (EditText) findViewById(R.id.et_report);
			report.setHint(hint);
			report.setText(input);
			showKeyBoard(report);
		} else if (TextUtils.equals(type, "birth")) { // 选择出生日期
			String date = getIntent().getStringExtra("birth");
			birthLayout.setVisibility(View.VISIBLE);
			Calendar calendar = Calendar.getInstance();
			month = (WheelView) findViewById(R.id.month);
			year = (WheelView) findViewById(R.id.year);
			day = (WheelView) findViewById(R.id.day);
			// Defaults when no usable birth extra arrives: index 10 is minYear+10 (curYear-40),
			// index 5 is June and index 14 is the 15th.
			int curItemYear = 10;
			int curItemMonth = 5;
			int curItemDay = 14;
			int curYear = calendar.get(Calendar.YEAR);
			// The year wheel spans curYear-50 to curYear-16, which is 35 entries.
			int maxYear = curYear - 16;
			minYear = curYear - 50;
			if (date != null) {
				// A "yyyy-MM-dd" string becomes zero-based wheel indices; for example, a year of
				// minYear+20 with "03" and "08" gives 20, 2 and 7. Only three-part strings are
				// used, and a non-numeric part throws NumberFormatException.
				String[] arr = date.split("-");
				if (arr.length == 3) {
					curItemYear = Integer.parseInt(arr[0]) - minYear;
					curItemMonth = Integer.parseInt(arr[1]) - 1;
				    curItemDay = Integer.parseInt(arr[2]) -1;
				}
			}
			// Each month change reruns updateDays so the day wheel's length follows the month.
			OnWheelChangedListener listener = new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					updateDays(year, month, day);
				}
			};
			//month
		
			month.setViewAdapter(new DateNumericAdapter(this, 1, 12));
			month.setCurrentItem(curItemMonth);
			month.addChangingListener(listener);
		  //year
			year.setViewAdapter(new DateNumericAdapter(this, minYear, maxYear));
		    year.setCurrentItem(curItemYear);
            //day
			updateDays(year, month, day);
			day.setCurrentItem(curItemDay);

		} else if (TextUtils.equals(type, "simple")) { // 健康管理选项
			String selected = getIntent().getStringExtra("simple");
			weightLayout.setVisibility(View.VISIBLE);
			weight = (WheelView) findViewById(R.id.weight);
			TextView tv_unit = (TextView) findViewById(R.id.tv_unit);
			if(!TextUtils.isEmpty(unit)){
				
			}
			tv_unit.setText(unit);
			// Starts at the middle label (5 labels give index 2), then moves to the passed
			// "simple" label if it is found in pramers.
			weight.setViewAdapter(new DateNumericAdapter(this, pramers));
			weight.setCurrentItem(pramers.length / 2);
			if (!TextUtils.isEmpty(selected)) {
				int position = Arrays.asList(pramers).indexOf(selected);
				if (position >= 0) weight.setCurrentItem(position);
			}

		} else if (TextUtils.equals(type, "num")) { //健康管理数字选项
			weightLayout.setVisibility(View.VISIBLE);
			min = getIntent().getIntExtra("min", 0);
			max = getIntent().getIntExtra("max", 0);
			weight = (WheelView) findViewById(R.id.weight);
			TextView tv_unit = (TextView) findViewById(R.id.tv_unit);
			if(!TextUtils.isEmpty(unit)){
				
			}
			tv_unit.setText(unit);
			weight.setViewAdapter(new DateNumericAdapter(this, min, max));
			// Starts at the middle of the range; with min 30 and max 150 the index is 60, which ok
			// reports as 90.
			weight.setCurrentItem((max - min) / 2);
		} else if (TextUtils.equals(type, "gender")) { // 选择性别
			genderLayout.setVisibility(View.VISIBLE);
			// 1 checks male, and any other value checks female; the listener below keeps gender at
			// 1 or 2 as the user switches.
			gender = getIntent().getIntExtra("gender", 1);
			RadioButton maleRb = (RadioButton) findViewById(R.id.male);
			RadioButton femaleRb = (RadioButton) findViewById(R.id.female);
			if(gender ==1){
				maleRb.setChecked(true);
			}else{
				femaleRb.setChecked(true);
			}
			genderRg = (RadioGroup) findViewById(R.id.gender);
			genderRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					gender = checkedId == R.id.male ? 1 : 2;
				}
			});
		}else if(TextUtils.equals(type, "choice")){ //健身目标
	        // The checkboxes are not prefilled, so choice starts empty each time the dialog opens.
	        choiceLayout.setVisibility(View.VISIBLE);
	        delweight=(CheckBox)findViewById(R.id.delweight);
	        delweight.setOnClickListener(this);
	        addweight=(CheckBox)findViewById(R.id.addweight);
	        addweight.setOnClickListener(this);
	        moulding=(CheckBox)findViewById(R.id.moulding);
	        moulding.setOnClickListener(this);
	        other=(CheckBox)findViewById(R.id.other);
	        other.setOnClickListener(this);

        }

	}

	// 键盘
	private void showKeyBoard(final EditText edit) {
		// Focus is requested at once; the soft keyboard is toggled 200 ms later on a new Timer's
		// background thread.
		edit.requestFocus();
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				((InputMethodManager) edit.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE))
						.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

			}
		}, 200);
	}

	/**
	 * Updates day wheel. Sets max days according to selected month and year
	 */
	void updateDays(WheelView year, WheelView month, WheelView day) {
		// Returns the month length for the selected year and month, swaps in a day adapter of that
		// size, and pulls the day back if it no longer fits.
		Calendar calendar = Calendar.getInstance();
		// from the 1st, so that today's day of month (the 31st, say) cannot roll the chosen month over
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, minYear + year.getCurrentItem());
		calendar.set(Calendar.MONTH, month.getCurrentItem());

		int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		day.setViewAdapter(new DateNumericAdapter(this, 1, maxDays));
		// For example, February of a leap year has 29 days, so a day index of 30 (the 31st) is
		// moved to 28 (the 29th), with animation.
		if(day.getCurrentItem() > maxDays-1){
			day.setCurrentItem(maxDays-1, true);
		}else{
			// Reapplies the current day after the adapter was replaced.
			day.setCurrentItem(day.getCurrentItem());
		}
	}

	// 点击完成才能传值
	public void ok(View view) {
		
		// Reads the widget or field of the active type; the extra keys differ per type, so the
		// caller must read the key that matches the type it sent.
		Intent intent = new Intent();
		if (TextUtils.equals(type, "edit")) {
			String data = report.getText().toString().trim();
			intent.putExtra("edit", data);
			// The keyboard was opened only for the "edit" types, so only this branch hides it.
			hideSoftKeyboard();
		} else if (TextUtils.equals(type, "birth")) {
			int y = year.getCurrentItem() + minYear;
			int m = month.getCurrentItem() + 1;
			int d = day.getCurrentItem() + 1;
			// Month and day are zero-padded to two digits: y, 3 and 12 give "y-03-12".
			String data = y + "-" + (m < 10 ? "0" + m : m) + "-" + (d < 10 ? "0" + d : d);
			intent.putExtra("birth", data);
		} else if (TextUtils.equals(type, "simple")){
			int index = weight.getCurrentItem();
			// The label is trimmed before returning; "CurrentItem" and "index" carry the same
			// wheel index.
			String value = pramers[index].trim();
			intent.putExtra("CurrentItem", index);  //当前索引
			intent.putExtra("sid", sid); //健康页面选择的id
			intent.putExtra("value", value); //选择索引对应的内容
			intent.putExtra("index", index);
		} else if (TextUtils.equals(type, "num")){
			// The wheel index is an offset from min, so min is added back before the value becomes
			// a string.
			String num = (weight.getCurrentItem() + min)+"";
			intent.putExtra("num", num); 
		} else if (TextUtils.equals(type, "gender")) {
			intent.putExtra("gender", gender);
        } else if (TextUtils.equals(type, "choice")) {
            intent.putExtra("choice", choice);
        }
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Numeric or string wheel adapter that draws every row at size 30 in the default typeface,
	 * with darker text for the row matching getCurrentItem().
	 */
	private class DateNumericAdapter extends NumericWheelAdapter {
		// Index of current item
		int currentItem;

		public DateNumericAdapter(Context context, int minValue, int maxValue) {
			super(context, minValue, maxValue);
		}

		 public DateNumericAdapter(Context context, String[] pramers) {
			super(context, pramers);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			// 0xFF222222 (dark) for the matching row and 0xFF999999 (grey) for the others.
			if (currentItem == getCurrentItem()) {
				view.setTextColor(0xFF222222);
			} else {
				view.setTextColor(0xFF999999);
			}
			view.setTypeface(Typeface.DEFAULT);

			view.setTextSize(30);
		}


		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// Records the row index before delegating, so that configureTextView compares the row
			// being built.
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}
	public void hideSoftKeyboard() {
		// Does nothing if the window's soft input mode is SOFT_INPUT_STATE_HIDDEN or no view has
		// focus.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

    @Override
    public void onClick(View v) {
        // Each checkbox adds its label when checked and removes it when unchecked, keeping choice
        // in sync with the boxes.
        switch (v.getId()){
            case R.id.delweight:
                if(delweight.isChecked()){
                    // The contains check keeps a label from being added twice; checking 减脂 and
                    // then 增肌 gives "减脂  增肌  ", and unchecking 减脂 leaves "增肌  ".
                    if(!choice.contains("减脂")){
                        choice= choice+"减脂  ";
                    }
                }else{
                    if(choice.contains("减脂")){
                        // The two literals join into the label plus two spaces, the same token
                        // that was appended.
                        choice=choice.replace("减脂 " +
                                " ","");
                    }
                }
                break;

            case R.id.addweight:
                if(addweight.isChecked()){
                    if(!choice.contains("增肌")){
                        choice= choice+"增肌  ";
                    }
                }else{
                    if(choice.contains("增肌")){
                        choice=choice.replace("增肌 " +
                                " ","");
                    }
                }
                break;

            case R.id.moulding:
                if(moulding.isChecked()){
                    if(!choice.contains("塑形")){
                        choice= choice+"塑形  ";
                    }
                }else{
                    if(choice.contains("塑形")){
                        choice=choice.replace("塑形 " +
                                " ","");
                    }
                }
                break;


            case R.id.other:
                if(other.isChecked()){
                    if(!choice.contains("其他")){
                        choice= choice+"其他  ";
                    }
                }else{
                    if(choice.contains("其他")){
                        choice=choice.replace("其他 " +
                                " ","");
                    }
                }
                break;
        }
    }
}
