// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.ds.query;

public class Table {
	final String name;

	private Table(String name) {
		this.name = name;
	}

	public static Table getTable(String name) {
		return new Table(name);
	}
}
