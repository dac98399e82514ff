// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.ds.query;

/**
 * A sub-select, used as an IN / NOT IN value or compared as a single value.
 */
public class DerivedColumn extends Column {
	final SelectQuery query;

	public DerivedColumn(String name, SelectQuery query) {
		super(null, name);
		this.query = query;
	}
}
