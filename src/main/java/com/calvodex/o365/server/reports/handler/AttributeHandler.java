package com.calvodex.o365.server.reports.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tables a report fills (O365ReportTableDetails) and their columns
 * (O365ReportColumnDetails), each filled from an attribute of the collected rows
 * (O365AttributeDetails: its name in PowerShell, ATTRIB_NAME, and in Microsoft Graph,
 * MS_GRAPH_ATTRIB_NAME).
 */
public class AttributeHandler {

	static final String TABLES = "O365ReportTableDetails";
	static final String COLUMNS = "O365ReportColumnDetails";
	static final String ATTRIBUTES = "O365AttributeDetails";

	/**
	 * The tables the report fills: RESULT_TABLE_NAME, and where set RESULT_TABLE_INDEX_NAME,
	 * OBJECT_IDENTIFIER_COLUMN_NAME and OBJECT_IDENTIFIER_ATTRIB_NAME. The flag is kept for
	 * callers.
	 */
	public static JSONArray getTableDetails(Long reportId, boolean all) throws Exception {
		return getTableDetails(reportId, all, false);
	}

	/**
	 * As getTableDetails(reportId, all); related also lists the tables the report's base table is
	 * joined to (those with JOIN_COLUMNS, a JSON object of its columns to theirs).
	 */
	public static JSONArray getTableDetails(Long reportId, boolean all, boolean related) throws Exception {
		JSONArray tables = new JSONArray();
		Iterator<Row> rows = CommonUtil.getPersistence().get(TABLES, new Criteria(Column.getColumn(TABLES, "REPORT_ID"), reportId, QueryConstants.EQUAL)).getRows(TABLES);
		while (rows.hasNext()) {
			JSONObject table = ReportHandler.withValues(rows.next());
			if (related || !table.has("JOIN_COLUMNS")) {
				tables.put(table);
			}
		}
		return tables;
	}

	/**
	 * Each column of the report's table to the attribute that fills it, named by attribColumn
	 * (ATTRIB_NAME when that is not set).
	 */
	public static Hashtable<String, String> getTableAttributes(Long reportId, String table, String attribColumn) throws Exception {
		Hashtable<String, String> attributes = new Hashtable<>();
		for (Object column : getTableColumns(table, reportId, false, null)) {
			JSONObject details = (JSONObject) column;
			String attribute = details.optString(attribColumn, details.optString("ATTRIB_NAME", null));
			if (attribute != null) {
				attributes.put(details.getString("COLUMN_NAME"), attribute);
			}
		}
		return attributes;
	}

	/**
	 * The report's columns of the table (its name in any case), in their order: COLUMN_NAME,
	 * COLUMN_TYPE (a ColumnDataType code), IS_UNIQUE_ID_ATTRIB, and where set COLUMN_PROPERTY and
	 * the attribute's ATTRIB_NAME and MS_GRAPH_ATTRIB_NAME. The other arguments are kept for
	 * callers.
	 */
	public static JSONArray getTableColumns(String table, Long reportId, boolean all, Object criteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(COLUMNS));
		query.addJoin(new Join(Table.getTable(COLUMNS), Table.getTable(ATTRIBUTES), new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, Join.LEFT_JOIN));
		query.setCriteria(new Criteria(Column.getColumn(COLUMNS, "REPORT_ID"), reportId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(COLUMNS, "RESULT_TABLE_NAME"), table, QueryConstants.EQUAL, false)));
		for (String column : new String[]{"RESULT_COLUMN_NAME", "COLUMN_DATA_TYPE", "IS_UNIQUE_ID_ATTRIB", "COLUMN_PROPERTY"}) {
			query.addSelectColumn(Column.getColumn(COLUMNS, column));
		}
		query.addSelectColumn(Column.getColumn(ATTRIBUTES, "ATTRIB_NAME"));
		query.addSelectColumn(Column.getColumn(ATTRIBUTES, "MS_GRAPH_ATTRIB_NAME"));
		query.addSortColumn(new SortColumn(COLUMNS, "COLUMN_ID", true));
		JSONArray columns = new JSONArray();
		Connection connection = RelationalAPI.getInstance().getConnection();
		DataSet dataSet = null;
		try {
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
			while (dataSet.next()) {
				columns.put(new JSONObject().put("COLUMN_NAME", dataSet.getValue("RESULT_COLUMN_NAME")).put("COLUMN_TYPE", dataSet.getValue("COLUMN_DATA_TYPE"))
						.put("IS_UNIQUE_ID_ATTRIB", dataSet.getValue("IS_UNIQUE_ID_ATTRIB")).putOpt("COLUMN_PROPERTY", dataSet.getValue("COLUMN_PROPERTY"))
						.putOpt("ATTRIB_NAME", dataSet.getValue("ATTRIB_NAME")).putOpt("MS_GRAPH_ATTRIB_NAME", dataSet.getValue("MS_GRAPH_ATTRIB_NAME")));
			}
		} finally {
			DBUtil.safeClose(connection, dataSet);
		}
		return columns;
	}
}
