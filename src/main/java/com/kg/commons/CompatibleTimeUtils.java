/*
 * Formats the current time with a pattern picked by number. 0 to 3 choose one of four fixed
 * patterns, and any other value gives yyyy-MM-dd HH:mm:ss.
 */
package com.kg.commons;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 按时间格式编号格式化当前时间
 */
public class CompatibleTimeUtils {

	public static String getFormart(int timeFormat) {
		String pattern;
		switch (timeFormat) {
		case 0:
			pattern = "yyyy-MM-dd";
			break;
		case 1:
			pattern = "yyyy年MM月dd日";
			break;
		case 2:
			pattern = "yyyy-MM-dd HH:mm";
			break;
		case 3:
			pattern = "yyyy年MM月dd日 HH:mm:ss";
			break;
		default:
			pattern = "yyyy-MM-dd HH:mm:ss";
		}
		// A new SimpleDateFormat is made per call and uses the default time zone and locale.
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
