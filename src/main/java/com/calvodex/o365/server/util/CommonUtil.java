package com.calvodex.o365.server.util;

import java.util.concurrent.TimeUnit;

/**
 * The product's general helpers (not the framework's CommonUtil).
 */
public class CommonUtil {

	/**
	 * A duration as hours, minutes, seconds and milliseconds, such as "1h 2m 3s 40ms"; the larger
	 * units only when they are not zero.
	 */
	public static String getReadableTimeFormat(long millis) {
		long hours = TimeUnit.MILLISECONDS.toHours(millis);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
		long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
		return (hours > 0 ? hours + "h " : "") + (hours > 0 || minutes > 0 ? minutes + "m " : "") + seconds + "s " + millis % 1000 + "ms";
	}
}
