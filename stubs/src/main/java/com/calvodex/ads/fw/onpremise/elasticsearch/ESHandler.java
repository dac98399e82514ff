// Stand-in for the maker's framework class, written from its callers: access to the search index,
// which this server has no node of yet; every call fails.
package com.calvodex.ads.fw.onpremise.elasticsearch;

public class ESHandler {

	public static void flushDefaultIndexer() {
		throw new IllegalStateException("The search index is not available");
	}
}
