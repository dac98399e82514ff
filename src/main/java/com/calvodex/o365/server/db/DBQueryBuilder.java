package com.calvodex.o365.server.db;

import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * The database's forms of the bulk load: the file a table's rows are written to, how it is copied
 * into a table, and the statements that merge one table into another.
 */
public abstract class DBQueryBuilder {

	/**
	 * One record of the file: the values in column order, without the line terminator.
	 */
	public abstract String valuesToString(Object[] values);

	public abstract String getLineTerminator();

	public abstract String getFieldTerminator();

	public abstract String getNullToken();

	public abstract String getFileEncoding();

	public abstract DateTimeFormatter getDBDateFormat();

	/**
	 * Loads the file into the table's columns; false when it could not.
	 */
	public abstract boolean copyFileToTable(String table, List<String> columns, String filePath, String fieldTerminator, String lineTerminator, String nullToken,
			String encoding, boolean keepIdentity);

	/**
	 * Sets the columns of the target's rows from the source's rows of the same key.
	 */
	public abstract String updateToTableFromTable(String target, List<DBTable.DBTableColumn> columns, String source, String pkColumn);

	/**
	 * Inserts the source's rows whose key the target does not have.
	 */
	public abstract String insertIntoTable(String target, List<String> columns, String source, List<String> sourceColumns, String pkColumn, String sourcePkColumn);
}
