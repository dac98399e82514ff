package com.calvodex.o365.server.delegation;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;

import java.util.Locale;

/**
 * The signed-in technician's view of the product: its texts and what it may reach.
 */
public class HDTAuthHandler {

	private static final ADSResourceBundle DEFAULT_BUNDLE = new ADSResourceBundle(Locale.ENGLISH);

	public static ADSResourceBundle getDefaultADSResourceBundle() {
		return DEFAULT_BUNDLE;
	}

	/**
	 * The user's texts: users have no language of their own here, so the default ones.
	 */
	public static ADSResourceBundle getDefaultADSResourceBundle(Long userId) {
		return DEFAULT_BUNDLE;
	}

	/**
	 * The current user's reach.
	 */
	public static HDTAuthObject getAuthObject() throws DataAccessException {
		return HDTAuthObject.getHDTAuthObject(AuthUtil.getUserCredential().getUserId());
	}
}
