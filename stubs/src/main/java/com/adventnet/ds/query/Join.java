// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.ds.query;

/**
 * Joins refTable to the query: ON "base"."baseColumns[i]" = "ref"."refColumns[i]" for each i.
 */
public class Join {
	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	final String baseTable;
	final String refTable;
	final String[] baseColumns;
	final String[] refColumns;
	final int type;

	public Join(String baseTable, String refTable, String[] baseColumns, String[] refColumns, int type) {
		this.baseTable = baseTable;
		this.refTable = refTable;
		this.baseColumns = baseColumns;
		this.refColumns = refColumns;
		this.type = type;
	}

	public Join(Table baseTable, Table refTable, String[] baseColumns, String[] refColumns, int type) {
		this(baseTable.name, refTable.name, baseColumns, refColumns, type);
	}
}
