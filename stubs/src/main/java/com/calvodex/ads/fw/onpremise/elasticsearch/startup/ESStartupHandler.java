// Stand-in for the maker's framework class, written from its callers: the search index's start
// and its indexer, which this server has no node of yet; every call fails.
package com.calvodex.ads.fw.onpremise.elasticsearch.startup;

public class ESStartupHandler {

	public static final ESIndexer esIndexer = new ESIndexer();

	public static class ESIndexer {

		public void waitForCompletion() {
			throw new IllegalStateException("The search index is not available");
		}

		public void refreshIndices(String[] indices) {
			throw new IllegalStateException("The search index is not available");
		}
	}
}
