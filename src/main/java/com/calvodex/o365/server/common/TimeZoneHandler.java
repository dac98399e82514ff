package com.calvodex.o365.server.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates as a user sees them. Users have no time zone of their own here, so the server's is used.
 */
public class TimeZoneHandler {

	static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String getCurrentTime(Long userId) {
		return getDateTime(System.currentTimeMillis(), userId);
	}

	public static String getDateTime(long millis, Long userId) {
		return new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date(millis));
	}

	/**
	 * How many minutes the time in to is ahead of that in from now, such as 330 from GMT to India.
	 */
	public static long getOffsetInMintes(TimeZone from, TimeZone to) {
		long now = System.currentTimeMillis();
		return (to.getOffset(now) - from.getOffset(now)) / 60000;
	}
}
