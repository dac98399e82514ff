package com.calvodex.o365.server.profiles.queryprofile;

import com.adventnet.persistence.Row;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.query.db.DBReportQueryBuilder;
import com.calvodex.o365.server.rules.Operator;

import org.json.JSONArray;

/**
 * The database query of a query profile (a row of O365QueryProfiles): its source table's rows,
 * of its SELECT_COLUMNS (none: all); its GROUP_BY and OPERATIONS are applied to them as they are
 * read.
 */
public class ProfileQuery extends ReportQuery {

	private final JSONArray groupBy, operations;
	private Operator pageOperation;

	public ProfileQuery(Row queryProfile) {
		super(new DBReportQueryBuilder());
		setBaseTable((String) queryProfile.get("SOURCE_TABLE"));
		for (Object column : array(queryProfile.get("SELECT_COLUMNS"))) {
			addSelectColumn(DBColumn.getColumn(getBaseTable(), column.toString()));
		}
		groupBy = array(queryProfile.get("GROUP_BY"));
		operations = array(queryProfile.get("OPERATIONS"));
	}

	private static JSONArray array(Object json) {
		return json == null ? new JSONArray() : new JSONArray(json.toString());
	}

	public JSONArray getGroupBy() {
		return groupBy;
	}

	public JSONArray getOperations() {
		return operations;
	}

	/**
	 * How the reader moves on to the next page (NEXT: the rows after the range); the database's
	 * pages are ranges.
	 */
	public void setPageOperation(Operator pageOperation) {
		this.pageOperation = pageOperation;
	}
}
