// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.ds.query;

/**
 * Paging: start is 1-based, so Range(101, 100) reads rows 101 to 200.
 */
public class Range {
	final int start;
	final int count;

	public Range(int start, int count) {
		this.start = start;
		this.count = count;
	}
}
