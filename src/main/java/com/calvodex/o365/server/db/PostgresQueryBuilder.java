package com.calvodex.o365.server.db;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.o365.server.common.CommonConstants;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.logging.Level;

import org.postgresql.PGConnection;

/**
 * The bulk load on PostgreSQL: CSV files with a header line, every value quoted (a quote or
 * backslash in it escaped by a backslash), null as an unquoted \N, one record a line; they are
 * sent to the server with COPY … FROM STDIN, so the database needs no access to the file.
 */
public class PostgresQueryBuilder extends DBQueryBuilder {

	static final String NULL_TOKEN = "\\N";
	static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.SSS]");

	@Override
	public String valuesToString(Object[] values) {
		StringJoiner record = new StringJoiner(getFieldTerminator());
		for (Object value : values) {
			record.add(value == null || value == DBTable.EMPTY ? NULL_TOKEN : '"' + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + '"');
		}
		return record.toString();
	}

	/**
	 * Empty: the writer ends each record with a new line.
	 */
	@Override
	public String getLineTerminator() {
		return "";
	}

	@Override
	public String getFieldTerminator() {
		return ",";
	}

	@Override
	public String getNullToken() {
		return NULL_TOKEN;
	}

	@Override
	public String getFileEncoding() {
		return StandardCharsets.UTF_8.name();
	}

	@Override
	public DateTimeFormatter getDBDateFormat() {
		return DATE_FORMAT;
	}

	@Override
	public boolean copyFileToTable(String table, List<String> columns, String filePath, String fieldTerminator, String lineTerminator, String nullToken,
			String encoding, boolean keepIdentity) {
		String sql = "COPY " + quote(table) + " (" + String.join(", ", quote(columns)) + ") FROM STDIN WITH (FORMAT csv, HEADER true, DELIMITER '" + getFieldTerminator()
				+ "', NULL '" + NULL_TOKEN + "', QUOTE '\"', ESCAPE '\\')";
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				Reader reader = new InputStreamReader(new FileInputStream(filePath), getFileEncoding())) {
			connection.unwrap(PGConnection.class).getCopyAPI().copyIn(sql, reader);
			return true;
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "COPY of " + filePath + " into " + table + " failed", e);
			return false;
		}
	}

	@Override
	public String updateToTableFromTable(String target, List<DBTable.DBTableColumn> columns, String source, String pkColumn) {
		StringJoiner set = new StringJoiner(", ");
		for (DBTable.DBTableColumn column : columns) {
			if (!column.getName().equals(pkColumn)) {
				set.add(quote(column.getName()) + " = s." + quote(column.getName()));
			}
		}
		return "UPDATE " + quote(target) + " SET " + set + " FROM " + quote(source) + " s WHERE " + quote(target) + "." + quote(pkColumn) + " = s." + quote(pkColumn);
	}

	/**
	 * Rows without a key are left out, and of rows with the same key one is inserted.
	 */
	@Override
	public String insertIntoTable(String target, List<String> columns, String source, List<String> sourceColumns, String pkColumn, String sourcePkColumn) {
		List<String> selected = new ArrayList<>();
		for (String column : sourceColumns) {
			selected.add("s." + quote(column));
		}
		return "INSERT INTO " + quote(target) + " (" + String.join(", ", quote(columns)) + ") SELECT DISTINCT ON (s." + quote(sourcePkColumn) + ") " + String.join(", ", selected)
				+ " FROM " + quote(source) + " s WHERE s." + quote(sourcePkColumn) + " IS NOT NULL AND NOT EXISTS (SELECT 1 FROM " + quote(target) + " t WHERE t."
				+ quote(pkColumn) + " = s." + quote(sourcePkColumn) + ")";
	}

	static String quote(String identifier) {
		return '"' + identifier.replace("\"", "\"\"") + '"';
	}

	static List<String> quote(List<String> identifiers) {
		List<String> quoted = new ArrayList<>();
		for (String identifier : identifiers) {
			quoted.add(quote(identifier));
		}
		return quoted;
	}
}
