// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.Row;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Pattern;

/**
 * Internal to the stand-in: turns the query objects into PostgreSQL text with every value as a
 * "?" parameter (added to params in text order, converted to the column's type when the column is
 * known), and evaluates Criteria on Rows in memory the same way.
 */
public final class SQLBuilder {
	private static final String[] OPERATORS = {"=", "<>", null, null, ">=", ">", "<=", "<"};

	private SQLBuilder() {
	}

	public static String quote(String identifier) {
		return '"' + identifier.replace("\"", "\"\"") + '"';
	}

	/**
	 * The table's definition; an exception when there is no such table.
	 */
	public static TableDefinition definition(String table) throws SQLException {
		TableDefinition definition = MetaDataUtil.getTableDefinitionByName(table);
		if (definition == null) {
			throw new SQLException("No table " + table);
		}
		return definition;
	}

	public static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			Object value = params.get(i);
			if (value instanceof java.util.Date && !(value instanceof Timestamp) && !(value instanceof java.sql.Date)) {
				value = new Timestamp(((java.util.Date) value).getTime());
			} else if (value != null && !(value instanceof Number || value instanceof String || value instanceof Boolean
					|| value instanceof java.util.Date || value instanceof byte[])) {
				value = value.toString();
			}
			statement.setObject(i + 1, value);
		}
		return statement;
	}

	public static String select(SelectQuery selectQuery, List<Object> params) throws SQLException {
		SelectQueryImpl query = (SelectQueryImpl) selectQuery;
		boolean distinct = query.distinct || query.selectColumns.stream().anyMatch(c -> "DISTINCT".equals(c.function));
		StringJoiner columns = new StringJoiner(", ", distinct ? "SELECT DISTINCT " : "SELECT ", "");
		columns.setEmptyValue("SELECT *");
		for (Column column : query.selectColumns) {
			columns.add(expression(column, params) + (column.columnAlias == null ? "" : " AS " + quote(column.columnAlias)));
		}
		StringBuilder sql = new StringBuilder(columns.toString()).append(" FROM ").append(quote(query.table));
		for (Join join : query.joins) {
			sql.append(join.type == Join.LEFT_JOIN ? " LEFT OUTER JOIN " : " INNER JOIN ").append(quote(join.refTable)).append(" ON ").append(on(join));
		}
		if (query.criteria != null) {
			sql.append(" WHERE ").append(where(query.criteria, params));
		}
		StringJoiner groupBy = new StringJoiner(", ", " GROUP BY ", "");
		groupBy.setEmptyValue("");
		for (Column column : query.groupByColumns) {
			groupBy.add(expression(column, params));
		}
		StringJoiner orderBy = new StringJoiner(", ", " ORDER BY ", "");
		orderBy.setEmptyValue("");
		for (SortColumn sort : query.sortColumns) {
			orderBy.add(expression(sort.column, params) + (sort.ascending ? " ASC" : " DESC"));
		}
		sql.append(groupBy).append(orderBy);
		if (query.range != null) {
			sql.append(" LIMIT ? OFFSET ?");
			params.add(query.range.count);
			params.add(Math.max(query.range.start - 1, 0));
		}
		return sql.toString();
	}

	/**
	 * The query with its select list replaced by plain table columns (t.* expanded, the primary key
	 * of each selected table added unless it groups); columns gets the {table, column} of each
	 * result position.
	 */
	public static String selectForRows(SelectQuery selectQuery, List<String[]> columns, List<Object> params) throws SQLException {
		SelectQueryImpl query = (SelectQueryImpl) selectQuery.clone();
		List<String> tables = new ArrayList<>(List.of(query.table));
		for (Join join : query.joins) {
			for (String table : new String[] {join.baseTable, join.refTable}) {
				if (!tables.contains(table)) {
					tables.add(table);
				}
			}
		}
		for (Column column : query.selectColumns) {
			if (column instanceof Function || column instanceof DerivedColumn || "count".equals(column.function) || "sum".equals(column.function)) {
				continue;
			}
			if (!"*".equals(column.columnName)) {
				addColumn(columns, column.tableAlias == null ? query.table : column.tableAlias, column.columnName);
				continue;
			}
			for (String table : column.tableAlias == null ? tables : List.of(column.tableAlias)) {
				for (ColumnDefinition definition : definition(table).getColumnList()) {
					addColumn(columns, table, definition.getColumnName());
				}
			}
		}
		for (String table : tables) {
			if (query.groupByColumns.isEmpty() && columns.stream().anyMatch(c -> c[0].equals(table))) {
				for (String key : definition(table).getPrimaryKey()) {
					addColumn(columns, table, key);
				}
			}
		}
		query.selectColumns.clear();
		for (String[] column : columns) {
			query.selectColumns.add(Column.getColumn(column[0], column[1]));
		}
		return select(query, params);
	}

	private static void addColumn(List<String[]> columns, String table, String column) {
		if (columns.stream().noneMatch(c -> c[0].equals(table) && c[1].equals(column))) {
			columns.add(new String[] {table, column});
		}
	}

	/**
	 * UPDATE with inner joins as UPDATE … FROM …; with a left join, the rows are picked by primary
	 * key from a sub-select.
	 */
	public static String update(UpdateQuery updateQuery, List<Object> params) throws SQLException {
		UpdateQueryImpl query = (UpdateQueryImpl) updateQuery;
		TableDefinition table = MetaDataUtil.getTableDefinitionByName(query.table);
		StringJoiner set = new StringJoiner(", ");
		for (Map.Entry<String, Object> entry : query.updateColumns.entrySet()) {
			ColumnDefinition column = table == null ? null : table.getColumnDefinitionByName(entry.getKey());
			set.add(quote(entry.getKey()) + " = " + value(entry.getValue(), column, false, params));
		}
		StringBuilder sql = new StringBuilder("UPDATE ").append(quote(query.table)).append(" SET ").append(set);
		if (query.joins.stream().anyMatch(j -> j.type == Join.LEFT_JOIN)) {
			SelectQueryImpl keys = new SelectQueryImpl(Table.getTable(query.table));
			keys.joins.addAll(query.joins);
			keys.criteria = query.criteria;
			List<String> primaryKey = definition(query.table).getPrimaryKey();
			if (primaryKey.isEmpty()) {
				throw new SQLException("No primary key on " + query.table);
			}
			StringJoiner key = new StringJoiner(", ");
			for (String column : primaryKey) {
				keys.addSelectColumn(Column.getColumn(query.table, column));
				key.add(quote(query.table) + "." + quote(column));
			}
			return sql.append(" WHERE (").append(key).append(") IN (").append(select(keys, params)).append(')').toString();
		}
		StringJoiner conditions = new StringJoiner(" AND ", " WHERE ", "");
		conditions.setEmptyValue("");
		if (!query.joins.isEmpty()) {
			StringJoiner from = new StringJoiner(", ", " FROM ", "");
			for (Join join : query.joins) {
				from.add(quote(join.refTable.equals(query.table) ? join.baseTable : join.refTable));
				conditions.add(on(join));
			}
			sql.append(from);
		}
		if (query.criteria != null) {
			conditions.add(where(query.criteria, params));
		}
		return sql.append(conditions).toString();
	}

	public static String delete(DeleteQuery deleteQuery, List<Object> params) throws SQLException {
		DeleteQueryImpl query = (DeleteQueryImpl) deleteQuery;
		return "DELETE FROM " + quote(query.table) + (query.criteria == null ? "" : " WHERE " + where(query.criteria, params));
	}

	/**
	 * DELETE FROM the table of the criteria's first column.
	 */
	public static String delete(Criteria criteria, List<Object> params) throws SQLException {
		Criteria first = criteria;
		while (first.left != null) {
			first = first.left;
		}
		DeleteQueryImpl query = new DeleteQueryImpl(first.column.tableAlias);
		query.criteria = criteria;
		return delete(query, params);
	}

	private static String on(Join join) {
		StringJoiner on = new StringJoiner(" AND ");
		for (int i = 0; i < join.baseColumns.length; i++) {
			on.add(quote(join.baseTable) + "." + quote(join.baseColumns[i]) + " = " + quote(join.refTable) + "." + quote(join.refColumns[i]));
		}
		return on.toString();
	}

	private static String expression(Column column, List<Object> params) throws SQLException {
		String sql;
		if (column instanceof DerivedColumn) {
			sql = "(" + select(((DerivedColumn) column).query, params) + ")";
		} else if (column instanceof Function) {
			sql = function((Function) column, params);
		} else if ("*".equals(column.columnName)) {
			sql = column.tableAlias == null ? "*" : quote(column.tableAlias) + ".*";
		} else {
			sql = (column.tableAlias == null ? "" : quote(column.tableAlias) + ".") + quote(column.columnName);
		}
		if ("count".equals(column.function) || "sum".equals(column.function)) {
			sql = column.function + "(" + sql + ")";
		}
		if (column.type == Types.INTEGER) {
			sql = "CAST(" + sql + " AS integer)";
		} else if (column.type == Types.NCHAR) {
			sql = "CAST(" + sql + " AS varchar)";
		}
		return sql;
	}

	private static String function(Function function, List<Object> params) throws SQLException {
		Object[] args = function.args;
		switch (function.columnName.toUpperCase()) {
			case "CHARINDEX":
				if (args.length < 3) {
					return "strpos(" + argument(args[1], params) + ", " + argument(args[0], params) + ")";
				}
				// From a start position: found in substr(string, start), then shifted back; 0 stays 0.
				return "(CASE WHEN " + charIndexFrom(args, params) + " = 0 THEN 0 ELSE " + charIndexFrom(args, params) + " + " + argument(args[2], params) + " - 1 END)";
			case "ADD":
				return "(" + argument(args[0], params) + " + " + argument(args[1], params) + ")";
			default:
				StringJoiner call = new StringJoiner(", ", (function.columnName.equalsIgnoreCase("SUBSTRING") ? "substr" : function.columnName) + "(", ")");
				for (Object arg : args) {
					call.add(argument(arg, params));
				}
				return call.toString();
		}
	}

	private static String charIndexFrom(Object[] args, List<Object> params) throws SQLException {
		return "strpos(substr(" + argument(args[1], params) + ", " + argument(args[2], params) + "), " + argument(args[0], params) + ")";
	}

	private static String argument(Object arg, List<Object> params) throws SQLException {
		if (arg instanceof Column) {
			return expression((Column) arg, params);
		}
		params.add(arg);
		return "?";
	}

	private static String where(Criteria criteria, List<Object> params) throws SQLException {
		if (criteria.left != null) {
			return "(" + where(criteria.left, params) + (criteria.or ? " OR " : " AND ") + where(criteria.right, params) + ")";
		}
		ColumnDefinition column = columnDefinition(criteria.column);
		String type = column == null ? null : column.getDataType();
		Object value = criteria.value;
		int op = criteria.comparator;
		boolean not = op == 1 || op == 3 || op == 9 || op == 13 || op == 15;
		boolean lower = !criteria.caseSensitive && (type == null ? !(value instanceof Number || value instanceof Boolean) : isText(type));
		String left = expression(criteria.column, params);
		if (lower) {
			left = "lower(" + left + ")";
		}
		if (op == 2 || op == 3 || op >= 10 && op <= 13) {
			if (type != null && !isText(type)) {
				left = "CAST(" + left + " AS text)";
			}
			String escaped = String.valueOf(value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
			String pattern = op <= 3 ? escaped.replace("*", "%") : op == 10 ? escaped + "%" : op == 11 ? "%" + escaped : "%" + escaped + "%";
			params.add(lower ? pattern.toLowerCase() : pattern);
			return left + (not ? " NOT LIKE ?" : " LIKE ?");
		}
		if (op == 14 || op == 15) {
			List<Object> bounds = list(value);
			return left + (not ? " NOT BETWEEN " : " BETWEEN ") + value(bounds.get(0), column, lower, params) + " AND " + value(bounds.get(1), column, lower, params);
		}
		if (op == 8 || op == 9 || op <= 1 && (isList(value) || value instanceof DerivedColumn)) {
			String in = not ? " NOT IN (" : " IN (";
			if (value instanceof DerivedColumn) {
				String sub = select(((DerivedColumn) value).query, params);
				return left + in + (lower ? "SELECT lower(s.v) FROM (" + sub + ") s(v)" : sub) + ")";
			}
			List<Object> values = list(value);
			if (values.isEmpty()) {
				return not ? "TRUE" : "FALSE";
			}
			StringJoiner list = new StringJoiner(", ", left + in, ")");
			for (Object item : values) {
				list.add(value(item, column, lower, params));
			}
			return list.toString();
		}
		if (value == null) {
			return left + (not ? " IS NOT NULL" : " IS NULL");
		}
		return left + " " + OPERATORS[op] + " " + value(value, column, lower, params);
	}

	private static String value(Object value, ColumnDefinition column, boolean lower, List<Object> params) throws SQLException {
		if (value instanceof Column) {
			String sql = expression((Column) value, params);
			return lower ? "lower(" + sql + ")" : sql;
		}
		Object converted = column == null ? value : column.convert(value);
		params.add(lower && converted instanceof String ? ((String) converted).toLowerCase() : converted);
		return "?";
	}

	private static ColumnDefinition columnDefinition(Column column) throws SQLException {
		if (column.tableAlias == null || column.function != null || column instanceof Function || column instanceof DerivedColumn) {
			return null;
		}
		TableDefinition table = MetaDataUtil.getTableDefinitionByName(column.tableAlias);
		return table == null ? null : table.getColumnDefinitionByName(column.columnName);
	}

	private static boolean isText(String type) {
		return type.startsWith("character") || type.equals("text");
	}

	private static boolean isList(Object value) {
		return value instanceof Collection || value != null && value.getClass().isArray();
	}

	private static List<Object> list(Object value) {
		if (value instanceof Collection) {
			return new ArrayList<>((Collection<?>) value);
		}
		if (value != null && value.getClass().isArray()) {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
			return list;
		}
		return Collections.singletonList(value);
	}

	/**
	 * In-memory Criteria on a Row, with the same rules as the SQL: numbers (and numeric strings
	 * compared with numbers) compare numerically whatever their type; a null column matches only
	 * IS NULL / IS NOT NULL / an empty NOT IN.
	 */
	public static boolean matches(Criteria criteria, Row row) {
		if (criteria == null) {
			return true;
		}
		if (criteria.left != null) {
			return criteria.or ? matches(criteria.left, row) || matches(criteria.right, row) : matches(criteria.left, row) && matches(criteria.right, row);
		}
		Object actual = row.get(criteria.column.columnName);
		Object value = criteria.value instanceof Column ? row.get(((Column) criteria.value).columnName) : criteria.value;
		int op = criteria.comparator;
		boolean ignoreCase = !criteria.caseSensitive;
		boolean not = op == 1 || op == 3 || op == 9 || op == 13 || op == 15;
		if (criteria.value == null && op <= 1) {
			return (actual == null) != not;
		}
		if (op == 8 || op == 9 || op <= 1 && isList(value)) {
			List<Object> values = list(value);
			if (values.isEmpty()) {
				return not;
			}
			return actual != null && values.stream().anyMatch(v -> v != null && compare(actual, v, ignoreCase) == 0) != not;
		}
		if (actual == null || value == null) {
			return false;
		}
		switch (op) {
			case 0:
			case 1:
				return (compare(actual, value, ignoreCase) == 0) != not;
			case 4:
				return compare(actual, value, ignoreCase) >= 0;
			case 5:
				return compare(actual, value, ignoreCase) > 0;
			case 6:
				return compare(actual, value, ignoreCase) <= 0;
			case 7:
				return compare(actual, value, ignoreCase) < 0;
			case 14:
			case 15:
				List<Object> bounds = list(value);
				return (compare(actual, bounds.get(0), ignoreCase) >= 0 && compare(actual, bounds.get(1), ignoreCase) <= 0) != not;
			default:
				String quoted = Pattern.quote(String.valueOf(value));
				String regex = op <= 3 ? quoted.replace("*", "\\E.*\\Q") : op == 10 ? quoted + ".*" : op == 11 ? ".*" + quoted : ".*" + quoted + ".*";
				int flags = Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
				return Pattern.compile(regex, flags).matcher(actual.toString()).matches() != not;
		}
	}

	/**
	 * Sorts in place; nulls come first when ascending.
	 */
	public static void sort(List<Row> rows, SortColumn[] sortColumns) {
		rows.sort((x, y) -> {
			for (SortColumn sort : sortColumns) {
				Object a = x.get(sort.column.columnName);
				Object b = y.get(sort.column.columnName);
				int order = a == null ? (b == null ? 0 : -1) : b == null ? 1 : compare(a, b, false);
				if (order != 0) {
					return sort.ascending ? order : -order;
				}
			}
			return 0;
		});
	}

	/**
	 * The number a Number or a numeric String stands for, else null.
	 */
	private static BigDecimal decimal(Object value) {
		try {
			return value instanceof Number || value instanceof String ? new BigDecimal(value.toString().trim()) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private static int compare(Object a, Object b, boolean ignoreCase) {
		BigDecimal x = a instanceof Number || b instanceof Number ? decimal(a) : null;
		BigDecimal y = x == null ? null : decimal(b);
		if (y != null) {
			return x.compareTo(y);
		}
		if (a instanceof Comparable && a.getClass() == b.getClass() && !(a instanceof String && ignoreCase)) {
			return ((Comparable<Object>) a).compareTo(b);
		}
		return ignoreCase ? a.toString().compareToIgnoreCase(b.toString()) : a.toString().compareTo(b.toString());
	}
}
