// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A query result. Values come as JDBC gives them (bigint Long, integer Integer, boolean Boolean,
 * text String, numeric BigDecimal); indexes are 1-based. close() closes the statement and the
 * result, not the connection.
 */
public class DataSet implements AutoCloseable {
	private final Statement statement;
	private final ResultSet resultSet;

	public DataSet(Statement statement, ResultSet resultSet) {
		this.statement = statement;
		this.resultSet = resultSet;
	}

	public boolean next() throws SQLException {
		return resultSet.next();
	}

	public Object getValue(String label) throws SQLException {
		return resultSet.getObject(label);
	}

	public Object getValue(int index) throws SQLException {
		return resultSet.getObject(index);
	}

	public int indexOf(String label) throws SQLException {
		return resultSet.findColumn(label);
	}

	public String getAsString(String label) throws SQLException {
		return asString(getValue(label));
	}

	public String getAsString(int index) throws SQLException {
		return asString(getValue(index));
	}

	public Long getAsLong(String label) throws SQLException {
		return asLong(getValue(label));
	}

	public Long getAsLong(int index) throws SQLException {
		return asLong(getValue(index));
	}

	public Boolean getAsBoolean(String label) throws SQLException {
		Object value = getValue(label);
		return value == null || value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
	}

	public String getString(String label) throws SQLException {
		return resultSet.getString(label);
	}

	@Override
	public void close() throws SQLException {
		try {
			resultSet.close();
		} finally {
			statement.close();
		}
	}

	private static String asString(Object value) {
		return value == null ? null : value.toString();
	}

	private static Long asLong(Object value) {
		return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}
}
