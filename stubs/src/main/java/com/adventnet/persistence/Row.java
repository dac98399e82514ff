// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * One row of a table. It remembers the values last read from or written to the table (to find the
 * row by its primary key) and which columns were set since.
 */
public class Row {
	private final String tableName;
	final Map<String, Object> values = new LinkedHashMap<>();
	final Set<String> changed = new LinkedHashSet<>();
	Map<String, Object> stored;

	public Row(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public Object get(String column) {
		return values.get(column);
	}

	public void set(String column, Object value) {
		values.put(column, value);
		changed.add(column);
	}

	public List<String> getColumns() {
		return new ArrayList<>(values.keySet());
	}

	public JSONObject getAsJSON() {
		JSONObject json = new JSONObject();
		values.forEach((column, value) -> json.put(column, value == null ? JSONObject.NULL : value));
		return json;
	}

	void load(Map<String, Object> tableValues) {
		values.putAll(tableValues);
		stored = new HashMap<>(values);
		changed.clear();
	}

	@Override
	public String toString() {
		return tableName + values;
	}
}
