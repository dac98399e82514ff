package com.calvodex.o365.server.common;

/**
 * PowerShell helpers of the product.
 */
public class PowerShellUtil {

	/**
	 * The value as it may stand inside a double-quoted PowerShell string: the characters the
	 * string gives a meaning to (`, " and $) escaped with a backtick; null is "".
	 */
	public static String getEscapedValue(String value) {
		return value == null ? "" : value.replaceAll("([`\"$])", "`$1");
	}
}
