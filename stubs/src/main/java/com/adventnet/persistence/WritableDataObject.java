// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SQLBuilder;
import com.adventnet.ds.query.SortColumn;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WritableDataObject implements DataObject {
	private final Map<String, List<Row>> tables = new LinkedHashMap<>();
	final List<Row> added = new ArrayList<>();
	final Set<Row> updated = new LinkedHashSet<>();
	final List<Row> deleted = new ArrayList<>();

	@Override
	public boolean isEmpty() {
		return tables.values().stream().allMatch(List::isEmpty);
	}

	@Override
	public Row getFirstRow(String table) {
		return getRow(table, (Criteria) null);
	}

	@Override
	public Row getRow(String table) {
		return getRow(table, (Criteria) null);
	}

	@Override
	public Row getRow(String table, Criteria criteria) {
		Iterator<Row> rows = getRows(table, criteria);
		return rows.hasNext() ? rows.next() : null;
	}

	@Override
	public Row getRow(String table, Row joinedRow) throws DataAccessException {
		try {
			String[][] key = PersistenceImpl.foreignKey(table, joinedRow.getTableName());
			if (key == null) {
				return null;
			}
			Criteria criteria = null;
			for (int i = 0; i < key[0].length; i++) {
				Criteria column = new Criteria(Column.getColumn(table, key[0][i]), joinedRow.get(key[1][i]), QueryConstants.EQUAL);
				criteria = criteria == null ? column : criteria.and(column);
			}
			return getRow(table, criteria);
		} catch (SQLException e) {
			throw new DataAccessException(e);
		}
	}

	@Override
	public Iterator<Row> getRows(String table) {
		return getRows(table, null);
	}

	/**
	 * Iterates over a copy, so rows may be deleted meanwhile.
	 */
	@Override
	public Iterator<Row> getRows(String table, Criteria criteria) {
		List<Row> rows = new ArrayList<>();
		for (Row row : tables.getOrDefault(table, List.of())) {
			if (SQLBuilder.matches(criteria, row)) {
				rows.add(row);
			}
		}
		return rows.iterator();
	}

	@Override
	public void addRow(Row row) {
		rows(row.getTableName()).add(row);
		added.add(row);
	}

	@Override
	public void updateRow(Row row) {
		List<Row> rows = rows(row.getTableName());
		if (!rows.contains(row)) {
			rows.add(row);
		}
		if (!added.contains(row)) {
			updated.add(row);
		}
	}

	@Override
	public void deleteRow(Row row) {
		rows(row.getTableName()).remove(row);
		updated.remove(row);
		if (!added.remove(row)) {
			deleted.add(row);
		}
	}

	@Override
	public void deleteRows(String table, Criteria criteria) {
		getRows(table, criteria).forEachRemaining(this::deleteRow);
	}

	@Override
	public void sortRows(String table, SortColumn[] sortColumns) {
		SQLBuilder.sort(rows(table), sortColumns);
	}

	/**
	 * Adds a row read from the table.
	 */
	void load(Row row) {
		rows(row.getTableName()).add(row);
	}

	private List<Row> rows(String table) {
		return tables.computeIfAbsent(table, t -> new ArrayList<>());
	}
}
