package com.calvodex.o365.server.query.es;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.query.QueryBuilder;
import com.calvodex.o365.server.query.ReportQuery;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a report query as a search of the base table's index (its name in lower case): the
 * criteria as a query, the select columns as the fields of _source, sort, from and size. Index
 * documents are flat, so there are no joins or groups.
 */
public class ESReportQueryBuilder implements QueryBuilder {

	/**
	 * The most a search answers; a query without a range asks for that many.
	 */
	static final int MAX_SIZE = 10000;
	private static final String[] RANGES = {"gte", "gt", "lte", "lt"};

	private Criteria criteria;
	private final JSONArray source = new JSONArray(), sort = new JSONArray();
	private int from = 0, size = MAX_SIZE;

	/**
	 * The search: query, _source, sort, from and size.
	 */
	@Override
	public Object getQuery(ReportQuery query) {
		return new JSONObject().put("query", criteria == null ? new JSONObject().put("match_all", new JSONObject()) : query(criteria)).put("_source", source)
				.put("sort", sort).put("from", from).put("size", size);
	}

	@Override
	public String getQueryAsString(ReportQuery query) {
		return "/" + getIndex(query) + "/_search " + getQuery(query);
	}

	@Override
	public Object getCountQuery(ReportQuery query) {
		return new JSONObject().put("query", ((JSONObject) getQuery(query)).get("query"));
	}

	public static String getIndex(ReportQuery query) {
		return query.getBaseTable().toLowerCase();
	}

	@Override
	public void setBaseTable(String baseTable) {
	}

	@Override
	public void addJoin(List<Join> joins) {
		throw new UnsupportedOperationException("An index query has no joins");
	}

	@Override
	public void addSelectColumns(List<DBColumn> selectColumns) {
		selectColumns.forEach(column -> source.put(column.getColumnName()));
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public void setGroupByColumns(List<DBColumn> groupBy) {
		throw new UnsupportedOperationException("An index query has no groups");
	}

	@Override
	public void addSortColumns(List<DBColumn> sortColumns) {
		sortColumns.forEach(column -> sort.put(new JSONObject().put(column.getColumnName(), column.isSortAsc() ? "asc" : "desc")));
	}

	@Override
	public void setRange(int startIndex, int fetchRowCount) {
		from = startIndex;
		size = fetchRowCount;
	}

	/**
	 * The criteria as a query, with the comparators' rules of the database's: a null value is a
	 * missing field, a list EQUAL is IN, IN takes a single value too, LIKE takes * as its wildcard.
	 */
	static JSONObject query(Criteria criteria) {
		if (criteria.getLeftCriteria() != null) {
			JSONArray both = new JSONArray().put(query(criteria.getLeftCriteria())).put(query(criteria.getRightCriteria()));
			return bool(criteria.isOr() ? "should" : "filter", both);
		}
		String column = criteria.getColumn().getColumnName();
		Object value = value(criteria.getValue());
		int op = criteria.getComparator();
		boolean not = op == 1 || op == 3 || op == 9 || op == 13 || op == 15;
		JSONObject exists = new JSONObject().put("exists", new JSONObject().put("field", column)), match;
		if (value == null && op <= 1) {
			return op == 0 ? bool("must_not", new JSONArray().put(exists)) : exists;
		}
		if (op == 2 || op == 3 || op >= 10 && op <= 13) {
			String text = String.valueOf(value).replace("\\", "\\\\").replace("?", "\\?");
			text = op <= 3 ? text : op == 10 ? escape(text) + "*" : op == 11 ? "*" + escape(text) : "*" + escape(text) + "*";
			match = new JSONObject().put("wildcard", new JSONObject().put(column, new JSONObject().put("value", text)));
		} else if (op == 14 || op == 15) {
			JSONArray bounds = (JSONArray) value;
			match = new JSONObject().put("range", new JSONObject().put(column, new JSONObject().put("gte", bounds.get(0)).put("lte", bounds.get(1))));
		} else if (op == 8 || op == 9 || value instanceof JSONArray) {
			match = new JSONObject().put("terms", new JSONObject().put(column, value instanceof JSONArray ? value : new JSONArray().put(value)));
		} else if (op <= 1) {
			match = new JSONObject().put("term", new JSONObject().put(column, value));
		} else {
			match = new JSONObject().put("range", new JSONObject().put(column, new JSONObject().put(RANGES[op - 4], value)));
		}
		// as in the database, a document without the field matches no comparison with a value
		return not ? new JSONObject().put("bool", new JSONObject().put("must_not", new JSONArray().put(match)).put("filter", new JSONArray().put(exists))) : match;
	}

	private static JSONObject bool(String occur, JSONArray queries) {
		return new JSONObject().put("bool", new JSONObject().put(occur, queries));
	}

	private static String escape(String text) {
		return text.replace("*", "\\*");
	}

	/**
	 * A time as its milliseconds, a list or array as a JSON array of such values.
	 */
	private static Object value(Object value) {
		if (value instanceof Object[] || value instanceof Collection) {
			JSONArray values = new JSONArray();
			for (Object item : value instanceof Collection ? ((Collection<?>) value).toArray() : (Object[]) value) {
				values.put(value(item));
			}
			return values;
		}
		return value instanceof Date ? ((Date) value).getTime() : value;
	}
}
