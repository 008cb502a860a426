/*
 * Formats and parses dates with SimpleDateFormat, adds days to a date, and renders the time left
 * between two timestamps as days, hours and minutes. Each call builds its own formatter, so no
 * formatter instance is shared between threads. Parse failures yield "" or null instead of an
 * exception.
 */
package com.evrivo.gift.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

	/**
	 * yyyy-MM-dd HH:mm:ss
	 */
	public static String dateToStrLong(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(date);
	}

	/**
	 * yyyy-MM-dd
	 */
	public static String dateToString(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		return formatter.format(date);
	}

	public static String getDate2FormatString(Date date, String pattern) {
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		return formatter.format(date);
	}

	/**
	 * date之后days天的日期
	 */
	public static String getFormatDateStringLater(Date date, String pattern, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar rolls over month and year boundaries; for example, the 30th of a 31-day month
		// plus 3 days is the 2nd of the next month, and a negative days value goes backwards.
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return getDate2FormatString(calendar.getTime(), pattern);
	}

	/**
	 * 从currentTime到endTime(均为yyyy-MM-dd HH:mm:ss)的剩余时间：X天X小时X分
	 */
	public static String getRestTimeFromNow(String endTime, String currentTime) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			long rest = formatter.parse(endTime).getTime() - formatter.parse(currentTime).getTime();
			// An end time that has already passed shows as 0天0小时0分 rather than negative numbers.
			if (rest < 0) {
				rest = 0;
			}
			// Works in whole minutes, so seconds are dropped. For example, 93,780,000 ms is 1563
			// minutes: 1563 / 1440 gives 1 day, 1563 / 60 = 26 and 26 % 24 gives 2 hours, and 1563
			// % 60 gives 3 minutes.
			long minutes = rest / (60 * 1000);
			long days = minutes / (24 * 60);
			long hours = minutes / 60 % 24;
			minutes = minutes % 60;
			return days + "天" + hours + "小时" + minutes + "分";
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Returns null when str does not match pattern.
	 */
	public static Date stringToDate(String str, String pattern) {
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		try {
			return formatter.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}
}
