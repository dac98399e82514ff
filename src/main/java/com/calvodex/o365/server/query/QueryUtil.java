package com.calvodex.o365.server.query;

/**
 * Makes the product's report queries.
 */
public class QueryUtil {

	public static ReportQuery getReportQuery() {
		return new ReportQuery();
	}
}
