package com.calvodex.o365.server.query;

import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.query.db.DBReportQueryBuilder;
import com.calvodex.o365.server.query.es.ESReportQueryBuilder;

/**
 * Makes the product's report queries.
 */
public class QueryUtil {

	/**
	 * A query of the store the report data is in: the search index while it is enabled, else the
	 * database.
	 */
	public static ReportQuery getReportQuery() {
		return new ReportQuery(newQueryBuilder());
	}

	/**
	 * A query of the database (database true), or of the search index.
	 */
	public static ReportQuery getReportQuery(boolean database) {
		return new ReportQuery(newQueryBuilder(database));
	}

	/**
	 * A builder of the store the report data is in: the search index while it is enabled, else
	 * the database.
	 */
	public static QueryBuilder newQueryBuilder() {
		return newQueryBuilder(!ProductHandler.isESEnabled);
	}

	private static QueryBuilder newQueryBuilder(boolean database) {
		return database ? new DBReportQueryBuilder() : new ESReportQueryBuilder();
	}
}
