package com.calvodex.o365.server.profiles.queryprofile;

import com.adventnet.persistence.Row;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.rules.Operator;

import org.json.JSONArray;

/**
 * The database query of a query profile (a row of O365QueryProfiles), or while the search index
 * is enabled the search of the source table's index: its source table's rows, of its
 * SELECT_COLUMNS (none: all); its GROUP_BY and OPERATIONS are applied to them as they are read.
 */
public class ProfileQuery extends ReportQuery {

	private final JSONArray groupBy, operations;

	public ProfileQuery(Row queryProfile) {
		super(QueryUtil.newQueryBuilder());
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
	 * Kept for callers; the reader moves on to the next page by its range, so the operation is not
	 * kept.
	 */
	public void setPageOperation(Operator pageOperation) {
	}
}
