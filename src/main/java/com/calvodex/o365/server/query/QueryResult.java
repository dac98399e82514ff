package com.calvodex.o365.server.query;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;

/**
 * The rows of a report query in the search index.
 */
public class QueryResult {

	/**
	 * Runs the update script (such as ctx._source.IS_CANCELLED=true) on the documents of the
	 * query's table that match its criteria.
	 */
	public void updateData(ReportQuery query, String script) throws Exception {
		ESHandler.updateByQuery(query.getBaseTable(), query.getCriteria(), script);
	}
}
