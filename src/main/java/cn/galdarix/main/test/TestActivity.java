/*
 * Lets the user pick an hour within a window of about fifteen days from today on three wheels for
 * month, day and hour, and returns it as a "time" extra. initView reads the current date and uses
 * the month's length to decide whether the window spills into the next month, then sets the wheel
 * ranges. Two change listeners rebuild the day and hour wheels when the month or day wheel moves.
 * The OK button turns the wheel indices back into a date string and finishes with RESULT_OK.
 */
package cn.galdarix.main.test;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galdarix.libs.wheelwidget.OnWheelChangedListener;
import cn.galdarix.libs.wheelwidget.WheelView;
import cn.galdarix.libs.wheelwidget.adapters.NumericWheelAdapter;
import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;

import java.util.Arrays;
import java.util.Calendar;

public class TestActivity extends BaseActivity
{
	private WheelView wv_month;
	private WheelView mv_day;
	private WheelView mv_hour;
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	
	private String choiseYear;
	private String choiseMonth;
	private String choiseDay;
	private String choiseHour;
	/**
	 * Month-length code read by the month-wheel listener: 1 for 31-day months, 2 for 30-day
	 * months, 3 for a 28-day February and 4 for a 29-day February.
	 */
	private int tag;

	/**
	 * Both arrays must stay sorted because they are searched with Arrays.binarySearch.
	 */
	private int[] thirtyone_month = { 1, 3, 5, 7, 8, 10, 12 }; // 大月
	private int[] thirt_month = { 4, 6, 9, 11 }; // 小月

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.test);
		initView();
	}

	private void initView()
	{
		wv_month = (WheelView) findViewById(R.id.wv_month);
		mv_day = (WheelView) findViewById(R.id.mv_day);
		mv_hour = (WheelView) findViewById(R.id.mv_hour);

		findViewById(R.id.ok_btn).setOnClickListener(
				new View.OnClickListener()
				{	
					@Override
					public void onClick(View v)
					{
						
						// 分为12月和其他月份
						if (month == 12)
						{						
							// Index 0 is this month, whose day wheel starts at today, so the day
							// is today plus the index; in December, index 1 is January of the next
							// year, whose day wheel starts at 1.
							if (wv_month.getCurrentItem() == 0)
							{
								choiseYear = String.valueOf(year);
								choiseMonth = "12";
								choiseDay = String.valueOf((day + mv_day.getCurrentItem()));
							}
							else
							{
								choiseYear = String.valueOf((year + 1));
								choiseMonth = "1";
								choiseDay = String.valueOf((mv_day.getCurrentItem() + 1));
							}
						}
						else
						{
							choiseYear = String.valueOf(year);						
							if (wv_month.getCurrentItem() == 0)
							{
								choiseMonth = String.valueOf(month);
								choiseDay = String.valueOf((day + mv_day.getCurrentItem()));
							}
							else
							{
								choiseMonth = String.valueOf((month + 1));
								choiseDay = String.valueOf((mv_day.getCurrentItem() + 1));
							}
						}
						
						// The hour wheel starts at the current hour only when today is selected,
						// so there the index is an offset from hour, and elsewhere it is the hour
						// itself.
						if (mv_day.getCurrentItem() == 0 && wv_month.getCurrentItem() == 0)
						{
							choiseHour = String.valueOf((hour + mv_hour.getCurrentItem()));
						}
						else
						{
							choiseHour = String.valueOf(mv_hour.getCurrentItem());
						}
										
						//更换格式
						if(choiseMonth.length() == 1)
							choiseMonth = "0"+choiseMonth;
						if(choiseDay.length() == 1)
							choiseDay = "0"+choiseDay;
						// Month and day are padded to two digits but the hour is not: month 3, day
						// 7 and hour 9 give "-03-07 9:00" after the year.
						String result =  choiseYear+"-"+choiseMonth+"-"+choiseDay+" "+choiseHour+":00";
						Intent intent = new Intent();
						intent.putExtra("time", result);
						setResult(RESULT_OK, intent);
						
						finish();
						
					}
				});

		final Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so 1 is added to get 1 to 12.
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		
		int ret1 = Arrays.binarySearch(thirtyone_month, month);
		if (ret1 >= 0)
		{
			tag =1;
			// 12月份有三十一天
			if (month == 12)
			{
				// Fifteen days past today overflows December after the 16th; the month wheel then
				// offers 12 and 1 as text, and the day wheel runs from today to 31.
				if (day + 15 > 31)
				{
					wv_month.setViewAdapter(new DateNumericAdapter(this,
							new String[]
							{ "12", "1" }));
					mv_day.setViewAdapter(new DateNumericAdapter(this, day, 31));
				}
				else
				{
					wv_month.setViewAdapter(new DateNumericAdapter(this, month,
							month));
					mv_day.setViewAdapter(new DateNumericAdapter(this, day, day + 15));
				}
			}
			else
			{
				if (day + 15 > 31)
				{
					// Other months can use a numeric month..month+1 range, since month + 1 stays
					// within 1 to 12 for them.
					wv_month.setViewAdapter(new DateNumericAdapter(this, month, month + 1));
					mv_day.setViewAdapter(new DateNumericAdapter(this, day, 31));
				}
				else
				{
					wv_month.setViewAdapter(new DateNumericAdapter(this, month,
							month));
					mv_day.setViewAdapter(new DateNumericAdapter(this, day, day + 15));
				}
			}
		}
		else
		{
			tag =2;
			int ret2 = Arrays.binarySearch(thirt_month, month);
			// 为小月份
			if (ret2 >= 0)
			{
				if (day + 15 > 30)
				{
					wv_month.setViewAdapter(new DateNumericAdapter(this, month, month + 1));
					mv_day.setViewAdapter(new DateNumericAdapter(this, day, 30));
				}
				else
				{
					wv_month.setViewAdapter(new DateNumericAdapter(this, month,
							month));
					mv_day.setViewAdapter(new DateNumericAdapter(this, day, day + 15));
				}
			}
			else
			{
				int flag;
				// Any year divisible by 4 gets a 29-day February here.
				if (year % 4 == 0)
				{
					flag = 29;
				}
				else
				{
					flag = 28;
				}
				
				if (flag == 28)
					tag = 3;
				else
					tag = 4;
				//15天是否超出本月
				if (day + 15 > flag)
				{
					wv_month.setViewAdapter(new DateNumericAdapter(this, month, month + 1));
					mv_day.setViewAdapter(new DateNumericAdapter(this, day, flag));
				}
				else
				{
					wv_month.setViewAdapter(new DateNumericAdapter(this, month,
							month));
					mv_day.setViewAdapter(new DateNumericAdapter(this, day, day + 15));
				}
			}
		}
		
		// The initial hour range starts at the current hour, matching the initial selection of
		// today.
		mv_hour.setViewAdapter(new DateNumericAdapter(this, hour, 23));

		OnWheelChangedListener listener = new OnWheelChangedListener()
		{
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue)
			{
				// Index 1 is the next month, and its day wheel shows only the days left to fill
				// fifteen: in a 31-day month on the 25th, 15 - (32 - 25) = 8 gives days 1 to 8
				// after 25 to 31. Tags 2, 3 and 4 use 31, 29 and 30, each one more than the
				// month's length.
				if(newValue == 1)
				{
					switch (tag)
					{
						case 1:
							mv_day.setViewAdapter(new DateNumericAdapter(TestActivity.this, 1, 15 -(32 - day)));
							mv_day.setCurrentItem(0);
							break;
						
						case 2:
							mv_day.setViewAdapter(new DateNumericAdapter(TestActivity.this, 1, 15 -(31 - day)));
							mv_day.setCurrentItem(0);
							break;
						case 3:
							mv_day.setViewAdapter(new DateNumericAdapter(TestActivity.this, 1, 15 -(29 - day)));
							mv_day.setCurrentItem(0);
							break;
						case 4:
							mv_day.setViewAdapter(new DateNumericAdapter(TestActivity.this, 1, 15 -(30 - day)));
							mv_day.setCurrentItem(0);
							break;
						
					}
				}
				else
				{

					// Back on this month, the day wheel returns to today through the month's last
					// day.
					switch (tag)
					{
						case 1:
							mv_day.setViewAdapter(new DateNumericAdapter(TestActivity.this, day, 31));
							mv_day.setCurrentItem(0);
							break;
						
						case 2:
							mv_day.setViewAdapter(new DateNumericAdapter(TestActivity.this, day, 30));
							mv_day.setCurrentItem(0);
							break;
						case 3:
							mv_day.setViewAdapter(new DateNumericAdapter(TestActivity.this, day, 28));
							mv_day.setCurrentItem(0);
							break;
						case 4:
							mv_day.setViewAdapter(new DateNumericAdapter(TestActivity.this, day, 29));
							mv_day.setCurrentItem(0);
							break;
					}
				}
				
				// The day wheel was just reset to index 0, so returning to this month limits hours
				// to now through 23, while the next month offers all 24.
				if (newValue == 0 && mv_day.getCurrentItem() == 0)
				{
					mv_hour.setViewAdapter(new DateNumericAdapter(TestActivity.this, hour, 23));
					mv_hour.setCurrentItem(0);
				}
				else
				{
					mv_hour.setViewAdapter(new DateNumericAdapter(TestActivity.this, 0, 23));
					mv_hour.setCurrentItem(0);
				}
			}
		};
		
		OnWheelChangedListener Daylistener = new OnWheelChangedListener()
		{
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue)
			{
				// Only the first day of this month, which is today, keeps past hours out; each
				// change resets the hour wheel to its first item.
				if (newValue == 0 && wv_month.getCurrentItem() == 0)
				{
					mv_hour.setViewAdapter(new DateNumericAdapter(TestActivity.this, hour, 23));
					mv_hour.setCurrentItem(0);
				}
				else
				{
					mv_hour.setViewAdapter(new DateNumericAdapter(TestActivity.this, 0, 23));
					mv_hour.setCurrentItem(0);
				}
			}
		};

		wv_month.addChangingListener(listener);
		mv_day.addChangingListener(Daylistener);
	}


	/**
	 * Number wheel adapter that draws every item at size 30 in the default typeface, darker for
	 * the current item.
	 */
	private class DateNumericAdapter extends NumericWheelAdapter
	{

		int currentItem;

		public DateNumericAdapter(Context context, int minValue, int maxValue)
		{
			super(context, minValue, maxValue);
		}

		public DateNumericAdapter(Context context, String[] pramers)
		{
			super(context, pramers);
		}

		@Override
		protected void configureTextView(TextView view)
		{
			super.configureTextView(view);
			if (currentItem == getCurrentItem())
			{
				view.setTextColor(0xFF222222);
			}
			else
			{
				view.setTextColor(0xFF999999);
			}
			view.setTypeface(Typeface.DEFAULT);
			view.setTextSize(30);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent)
		{
			// Records the index being built so that configureTextView can compare it with
			// getCurrentItem(), choosing 0xFF222222 for a match and 0xFF999999 otherwise.
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}

	}


}
