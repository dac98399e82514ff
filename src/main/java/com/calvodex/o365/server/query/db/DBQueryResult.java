package com.calvodex.o365.server.query.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.query.QueryResult;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The rows of a database query (a page of them when it has a range), by the aliases of its
 * columns; they are read at once, so that no connection stays open.
 */
public class DBQueryResult extends QueryResult {

	private final Iterator<Map<String, Object>> rows;
	private Map<String, Object> row;

	public DBQueryResult(Object query, List<DBColumn> columns) throws SQLException {
		List<Map<String, Object>> list = new ArrayList<>();
		try (Connection connection = RelationalAPI.getInstance().getConnection(); DataSet dataSet = RelationalAPI.getInstance().executeQuery((SelectQuery) query, connection)) {
			while (dataSet.next()) {
				Map<String, Object> values = new HashMap<>();
				for (DBColumn column : columns) {
					values.put(column.getColumnAlias(), dataSet.getValue(column.getColumnAlias()));
				}
				list.add(values);
			}
		}
		rows = list.iterator();
	}

	@Override
	public boolean next() {
		row = rows.hasNext() ? rows.next() : null;
		return row != null;
	}

	@Override
	public Object getValue(String alias) {
		return row.get(alias);
	}
}
