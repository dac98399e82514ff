package com.calvodex.o365.server.dataprocessor;

import com.calvodex.o365.server.cache.CacheReader;
import com.calvodex.o365.server.cache.CacheUtil;
import com.calvodex.o365.server.cache.IndexedDiskCache;
import com.calvodex.o365.server.cache.objects.IndexedDiskCacheObject;
import com.calvodex.o365.server.dataprocessor.datasource.DataSource;
import com.calvodex.o365.server.datasource.DataSourceReader;
import com.calvodex.o365.server.rules.Operator;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a data source into a new cache space of its own: a value per row, or with group-by
 * columns a value per group (their values, found by the space's index), with the source's
 * operations (each {OPERATOR, COLUMN, ALIAS}) applied: DATE_INTERVAL_DAY puts the day (UTC,
 * yyyy-MM-dd) of a row's COLUMN (ms) in ALIAS, before grouping; then COUNT, MAX and AVG give ALIAS
 * the count of the value's rows, and the largest and the mean of their COLUMN.
 */
public class Processor {

	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);
	private final DataSource dataSource;
	private final JSONArray groupBy;
	private final CacheUtil.CacheType cacheType;

	public Processor(DataSource dataSource, JSONArray groupBy, CacheUtil.CacheType cacheType) {
		this.dataSource = dataSource;
		this.groupBy = groupBy;
		this.cacheType = cacheType;
	}

	/**
	 * A reader of the space, whose clearAndClose clears it; a failure clears it at once.
	 */
	public CacheReader processAndReturnData() throws Exception {
		IndexedDiskCache space = (IndexedDiskCache) CacheUtil.getCacheProvider(cacheType);
		DataSourceReader reader = dataSource.readObjects();
		try {
			while (reader.hasNext()) {
				add(space, new HashMap<>(reader.nextAsMap()));
			}
		} catch (Exception e) {
			space.clearCacheSpace();
			throw e;
		} finally {
			reader.close();
		}
		return space.getCacheSpaceReader();
	}

	private void add(IndexedDiskCache space, Map<String, Object> row) throws Exception {
		for (Object operation : dataSource.getOperations()) {
			JSONObject op = (JSONObject) operation;
			if (Operator.valueOf(op.getString("OPERATOR")) == Operator.DATE_INTERVAL_DAY) {
				row.put(op.getString("ALIAS"), DAY.format(Instant.ofEpochMilli(((Number) row.get(op.getString("COLUMN"))).longValue())));
			}
		}
		String group = null;
		IndexedDiskCacheObject value = null;
		if (!groupBy.isEmpty()) {
			JSONArray values = new JSONArray();
			groupBy.forEach(column -> values.put(row.get(column.toString())));
			group = values.toString();
			value = (IndexedDiskCacheObject) space.get(group);
		}
		if (value == null) {
			value = new IndexedDiskCacheObject();
			for (String column : groupBy.isEmpty() ? row.keySet() : groupBy.toList().stream().map(Object::toString).toList()) {
				value.put(column, row.get(column));
			}
		}
		value.rows++;
		for (Object operation : dataSource.getOperations()) {
			JSONObject op = (JSONObject) operation;
			String alias = op.getString("ALIAS");
			Number column = (Number) row.get(op.optString("COLUMN"));
			switch (Operator.valueOf(op.getString("OPERATOR"))) {
				case COUNT -> value.put(alias, (long) value.rows);
				case MAX -> value.put(alias, value.rows == 1 || column.doubleValue() > ((Number) value.get(alias)).doubleValue() ? column : value.get(alias));
				case AVG -> value.put(alias, value.rows == 1 ? column.doubleValue() : (Double) value.get(alias) + (column.doubleValue() - (Double) value.get(alias)) / value.rows);
				default -> {
				}
			}
		}
		if (value.rows == 1) {
			String key = space.put(value);
			if (group != null) {
				space.index(group, key);
			}
		} else {
			space.replace(space.keyOf(group), value);
		}
	}
}
