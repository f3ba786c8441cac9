/*
 * Computes an age in whole years as the current calendar year minus the year before the first '-',
 * ignoring month and day, so with current year Y, "(Y-30)-12-31" gives "30".
 */
package cn.galdarix.main.utils;

import java.util.Calendar;

public class TimeUtils {


	 public static String getAge(String date){
	 	   int currentyear= Calendar.getInstance().get(Calendar.YEAR);
	 	   int year =Integer.parseInt(date.split("-")[0]);
	 	   int age=currentyear-year;
		   return age+"";
	 }
}
