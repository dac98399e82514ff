// Stand-in for the maker's framework class, written from its callers; for now only its persistence access.
package com.calvodex.ads.fw.util;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;

public class CommonUtil {
	private static final Persistence PERSISTENCE = new PersistenceImpl();

	/**
	 * One caller passes an empty boolean array; it changes nothing.
	 */
	public static Persistence getPersistence(boolean... flags) {
		return PERSISTENCE;
	}

	public static Persistence getPersistenceLite() {
		return PERSISTENCE;
	}
}
