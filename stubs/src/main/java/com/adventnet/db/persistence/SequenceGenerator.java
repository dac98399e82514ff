// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.db.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Hands out values of a database sequence, fetched 100 at a time.
 */
public class SequenceGenerator {
	private final String name;
	private final Deque<Long> values = new ArrayDeque<>();

	public SequenceGenerator(String name) {
		this.name = name;
	}

	public synchronized Long nextValue() {
		if (values.isEmpty()) {
			try (Connection connection = RelationalAPI.getInstance().getConnection();
					PreparedStatement statement = connection.prepareStatement("SELECT nextval(CAST(? AS regclass)) FROM generate_series(1, 100)")) {
				statement.setString(1, name);
				try (ResultSet result = statement.executeQuery()) {
					while (result.next()) {
						values.add(result.getLong(1));
					}
				}
			} catch (SQLException e) {
				throw new IllegalStateException("Cannot read sequence " + name, e);
			}
		}
		return values.poll();
	}
}
