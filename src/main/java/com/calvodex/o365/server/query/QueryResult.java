package com.calvodex.o365.server.query;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.o365.server.query.es.ESReportQueryBuilder;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The rows of a report query in the search index: the _source of each document the search finds;
 * a database query's are a DBQueryResult.
 */
public class QueryResult {

	private Iterator<Object> hits = Collections.emptyIterator();
	private JSONObject source;

	public QueryResult() {
	}

	/**
	 * Runs the search in the index; an index that is not there has no documents.
	 */
	public QueryResult(String index, JSONObject search) throws Exception {
		hits = ESHandler.request("POST", "/" + index + "/_search?ignore_unavailable=true", search).getJSONObject("hits").getJSONArray("hits").iterator();
	}

	public boolean next() throws Exception {
		source = hits.hasNext() ? ((JSONObject) hits.next()).getJSONObject("_source") : null;
		return source != null;
	}

	public Object getValue(String alias) throws Exception {
		return source.isNull(alias) ? null : source.get(alias);
	}

	public Map<String, Object> getAsMap() throws Exception {
		return source.toMap();
	}

	/**
	 * Gives back what the rows still hold open.
	 */
	public void closeConnection() {
	}

	/**
	 * Runs the update script (such as ctx._source.IS_CANCELLED=true) on the documents of the
	 * query's index that match its criteria.
	 */
	public void updateData(ReportQuery query, String script) throws Exception {
		ESHandler.updateByQuery(ESReportQueryBuilder.getIndex(query), ((JSONObject) query.queryBuilder.getCountQuery(query)).getJSONObject("query"), script);
	}
}
