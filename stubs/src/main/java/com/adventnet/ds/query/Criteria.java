// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.ds.query;

import java.util.Arrays;

/**
 * A condition on a column, or two conditions joined by AND / OR. and() and or() return a new
 * Criteria and leave this one as it is. Comparator numbers are those of the product's
 * rules/Operator.java (0 EQUAL ... 15 NOT_BETWEEN).
 */
public class Criteria {
	private static final String[] NAMES = {"=", "!=", "LIKE", "NOT LIKE", ">=", ">", "<=", "<", "IN", "NOT IN",
			"STARTS WITH", "ENDS WITH", "CONTAINS", "NOT CONTAINS", "BETWEEN", "NOT BETWEEN"};

	final Column column;
	final Object value;
	final int comparator;
	final boolean caseSensitive;
	final Criteria left;
	final Criteria right;
	final boolean or;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
		this.left = null;
		this.right = null;
		this.or = false;
	}

	private Criteria(Criteria left, Criteria right, boolean or) {
		this.column = null;
		this.value = null;
		this.comparator = 0;
		this.caseSensitive = true;
		this.left = left;
		this.right = right;
		this.or = or;
	}

	public Criteria and(Criteria criteria) {
		return criteria == null ? this : new Criteria(this, criteria, false);
	}

	public Criteria or(Criteria criteria) {
		return criteria == null ? this : new Criteria(this, criteria, true);
	}

	public Criteria and(Column column, Object value, int comparator) {
		return and(new Criteria(column, value, comparator));
	}

	public Criteria or(Column column, Object value, int comparator) {
		return or(new Criteria(column, value, comparator));
	}

	public Column getColumn() {
		return column;
	}

	public Object getValue() {
		return value;
	}

	public int getComparator() {
		return comparator;
	}

	/**
	 * Of two joined conditions, the first and the second; null for a condition on a column.
	 */
	public Criteria getLeftCriteria() {
		return left;
	}

	public Criteria getRightCriteria() {
		return right;
	}

	public boolean isOr() {
		return or;
	}

	@Override
	public String toString() {
		if (left != null) {
			return "(" + left + (or ? " OR " : " AND ") + right + ")";
		}
		Object shown = value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
		return column + " " + NAMES[comparator] + " " + shown + (caseSensitive ? "" : " (ignoring case)");
	}
}
