package com.calvodex.o365.server.query;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;

import java.util.Map;

/**
 * The rows of a report query in the search index, which are not read while it is off; a database
 * query's are (DBQueryResult).
 */
public class QueryResult {

	public boolean next() throws Exception {
		throw new UnsupportedOperationException("The search index is not read");
	}

	public Object getValue(String alias) throws Exception {
		throw new UnsupportedOperationException("The search index is not read");
	}

	public Map<String, Object> getAsMap() throws Exception {
		throw new UnsupportedOperationException("The search index is not read");
	}

	/**
	 * Gives back what the rows still hold open.
	 */
	public void closeConnection() {
	}

	/**
	 * Runs the update script (such as ctx._source.IS_CANCELLED=true) on the documents of the
	 * query's table that match its criteria.
	 */
	public void updateData(ReportQuery query, String script) throws Exception {
		ESHandler.updateByQuery(query.getBaseTable(), query.getCriteria(), script);
	}
}
