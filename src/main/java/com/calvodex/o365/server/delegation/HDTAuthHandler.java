package com.calvodex.o365.server.delegation;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;

import java.util.Locale;

/**
 * The signed-in technician's view of the product: for now its texts.
 */
public class HDTAuthHandler {

	private static final ADSResourceBundle DEFAULT_BUNDLE = new ADSResourceBundle(Locale.ENGLISH);

	public static ADSResourceBundle getDefaultADSResourceBundle() {
		return DEFAULT_BUNDLE;
	}

	public static ADSResourceBundle getDefaultADSResourceBundle(Long userId) {
		return DEFAULT_BUNDLE;
	}
}
