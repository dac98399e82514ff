// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.ds.query;

public class SortColumn {
	final Column column;
	final boolean ascending;

	public SortColumn(String table, String column, boolean ascending) {
		this(Column.getColumn(table, column), ascending);
	}

	public SortColumn(Column column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}
}
