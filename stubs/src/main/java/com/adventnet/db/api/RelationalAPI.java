// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SQLBuilder;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Connections and queries. Settings db.url, db.user, db.password come from system properties,
 * else from ${server.home}/conf/database.properties, else the local defaults.
 */
public class RelationalAPI {
	private static final RelationalAPI INSTANCE = new RelationalAPI();
	private static Properties fileSettings;

	/**
	 * Per thread, the parameters of the SQL texts getSelectSQL gave out, so that the same text
	 * given back to executeQuery(String, Connection) runs with them.
	 */
	private final ThreadLocal<Map<String, List<Object>>> generated = ThreadLocal.withInitial(() -> new LinkedHashMap<>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, List<Object>> eldest) {
			return size() > 32;
		}
	});

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	/**
	 * A new connection in autocommit mode; the caller closes it.
	 */
	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(setting("db.url", "jdbc:postgresql://127.0.0.1:5432/o365"), setting("db.user", "o365"),
				setting("db.password", "o365"));
	}

	public DataSet executeQuery(SelectQuery query, Connection connection) throws SQLException {
		List<Object> params = new ArrayList<>();
		return run(connection, SQLBuilder.select(query, params), params);
	}

	/**
	 * Runs a text from getSelectSQL with its parameters; any other text runs as it is.
	 */
	public DataSet executeQuery(String sql, Connection connection) throws SQLException {
		return run(connection, sql, generated.get().getOrDefault(sql, List.of()));
	}

	/**
	 * The SQL text, with ? for each value.
	 */
	public String getSelectSQL(SelectQuery query) throws SQLException {
		List<Object> params = new ArrayList<>();
		String sql = SQLBuilder.select(query, params);
		generated.get().put(sql, params);
		return sql;
	}

	public String getUpdateSQL(UpdateQuery query) throws SQLException {
		return SQLBuilder.update(query, new ArrayList<>());
	}

	private static DataSet run(Connection connection, String sql, List<Object> params) throws SQLException {
		PreparedStatement statement = SQLBuilder.prepare(connection, sql, params);
		return new DataSet(statement, statement.executeQuery());
	}

	private static synchronized String setting(String key, String defaultValue) {
		String value = System.getProperty(key);
		if (value != null) {
			return value;
		}
		if (fileSettings == null) {
			fileSettings = new Properties();
			Path file = Paths.get(System.getProperty("server.home", System.getProperty("user.dir")), "conf", "database.properties");
			if (Files.exists(file)) {
				try (Reader reader = Files.newBufferedReader(file)) {
					fileSettings.load(reader);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}
		return fileSettings.getProperty(key, defaultValue);
	}
}
