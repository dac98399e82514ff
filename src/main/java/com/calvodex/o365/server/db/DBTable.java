package com.calvodex.o365.server.db;

/**
 * A result table that rows are written to through its DBTableUpdater.
 */
public class DBTable {

	/**
	 * One row to be written: its key and its values in column order.
	 */
	public static class DBTableRow {
	}
}
