package com.calvodex.o365.server.util;

import com.calvodex.o365.server.powershell.NativeException;

/**
 * The product's general helpers (not the framework's CommonUtil).
 */
public class CommonUtil {

	/**
	 * The text key of an Exchange Online session error the user can act on: the Exchange Online
	 * module missing; null for any other error.
	 */
	public static String getEXOErrorMessage(NativeException ne) {
		String message = ne.getErrorMessage() == null ? null : ne.getErrorMessage().optString("NATIVE_ERROR_MESSAGE", null);
		return message != null && message.contains("is not recognized") ? "o365.notification_center.no_exo_module" : null;
	}
}
