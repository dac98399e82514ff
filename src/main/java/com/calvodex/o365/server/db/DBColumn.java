package com.calvodex.o365.server.db;

import com.adventnet.ds.query.Column;

/**
 * A column of a report query.
 */
public class DBColumn extends Column {

	DBColumn(String table, String column) {
		super(table, column);
	}

	public static DBColumn getColumn(String table, String column) {
		return new DBColumn(table, column);
	}
}
