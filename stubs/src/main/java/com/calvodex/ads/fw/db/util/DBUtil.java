// Stand-in for the maker's framework database helper, written from its callers.
package com.calvodex.ads.fw.db.util;

import com.adventnet.ds.query.Criteria;

public class DBUtil {

	/**
	 * ANDs the non-null criteria; null when there are none.
	 */
	public static Criteria andCriteria(Criteria[] criterias) {
		Criteria result = null;
		for (Criteria criteria : criterias) {
			if (criteria != null) {
				result = result == null ? criteria : result.and(criteria);
			}
		}
		return result;
	}
}
