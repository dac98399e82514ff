package com.calvodex.o365.server;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The tests' own database (db.url, set by the build): emptied, then set up as the start does.
 */
public class TestDatabase {

	public static void reset() throws Exception {
		sql("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
		O365Server.initDatabase();
	}

	public static void sql(String... statements) throws Exception {
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
			for (String sql : statements) {
				statement.execute(sql);
			}
		}
	}

	/**
	 * The rows of a query, each as a list of its values.
	 */
	public static List<List<Object>> rows(String query) throws Exception {
		List<List<Object>> rows = new ArrayList<>();
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(query)) {
			while (rs.next()) {
				List<Object> row = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.add(rs.getObject(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}
}
