// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.ds.query;

public class Function extends Column {
	final Object[] args;

	Function(String name, Object[] args) {
		super(null, name);
		this.args = args;
	}
}
