/*
 * Maps each operator constant to a fixed integer code and back. The static block fills VALUES_MAP
 * from values() once, when the enum is loaded, and getOperator(int) looks a code up there.
 * Condition operators use codes below 300, aggregates the 300s, paging the 400s, joins the 500s
 * and date intervals the 600s and 700s.
 */
package com.calvodex.o365.server.rules;

import java.util.HashMap;

public enum Operator {

	BETWEEN(14), CONTAINS(12), CONTAINS_IGNORE_CASE(16), DEFAULT_FALSE(201), DEFAULT_TRUE(200), ENDS_WITH(11), EQUAL(0),
	EQUALS_IGNORE_CASE(18), GREATER_EQUAL(4), GREATER_THAN(5), IN(8), IN_KEYWORDS(102), LESS_EQUAL(6), LESS_THAN(7),
	LIKE(2), NOT_BETWEEN(15), NOT_CONTAINS(13), NOT_CONTAINS_IGNORE_CASE(200), NOT_EQUAL(1), NOT_EQUALS_IGNORE_CASE(202),
	NOT_IN(9), NOT_IN_KEYWORDS(103), NOT_LIKE(3), REGEX_MATCH(20), REGEX_CUSTOM(21), CHARS_LESS_EQUAL(22),
	IS_EMPTY_OR_CHARS_LESS_EQUAL(24), REGEX_NOT_MATCH(101), MATCHES(23), STARTS_WITH(10), IS_EMPTY(16), IS_NOT_EMPTY(17),
	NOT_STARTS_WITH(19),

	COUNT(300), MAX(301), AVG(302), MIN(303), TERMS(304), SUM(305),

	PREV_ALL(400), PREV(401), NEXT_ALL(402), NEXT(403), PAGE(404),

	LEFT_JOIN(500), INNER_JOIN(501),

	DATE_INTERVAL_YEAR(601), DATE_INTERVAL_MONTH(602), DATE_INTERVAL_WEEK(603), DATE_INTERVAL_DAY(604), DATE_INTERVAL_HOUR(605), DATE_INTERVAL_MINUTE(606), DATE_INTERVAL_SECOND(607),
	/**
	 * Each _UTC code is its non-UTC counterpart plus 100, e.g. DATE_INTERVAL_DAY is 604 and
	 * DATE_INTERVAL_DAY_UTC is 704.
	 */
	DATE_INTERVAL_YEAR_UTC(701), DATE_INTERVAL_MONTH_UTC(702), DATE_INTERVAL_WEEK_UTC(703), DATE_INTERVAL_DAY_UTC(704), DATE_INTERVAL_HOUR_UTC(705), DATE_INTERVAL_MINUTE_UTC(706), DATE_INTERVAL_SECOND_UTC(707);

	int operator;
	public static final HashMap<Integer, Operator> VALUES_MAP = new HashMap<>();
	
	static
	{
		for (Operator operator : values()) {
			// values() yields declaration order and put replaces an existing key, so where two
			// constants share a code, the map returns the one declared later.
			VALUES_MAP.put(operator.getOperator(), operator);
		} 
	}
	Operator(int operator) {
		this.operator = operator;
	}

	public static Operator getOperator(int operator) {	
		// Returns null for a code that no constant carries.
		return VALUES_MAP.get(operator);
	}

	public int getOperator() {
		return operator;
	}

}
