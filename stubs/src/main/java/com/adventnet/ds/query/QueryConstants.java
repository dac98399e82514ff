// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.ds.query;

/**
 * Comparator numbers, the same as the product's rules/Operator.java.
 */
public final class QueryConstants {
	public static final int EQUAL = 0;
	public static final int NOT_EQUAL = 1;
	public static final int IN = 8;

	private QueryConstants() {
	}
}
