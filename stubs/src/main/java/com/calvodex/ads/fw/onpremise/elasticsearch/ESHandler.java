// Stand-in for the maker's framework class, written from its callers: access to the search index,
// which this server has no node of yet; every call fails.
package com.calvodex.ads.fw.onpremise.elasticsearch;

import com.adventnet.ds.query.Criteria;

public class ESHandler {

	public static void flushDefaultIndexer() {
		throw new IllegalStateException("The search index is not available");
	}

	/**
	 * Runs the script on the documents of the table's index that match the criteria.
	 */
	public static void updateByQuery(String table, Criteria criteria, String script) {
		throw new IllegalStateException("The search index is not available");
	}
}
