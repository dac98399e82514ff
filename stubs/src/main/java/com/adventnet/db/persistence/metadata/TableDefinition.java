// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.db.persistence.metadata;

import java.util.List;

/**
 * A table as the PostgreSQL catalog describes it: columns in order, primary key, foreign keys.
 */
public class TableDefinition {
	private final List<ColumnDefinition> columns;
	private final List<String> primaryKey;
	private final List<ForeignKey> foreignKeys;

	public TableDefinition(List<ColumnDefinition> columns, List<String> primaryKey, List<ForeignKey> foreignKeys) {
		this.columns = columns;
		this.primaryKey = primaryKey;
		this.foreignKeys = foreignKeys;
	}

	public List<ColumnDefinition> getColumnList() {
		return columns;
	}

	public ColumnDefinition getColumnDefinitionByName(String name) {
		return columns.stream().filter(c -> c.getColumnName().equals(name)).findFirst().orElse(null);
	}

	public List<String> getPrimaryKey() {
		return primaryKey;
	}

	public List<ForeignKey> getForeignKeys() {
		return foreignKeys;
	}

	/**
	 * columns of this table reference refColumns of refTable, pair by pair.
	 */
	public static class ForeignKey {
		public final String refTable;
		public final String[] columns;
		public final String[] refColumns;

		public ForeignKey(String refTable, String[] columns, String[] refColumns) {
			this.refTable = refTable;
			this.columns = columns;
			this.refColumns = refColumns;
		}
	}
}
