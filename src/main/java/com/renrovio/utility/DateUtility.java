package com.renrovio.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtility {
	private static final String DEFAULTPATTERN = "yyyy-MM-dd HH:mm:ss";

	public static String GetStringFromDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String GetStringFromDate(Date date) {
		return GetStringFromDate(date, DEFAULTPATTERN);
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss"; anything after the seconds, such as the ".0" of a DATETIME
	 * column read back as text, is ignored.
	 */
	public static Date GetDateFromString(String datestring) {
		try {
			return new SimpleDateFormat(DEFAULTPATTERN).parse(datestring);
		} catch (ParseException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	// 当前时间之前 minutes 分钟
	public static String getBeforeTime(int minutes) {
		return GetStringFromDate(new Date(System.currentTimeMillis() - minutes * 60000L));
	}
}
