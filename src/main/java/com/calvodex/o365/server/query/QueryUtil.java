package com.calvodex.o365.server.query;

import com.calvodex.o365.server.query.db.DBReportQueryBuilder;

/**
 * Makes the product's report queries.
 */
public class QueryUtil {

	/**
	 * A query of the store the report data is in: the database, as the search index is off.
	 */
	public static ReportQuery getReportQuery() {
		return getReportQuery(true);
	}

	/**
	 * A query of the database (database true), or of the search index, which is off: the database.
	 */
	public static ReportQuery getReportQuery(boolean database) {
		return new ReportQuery(new DBReportQueryBuilder());
	}
}
