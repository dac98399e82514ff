package com.calvodex.o365.server.util;

import com.calvodex.o365.server.msrestapi.token.TokenVendor;
import com.calvodex.o365.server.powershell.NativeException;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The product's general helpers (not the framework's CommonUtil).
 */
public class CommonUtil {

	/**
	 * The AADSTS codes of the sign-in failures that an Exchange Online session can tell the user
	 * about: wrong password, unknown user, disabled account, multi-factor authentication.
	 */
	private static final Set<Integer> EXO_SIGN_IN_ERRORS = Set.of(50126, 50034, 50057, 50076);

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

	/**
	 * The i18n key of a known Exchange Online sign-in failure, by the AADSTS code in the error's
	 * NATIVE_ERROR_MESSAGE; null for any other error.
	 */
	public static String getEXOErrorMessage(NativeException e) {
		JSONObject error = e.getErrorMessage();
		int code = TokenVendor.getErrorCode(error == null ? null : error.optString("NATIVE_ERROR_MESSAGE", null));
		return EXO_SIGN_IN_ERRORS.contains(code) ? TokenVendor.getErrorKey(code) : null;
	}
}
