package com.calvodex.o365.server.query;

import java.util.Map;

/**
 * The rows of a report query. Those of the search index (which is off here: this class's own
 * members) are not read; a database query's are (DBQueryResult).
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
}
