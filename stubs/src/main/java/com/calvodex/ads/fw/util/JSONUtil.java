// Stand-in for the maker's framework JSON helper, written from its callers.
package com.calvodex.ads.fw.util;

import org.json.JSONObject;

public class JSONUtil {

	/**
	 * A new object with every key of base, then of add (replacing base's). Base is left as it was:
	 * the report listeners merge each child row onto its parent's, and a parent merged in place
	 * carried one child's attributes into the next child's row.
	 */
	public static JSONObject appendJSON(JSONObject base, JSONObject add) {
		JSONObject merged = new JSONObject();
		for (String key : base.keySet()) {
			merged.put(key, base.get(key));
		}
		if (add != null) {
			for (String key : add.keySet()) {
				merged.put(key, add.get(key));
			}
		}
		return merged;
	}
}
