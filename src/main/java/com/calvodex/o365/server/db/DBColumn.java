package com.calvodex.o365.server.db;

import com.adventnet.ds.query.Column;

/**
 * A column of a report query, and the order it sorts by.
 */
public class DBColumn extends Column {

	private boolean sortAsc = true;

	DBColumn(String table, String column) {
		super(table, column);
	}

	public DBColumn(Column column) {
		super(column.getTableAlias(), column.getColumnName(), column.getColumnAlias());
	}

	public static DBColumn getColumn(String table, String column) {
		return new DBColumn(table, column);
	}

	public boolean isSortAsc() {
		return sortAsc;
	}

	public void setSortAsc(boolean sortAsc) {
		this.sortAsc = sortAsc;
	}
}
