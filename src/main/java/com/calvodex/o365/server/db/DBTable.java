package com.calvodex.o365.server.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A result table that rows are written to through its DBTableUpdater. It is made for one report
 * run (its instance) from the table's columns in the database, in their order; the report sets
 * which of them it fills (the updating columns), their types and attributes.
 */
public class DBTable {

	/**
	 * The value of a column the run does not fill, so that the stored value is kept; null stores
	 * null.
	 */
	public static final Object EMPTY = new Object() {
		@Override
		public String toString() {
			return "EMPTY";
		}
	};

	public DBTableUpdater dbTableUpdater;
	private final String tableName;
	private final String instanceId;
	private String tableIndexName;
	private final List<String> columns = new ArrayList<>();
	private final List<DBTableColumn> dbTableColumns = new ArrayList<>();
	private final Hashtable<String, DBTableColumn> dbTableColumnsMap = new Hashtable<>();
	private final Hashtable<String, Integer> schema = new Hashtable<>();
	private final Hashtable<String, Integer> maxLengths = new Hashtable<>();
	private final Hashtable<String, ColumnDataType> columnTypeMap = new Hashtable<>();
	private final Hashtable<String, Object> properties = new Hashtable<>();
	private List<DBTableColumn> updatingColumns = new ArrayList<>();
	private String pkColumn;

	/**
	 * The table of that name in any case; its name is then the catalog's spelling (o365users is
	 * O365Users).
	 */
	public DBTable(String table, String instanceId) throws SQLException {
		this.instanceId = instanceId;
		String name = null;
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT table_name, column_name, character_maximum_length FROM information_schema.columns"
						+ " WHERE lower(table_name) = lower(?) AND table_schema = current_schema() ORDER BY ordinal_position")) {
			statement.setString(1, table);
			try (ResultSet result = statement.executeQuery()) {
				while (result.next()) {
					name = result.getString(1);
					updateSchema(result.getString(2), true);
					if (result.getObject(3) != null) {
						maxLengths.put(result.getString(2), result.getInt(3));
					}
				}
			}
		}
		if (name == null) {
			throw new SQLException("No table " + table);
		}
		this.tableName = name;
		List<String> primaryKey = MetaDataUtil.getTableDefinitionByName(name).getPrimaryKey();
		this.pkColumn = primaryKey.isEmpty() ? null : primaryKey.get(0);
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * The name as the catalog spells it; getTableName is that too.
	 */
	public String getExactTableName() {
		return tableName;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setProperty(String key, Object value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * Every column of the table, in order; a row's values are in this order.
	 */
	public List<String> getColumns() {
		return columns;
	}

	public List<DBTableColumn> getDbTableColumns() {
		return dbTableColumns;
	}

	public Hashtable<String, DBTableColumn> getDbTableColumnsMap() {
		return dbTableColumnsMap;
	}

	public List<DBTableColumn> getUpdatingColumns() {
		return updatingColumns;
	}

	public List<String> getUpdatingColumnNames() {
		List<String> names = new ArrayList<>();
		for (DBTableColumn column : updatingColumns) {
			names.add(column.getName());
		}
		return names;
	}

	public void setUpdatingColumn(List<DBTableColumn> updatingColumns) {
		this.updatingColumns = updatingColumns;
	}

	/**
	 * Column name to its index in a row.
	 */
	public Hashtable<String, Integer> getSchema() {
		return schema;
	}

	/**
	 * Adds a column at the end of the row unless the table has it; the flag is kept for callers.
	 */
	public void updateSchema(String column, boolean add) {
		if (add && !schema.containsKey(column)) {
			DBTableColumn dbTableColumn = new DBTableColumn(column, columns.size());
			schema.put(column, columns.size());
			columns.add(column);
			dbTableColumns.add(dbTableColumn);
			dbTableColumnsMap.put(column, dbTableColumn);
		}
	}

	public void setColumnType(String column, ColumnDataType type) {
		columnTypeMap.put(column, type);
	}

	public Hashtable<String, ColumnDataType> getColumnTypeMap() {
		return columnTypeMap;
	}

	public String getPkColumn() {
		return pkColumn;
	}

	public DBTableColumn getPkDBColumn() {
		return dbTableColumnsMap.get(pkColumn);
	}

	public DBTableUpdater getDbTableUpdater() {
		return dbTableUpdater;
	}

	public void setDbTableUpdater(DBTableUpdater dbTableUpdater) {
		this.dbTableUpdater = dbTableUpdater;
	}

	public String getTableIndexName() {
		return tableIndexName;
	}

	public void setTableIndexName(String tableIndexName) {
		this.tableIndexName = tableIndexName;
	}

	/**
	 * Text longer than the column holds is cut to its length; other values are kept.
	 */
	public Object trimValue(String column, Object value, ColumnDataType type) {
		Integer maxLength = maxLengths.get(column);
		if (value instanceof String && maxLength != null && ((String) value).length() > maxLength) {
			return ((String) value).substring(0, maxLength);
		}
		return value;
	}

	public void addRowDBUpdater(DBTableRow row, Object pk) {
		dbTableUpdater.addOrUpdate(this, row);
	}

	/**
	 * A column of the table as a run fills it: its index in the row, the report attribute its
	 * value comes from, its type and whether it goes into the row's hash id.
	 */
	public class DBTableColumn {
		public int index;
		private final String name;
		private String attribute;
		private boolean useForHashing;

		DBTableColumn(String name, int index) {
			this.name = name;
			this.index = index;
		}

		public String getName() {
			return name;
		}

		public String getAttribute() {
			return attribute;
		}

		public void setAttribute(String attribute) {
			this.attribute = attribute;
		}

		public ColumnDataType getColumnDataType() {
			return columnTypeMap.get(name);
		}

		public boolean useForHashing() {
			return useForHashing;
		}

		public void setUseForHashing(boolean useForHashing) {
			this.useForHashing = useForHashing;
		}

		/**
		 * Kept for callers; the column's property is not used.
		 */
		public void setProperty(int property) {
		}
	}

	/**
	 * One row to be written: its values in column order (the key callers pass is not kept).
	 */
	public static class DBTableRow {
		private final Object[] values;

		public DBTableRow(Object guid, Object[] values) {
			this.values = values;
		}

		public Object[] getValues() {
			return values;
		}
	}
}
