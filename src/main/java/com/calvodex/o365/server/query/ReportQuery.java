package com.calvodex.o365.server.query;

import com.adventnet.ds.query.Criteria;

/**
 * A query over the report data, built and run through a QueryBuilder.
 */
public class ReportQuery {

	private String baseTable;
	private Criteria criteria;

	public void setBaseTable(String baseTable) {
		this.baseTable = baseTable;
	}

	public String getBaseTable() {
		return baseTable;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	/**
	 * The result of the query in the search index, which holds the report data when it is
	 * enabled.
	 */
	public QueryResult getQueryResult() {
		return new QueryResult();
	}
}
