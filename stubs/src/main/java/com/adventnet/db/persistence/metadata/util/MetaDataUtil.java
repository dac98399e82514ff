// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads table definitions from the PostgreSQL catalog on first use and keeps them.
 */
public class MetaDataUtil {
	private static final Map<String, TableDefinition> CACHE = new ConcurrentHashMap<>();
	private static final Pattern NEXTVAL = Pattern.compile("nextval\\('(.+)'::regclass\\)");
	private static final String COLUMNS = "SELECT a.attname, format_type(a.atttypid, NULL), pg_get_expr(d.adbin, d.adrelid) FROM pg_attribute a"
			+ " LEFT JOIN pg_attrdef d ON d.adrelid = a.attrelid AND d.adnum = a.attnum"
			+ " WHERE a.attrelid = to_regclass(?) AND a.attnum > 0 AND NOT a.attisdropped ORDER BY a.attnum";
	private static final String PRIMARY_KEY = "SELECT a.attname FROM pg_index i JOIN pg_attribute a ON a.attrelid = i.indrelid AND a.attnum = ANY(i.indkey)"
			+ " WHERE i.indrelid = to_regclass(?) AND i.indisprimary ORDER BY array_position(i.indkey::int2[], a.attnum)";
	private static final String FOREIGN_KEYS = "SELECT c.oid, f.relname, a.attname, fa.attname FROM pg_constraint c JOIN pg_class f ON f.oid = c.confrelid"
			+ " CROSS JOIN LATERAL unnest(c.conkey, c.confkey) WITH ORDINALITY AS k(col, fcol, n)"
			+ " JOIN pg_attribute a ON a.attrelid = c.conrelid AND a.attnum = k.col JOIN pg_attribute fa ON fa.attrelid = c.confrelid AND fa.attnum = k.fcol"
			+ " WHERE c.conrelid = to_regclass(?) AND c.contype = 'f' ORDER BY c.oid, k.n";

	/**
	 * Null when there is no such table.
	 */
	public static TableDefinition getTableDefinitionByName(String tableName) throws SQLException {
		TableDefinition table = CACHE.get(tableName);
		if (table == null) {
			table = load(tableName);
			if (table != null) {
				CACHE.put(tableName, table);
			}
		}
		return table;
	}

	/**
	 * Forgets the definitions read so far, for after tables are created or changed.
	 */
	public static void clearCache() {
		CACHE.clear();
	}

	private static TableDefinition load(String tableName) throws SQLException {
		String relation = '"' + tableName.replace("\"", "\"\"") + '"';
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			List<ColumnDefinition> columns = new ArrayList<>();
			for (String[] row : rows(connection, COLUMNS, relation, 3)) {
				Matcher nextval = NEXTVAL.matcher(row[2] == null ? "" : row[2]);
				columns.add(new ColumnDefinition(row[0], row[1], nextval.matches() ? new UniqueValueGeneration(nextval.group(1)) : null));
			}
			if (columns.isEmpty()) {
				return null;
			}
			List<String> primaryKey = new ArrayList<>();
			for (String[] row : rows(connection, PRIMARY_KEY, relation, 1)) {
				primaryKey.add(row[0]);
			}
			List<TableDefinition.ForeignKey> foreignKeys = new ArrayList<>();
			List<String[]> keyColumns = rows(connection, FOREIGN_KEYS, relation, 4);
			for (int i = 0; i < keyColumns.size();) {
				String[] first = keyColumns.get(i);
				List<String> own = new ArrayList<>();
				List<String> referenced = new ArrayList<>();
				for (; i < keyColumns.size() && keyColumns.get(i)[0].equals(first[0]); i++) {
					own.add(keyColumns.get(i)[2]);
					referenced.add(keyColumns.get(i)[3]);
				}
				foreignKeys.add(new TableDefinition.ForeignKey(first[1], own.toArray(new String[0]), referenced.toArray(new String[0])));
			}
			return new TableDefinition(columns, primaryKey, foreignKeys);
		}
	}

	private static List<String[]> rows(Connection connection, String sql, String relation, int width) throws SQLException {
		List<String[]> rows = new ArrayList<>();
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, relation);
			try (ResultSet result = statement.executeQuery()) {
				while (result.next()) {
					String[] row = new String[width];
					for (int i = 0; i < width; i++) {
						row[i] = result.getString(i + 1);
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}
}
