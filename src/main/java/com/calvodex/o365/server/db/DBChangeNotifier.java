/*
 * Callback contract for database changes: a row added to a named table, a row updated with old and
 * new data plus key columns, and a single column value changed, each returning a boolean, plus
 * three notify methods that take no arguments.
 */
package com.calvodex.o365.server.db;

/**
 * Notifies the changes happened in the database
 *
 */
public interface DBChangeNotifier {

	public boolean rowAdd(String tableName, Object rowData); 
	public boolean rowUpdate(DBTable table, Object oldRowData, Object rowData, Object keyCols[]);
	public boolean columnUpdate(String tableName, String columnName, Object oldValue, Object newValue, Object keyValue);
	public boolean notifyUpdateColumn();
	public boolean notifyAddRow();
	public boolean notifyUpdateRow();

}
