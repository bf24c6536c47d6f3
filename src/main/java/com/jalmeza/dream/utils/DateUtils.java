/*
 * Formats millisecond timestamps as seconds, minutes or hours ago when under a day away, else as a
 * full date and time.
 */
package com.jalmeza.dream.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils
{

	public static String showTime(long time)
	{
		String result = "";
		long current = System.currentTimeMillis();
		// abs makes a future time read like a past one. Example: a diff of 90,000 ms yields 90000
		// / 60000 = 1 minute.
		long diff = Math.abs(current - time);

		if (diff < 1000 * 60)
		{
			long value = diff / 1000;
			result = value + "秒钟前";
		}
		else if (diff >= 1000 * 60 && diff < 1000 * 60 * 60)
		{
			long value = diff / (1000 * 60);
			result = value + "分钟前";
		}
		else if (diff >= 1000 * 60 * 60 && diff < 1000 * 60 * 60 * 24)
		{
			long value = diff / (1000 * 60 * 60);
			result = value + "小时前";
		}
		else
		{
			result = formatTime(time, "yyyy-MM-dd HH:mm");
		}
		return result;
	}

	public static String formatTime(long time, String pattern)
	{
		Date date = new Date(time);
		// Built on each call and formatted in the default time zone.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
		return format.format(date);
	}
}
