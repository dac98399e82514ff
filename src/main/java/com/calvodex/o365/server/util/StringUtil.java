package com.calvodex.o365.server.util;

/**
 * String helpers.
 */
public class StringUtil {

	/**
	 * The text with each character that has a meaning in a regular expression escaped, so that it
	 * matches itself.
	 */
	public static String escapeRegexChars(String text) {
		return text.replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0");
	}
}
