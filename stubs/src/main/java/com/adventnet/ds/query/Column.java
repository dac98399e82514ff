// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.ds.query;

/**
 * A table column ("*" for all columns; a null table means the query's tables), optionally wrapped
 * in count, sum or DISTINCT and cast to a java.sql.Types type.
 */
public class Column {
	final String tableAlias;
	final String columnName;
	String columnAlias;
	String function;
	int type;

	public Column(String tableAlias, String columnName) {
		this(tableAlias, columnName, null);
	}

	public Column(String tableAlias, String columnName, String columnAlias) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
		this.columnAlias = columnAlias;
	}

	public static Column getColumn(String tableAlias, String columnName) {
		return new Column(tableAlias, columnName);
	}

	public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
		return new Column(tableAlias, columnName, columnAlias);
	}

	/**
	 * CHARINDEX(substring, string), LENGTH(string), SUBSTRING(string, start, length), ADD(a, b);
	 * arguments are Columns or values.
	 */
	public static Function createFunction(String name, Object[] args) {
		return new Function(name, args);
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public String getColumnName() {
		return columnName;
	}

	/**
	 * The alias, or the column name when none is set (the label the result carries).
	 */
	public String getColumnAlias() {
		return columnAlias != null ? columnAlias : columnName;
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	/**
	 * java.sql.Types.INTEGER or NCHAR: the value is cast to integer or varchar.
	 */
	public void setType(int type) {
		this.type = type;
	}

	public Column count() {
		return wrap("count");
	}

	public Column summation() {
		return wrap("sum");
	}

	/**
	 * Makes the query SELECT DISTINCT.
	 */
	public Column distinct() {
		return wrap("DISTINCT");
	}

	private Column wrap(String function) {
		Column column = new Column(tableAlias, columnName, columnAlias);
		column.function = function;
		return column;
	}

	@Override
	public String toString() {
		String name = tableAlias == null ? columnName : tableAlias + "." + columnName;
		return function == null ? name : function + "(" + name + ")";
	}
}
