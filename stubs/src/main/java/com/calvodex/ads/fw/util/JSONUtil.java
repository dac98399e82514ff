// Stand-in for the maker's framework JSON helper, written from its callers.
package com.calvodex.ads.fw.util;

import org.json.JSONObject;

public class JSONUtil {

	/**
	 * Copies every key of add into base, replacing what base held, and returns base.
	 */
	public static JSONObject appendJSON(JSONObject base, JSONObject add) {
		if (add != null) {
			for (String key : add.keySet()) {
				base.put(key, add.get(key));
			}
		}
		return base;
	}
}
