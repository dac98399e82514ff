package com.calvodex.o365.server.common;

/**
 * Turns stored values into the text a user sees.
 */
public class UIDataHandler {

	/**
	 * The value as shown for its ColumnDataType code; the task data tables store text as it is
	 * shown, so it comes back unchanged.
	 */
	public static Object getDisplayValueForDBValue(int dataType, String value, String paramName, Long userId, boolean forExport) {
		return value;
	}
}
