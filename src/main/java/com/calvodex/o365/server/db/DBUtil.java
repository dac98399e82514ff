package com.calvodex.o365.server.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.O365Server;
import com.calvodex.o365.server.common.CommonConstants;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * The product's database helpers.
 */
public class DBUtil {

	private static final DBQueryBuilder QUERY_BUILDER = new PostgresQueryBuilder();
	private static final AtomicLong TEMP_TABLES = new AtomicLong();

	/**
	 * ANDs two criteria; a null one is left out.
	 */
	public static Criteria andCriteria(Criteria first, Criteria second) {
		return first == null ? second : second == null ? first : first.and(second);
	}

	/**
	 * ORs two criteria; a null one is left out.
	 */
	public static Criteria orCriteria(Criteria first, Criteria second) {
		return first == null ? second : second == null ? first : first.or(second);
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

	public static void safeClose(DataSet dataSet) {
		safeClose(null, dataSet);
	}

	public static DBQueryBuilder getQueryBuilder() {
		return QUERY_BUILDER;
	}

	/**
	 * A table that is not in the database (in any case) is made as the start makes the tables,
	 * from the product's table definitions.
	 */
	public static void createTableIfMissing(String table) throws Exception {
		try {
			new DBTable(table, null);
		} catch (Exception e) {
			O365Server.initDatabase();
		}
	}

	/**
	 * An empty copy of the table's columns to load a file into before it is merged into the
	 * table: unlogged and without NOT NULL, and a real table, since the load and the merge use
	 * connections of their own. Its name is returned.
	 */
	public static String createTempTable(String table) throws Exception {
		String tempTable = table + "_" + System.currentTimeMillis() + "_" + TEMP_TABLES.incrementAndGet();
		if (executeQuery("CREATE UNLOGGED TABLE " + PostgresQueryBuilder.quote(tempTable) + " AS SELECT * FROM " + PostgresQueryBuilder.quote(table) + " WITH NO DATA", true) == -99) {
			throw new Exception("Error in creating " + tempTable);
		}
		return tempTable;
	}

	public static void dropTable(String table) {
		executeQuery("DROP TABLE IF EXISTS " + PostgresQueryBuilder.quote(table), true);
	}

	/**
	 * Runs a statement; the rows it changed, or -99 when it failed. The flag is kept for callers.
	 */
	public static int executeQuery(String sql, boolean isUpdate) {
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
			return statement.executeUpdate(sql);
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "Query failed: " + sql, e);
			return -99;
		}
	}

	/**
	 * The text shown for a failed write of report data; the database's own message is logged
	 * where it happened.
	 */
	public static String getCustomDBErrorMessage(String errorMessage) {
		return "o365.reports.error.database_update_failed";
	}

	/**
	 * Writes the rows by their key: the values set on a row replace those of the stored row of
	 * its key, or the row is added.
	 */
	public static void updateRowsToTable(String table, String pkColumn, ArrayList<Row> rows, ArrayList pks) throws Exception {
		DataObject dataObject = CommonUtil.getPersistenceLite().get(table, new Criteria(Column.getColumn(table, pkColumn), pks.toArray(), QueryConstants.IN));
		for (Row row : rows) {
			Row stored = dataObject.getRow(table, new Criteria(Column.getColumn(table, pkColumn), row.get(pkColumn), QueryConstants.EQUAL));
			if (stored == null) {
				dataObject.addRow(row);
				continue;
			}
			for (String column : row.getColumns()) {
				stored.set(column, row.get(column));
			}
			dataObject.updateRow(stored);
		}
		CommonUtil.getPersistenceLite().update(dataObject);
	}

	/**
	 * The row's columns and values; null values are left out.
	 */
	public static JSONObject rowToJson(Row row) {
		return new JSONObject(row.getColumns().stream().filter(column -> row.get(column) != null).collect(java.util.stream.Collectors.toMap(column -> column, row::get)));
	}
}
