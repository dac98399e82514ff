// Stand-in for the maker's framework class, written from its callers: only its persistence access.
package com.calvodex.ads.fw.common.util;

import com.adventnet.persistence.Persistence;

public class CommonUtil {

	public static Persistence getPersistenceLite() {
		return com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite();
	}
}
