package com.calvodex.o365.server.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.common.CommonConstants;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * The product's database helpers.
 */
public class DBUtil {

	/**
	 * ANDs two criteria; a null one is left out.
	 */
	public static Criteria andCriteria(Criteria first, Criteria second) {
		return first == null ? second : second == null ? first : first.and(second);
	}

	/**
	 * The row's columns that have a value.
	 */
	public static JSONObject rowToJson(Row row) {
		JSONObject json = new JSONObject();
		for (String column : row.getColumns()) {
			json.putOpt(column, row.get(column));
		}
		return json;
	}

	/**
	 * The number of rows the query gives.
	 */
	public static int getQueryResultCount(SelectQuery query) throws Exception {
		try (Connection connection = RelationalAPI.getInstance().getConnection(); DataSet dataSet = RelationalAPI.getInstance().executeQuery(query, connection)) {
			int count = 0;
			while (dataSet.next()) {
				count++;
			}
			return count;
		}
	}

	public static List<Column> getSelectColumnList(String table, String[] columns) {
		List<Column> list = new ArrayList<>();
		for (String column : columns) {
			list.add(Column.getColumn(table, column));
		}
		return list;
	}

	public static void safeClose(Connection connection, DataSet dataSet) {
		try {
			if (dataSet != null) {
				dataSet.close();
			}
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.FINE, "safeClose", e);
		}
	}
}
