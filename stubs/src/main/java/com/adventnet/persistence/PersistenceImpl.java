// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SQLBuilder;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

/**
 * The Persistence over JDBC; each call opens and closes its own connection.
 */
public class PersistenceImpl implements Persistence {

	@Override
	public DataObject get(String table, Criteria criteria) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		query.setCriteria(criteria);
		return get(query);
	}

	@Override
	public DataObject get(List<String> tables, Criteria criteria) throws DataAccessException {
		return get(tables, List.of(), criteria);
	}

	@Override
	public DataObject get(List<String> tables, List<String> optionalTables, Criteria criteria) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tables.get(0)));
		List<String> joined = new ArrayList<>(tables.subList(0, 1));
		List<String> rest = new ArrayList<>(tables.subList(1, tables.size()));
		try {
			next:
			while (!rest.isEmpty()) {
				for (String table : rest) {
					for (String base : joined) {
						String[][] key = foreignKey(base, table);
						if (key != null) {
							query.addJoin(new Join(base, table, key[0], key[1], optionalTables.contains(table) ? Join.LEFT_JOIN : Join.INNER_JOIN));
							joined.add(table);
							rest.remove(table);
							continue next;
						}
					}
				}
				throw new DataAccessException("No foreign key joins " + rest + " to " + joined);
			}
		} catch (SQLException e) {
			throw new DataAccessException(e);
		}
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(criteria);
		return get(query);
	}

	@Override
	public DataObject get(SelectQuery query) throws DataAccessException {
		WritableDataObject result = new WritableDataObject();
		List<String[]> columns = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		Map<String, Set<List<Object>>> seen = new HashMap<>();
		try {
			String sql = SQLBuilder.selectForRows(query, columns, params);
			try (Connection connection = RelationalAPI.getInstance().getConnection();
					PreparedStatement statement = SQLBuilder.prepare(connection, sql, params);
					ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					Map<String, Map<String, Object>> tables = new LinkedHashMap<>();
					for (int i = 0; i < columns.size(); i++) {
						tables.computeIfAbsent(columns.get(i)[0], t -> new LinkedHashMap<>()).put(columns.get(i)[1], rows.getObject(i + 1));
					}
					for (Map.Entry<String, Map<String, Object>> table : tables.entrySet()) {
						List<String> primaryKey = SQLBuilder.definition(table.getKey()).getPrimaryKey();
						List<Object> key = new ArrayList<>();
						for (String column : primaryKey.isEmpty() ? table.getValue().keySet() : primaryKey) {
							key.add(table.getValue().get(column));
						}
						// A left join with no match gives a row of nulls, which is no row.
						if (key.stream().allMatch(Objects::isNull) || !seen.computeIfAbsent(table.getKey(), t -> new HashSet<>()).add(key)) {
							continue;
						}
						Row row = new Row(table.getKey());
						row.load(table.getValue());
						result.load(row);
					}
				}
			}
		} catch (SQLException e) {
			throw new DataAccessException(e);
		}
		return result;
	}

	@Override
	public DataObject add(DataObject dataObject) throws DataAccessException {
		return write((WritableDataObject) dataObject, false);
	}

	@Override
	public DataObject update(DataObject dataObject) throws DataAccessException {
		return write((WritableDataObject) dataObject, true);
	}

	@Override
	public int update(UpdateQuery query) throws DataAccessException {
		List<Object> params = new ArrayList<>();
		try {
			return execute(SQLBuilder.update(query, params), params);
		} catch (SQLException e) {
			throw new DataAccessException(e);
		}
	}

	@Override
	public int delete(Criteria criteria) throws DataAccessException {
		List<Object> params = new ArrayList<>();
		try {
			return execute(SQLBuilder.delete(criteria, params), params);
		} catch (SQLException e) {
			throw new DataAccessException(e);
		}
	}

	@Override
	public int delete(DeleteQuery query) throws DataAccessException {
		List<Object> params = new ArrayList<>();
		try {
			return execute(SQLBuilder.delete(query, params), params);
		} catch (SQLException e) {
			throw new DataAccessException(e);
		}
	}

	@Override
	public DataObject constructDataObject() {
		return new WritableDataObject();
	}

	/**
	 * {columns of a, columns of b} of a foreign key between the two tables, either way; null if none.
	 */
	static String[][] foreignKey(String a, String b) throws SQLException {
		for (TableDefinition.ForeignKey key : SQLBuilder.definition(a).getForeignKeys()) {
			if (key.refTable.equals(b)) {
				return new String[][] {key.columns, key.refColumns};
			}
		}
		for (TableDefinition.ForeignKey key : SQLBuilder.definition(b).getForeignKeys()) {
			if (key.refTable.equals(a)) {
				return new String[][] {key.refColumns, key.columns};
			}
		}
		return null;
	}

	private static int execute(String sql, List<Object> params) throws SQLException {
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement statement = SQLBuilder.prepare(connection, sql, params)) {
			return statement.executeUpdate();
		}
	}

	/**
	 * One transaction: deletes, inserts, then updates (all=false: inserts only).
	 */
	private static DataObject write(WritableDataObject dataObject, boolean all) throws DataAccessException {
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			connection.setAutoCommit(false);
			try {
				for (Row row : all ? dataObject.deleted : List.<Row>of()) {
					List<Object> params = new ArrayList<>();
					String sql = "DELETE FROM " + SQLBuilder.quote(row.getTableName()) + keyCondition(row, params);
					try (PreparedStatement statement = SQLBuilder.prepare(connection, sql, params)) {
						statement.executeUpdate();
					}
				}
				for (Row row : dataObject.added) {
					insert(connection, row);
				}
				for (Row row : all ? dataObject.updated : List.<Row>of()) {
					update(connection, row);
				}
				connection.commit();
			} catch (SQLException | RuntimeException e) {
				connection.rollback();
				throw e;
			}
		} catch (SQLException e) {
			throw new DataAccessException(e);
		}
		dataObject.added.clear();
		if (all) {
			dataObject.updated.clear();
			dataObject.deleted.clear();
		}
		return dataObject;
	}

	private static void insert(Connection connection, Row row) throws SQLException {
		TableDefinition table = SQLBuilder.definition(row.getTableName());
		List<Object> params = new ArrayList<>();
		StringJoiner columns = new StringJoiner(", ", " (", ")");
		StringJoiner values = new StringJoiner(", ", " VALUES (", ")");
		for (Map.Entry<String, Object> value : row.values.entrySet()) {
			columns.add(SQLBuilder.quote(value.getKey()));
			values.add("?");
			params.add(convert(table, value.getKey(), value.getValue()));
		}
		String sql = "INSERT INTO " + SQLBuilder.quote(row.getTableName()) + (params.isEmpty() ? " DEFAULT VALUES" : columns + values.toString());
		writeBack(connection, sql + " RETURNING *", params, row);
	}

	private static void update(Connection connection, Row row) throws SQLException {
		if (row.changed.isEmpty()) {
			return;
		}
		TableDefinition table = SQLBuilder.definition(row.getTableName());
		List<Object> params = new ArrayList<>();
		StringJoiner set = new StringJoiner(", ");
		for (String column : row.changed) {
			set.add(SQLBuilder.quote(column) + " = ?");
			params.add(convert(table, column, row.values.get(column)));
		}
		String sql = "UPDATE " + SQLBuilder.quote(row.getTableName()) + " SET " + set + keyCondition(row, params);
		writeBack(connection, sql + " RETURNING *", params, row);
	}

	/**
	 * WHERE on the primary key, with the values the row had when last read or written.
	 */
	private static String keyCondition(Row row, List<Object> params) throws SQLException {
		TableDefinition table = SQLBuilder.definition(row.getTableName());
		if (table.getPrimaryKey().isEmpty()) {
			throw new SQLException("No primary key on " + row.getTableName());
		}
		Map<String, Object> values = row.stored != null ? row.stored : row.values;
		StringJoiner condition = new StringJoiner(" AND ", " WHERE ", "");
		for (String column : table.getPrimaryKey()) {
			condition.add(SQLBuilder.quote(column) + " = ?");
			params.add(convert(table, column, values.get(column)));
		}
		return condition.toString();
	}

	private static void writeBack(Connection connection, String sql, List<Object> params, Row row) throws SQLException {
		try (PreparedStatement statement = SQLBuilder.prepare(connection, sql, params); ResultSet result = statement.executeQuery()) {
			if (result.next()) {
				ResultSetMetaData meta = result.getMetaData();
				Map<String, Object> values = new LinkedHashMap<>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					values.put(meta.getColumnLabel(i), result.getObject(i));
				}
				row.load(values);
			}
		}
	}

	private static Object convert(TableDefinition table, String column, Object value) {
		ColumnDefinition definition = table.getColumnDefinitionByName(column);
		return definition == null ? value : definition.convert(value);
	}
}
