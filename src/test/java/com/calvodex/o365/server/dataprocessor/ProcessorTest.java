/*
 * Runs Processor over an in-memory DataSource and reads the grouped rows it writes into an indexed
 * disk cache space. Rows are grouped by USER and by the UTC day of TIME, and each group gets a
 * count, the largest TIME and the mean TIME.
 */
package com.calvodex.o365.server.dataprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.o365.server.O365Server;
import com.calvodex.o365.server.cache.CacheReader;
import com.calvodex.o365.server.cache.CacheUtil;
import com.calvodex.o365.server.cache.objects.IndexedDiskCacheObject;
import com.calvodex.o365.server.dataprocessor.datasource.DataSource;
import com.calvodex.o365.server.datasource.DataSourceReader;

import java.time.Instant;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class ProcessorTest {

	/**
	 * Rows grouped by user and UTC day: the last millisecond of a day and the first of the next
	 * fall in two groups, each with its count, largest and mean time.
	 */
	@Test
	void rowsAreGroupedByUserAndUtcDayWithTheirOperations() throws Exception {
		O365Server.initDatabase();
		// Midnight UTC in epoch milliseconds; the rows sit one millisecond before it, on it and
		// ten milliseconds after it.
		long midnight = Instant.parse("2024-03-02T00:00:00Z").toEpochMilli();
		Iterator<Map<String, Object>> rows = List.<Map<String, Object>>of(Map.of("USER", "ann", "TIME", midnight - 1), Map.of("USER", "ann", "TIME", midnight),
				Map.of("USER", "ann", "TIME", midnight + 10), Map.of("USER", "ben", "TIME", midnight)).iterator();
		// DATE_INTERVAL_DAY turns TIME into a day named DAY, which the grouping then uses next to
		// USER.
		JSONArray operations = new JSONArray("[{OPERATOR: DATE_INTERVAL_DAY, COLUMN: TIME, ALIAS: DAY}, {OPERATOR: COUNT, ALIAS: N}, {OPERATOR: MAX, COLUMN: TIME, ALIAS: LAST},"
				+ " {OPERATOR: AVG, COLUMN: TIME, ALIAS: MEAN}]");
		DataSource source = new DataSource("rows", 1, operations) {
			@Override
			public DataSourceReader readObjects() {
				return new DataSourceReader() {
					public boolean hasNext() {
						return rows.hasNext();
					}

					public JSONObject next() {
						// next() returns null, so the result can only come from rows read through
						// nextAsMap.
						return null;
					}

					public Map<String, Object> nextAsMap() {
						return rows.next();
					}

					public void close() {
					}
				};
			}
		};
		CacheReader reader = new Processor(source, new JSONArray("[USER, DAY]"), CacheUtil.CacheType.INDEXED_DISK_CACHESPACE).processAndReturnData();
		Set<Map<String, Object>> groups = new HashSet<>();
		// Gathered into a set because the order of the groups is not fixed; clearAndClose then
		// drops the space.
		while (reader.hasNext()) {
			groups.add(((IndexedDiskCacheObject) reader.next()).getAsJSON().toMap());
		}
		reader.clearAndClose();
		// For example, ann's second group holds midnight and midnight + 10, giving N 2, LAST
		// midnight + 10 and MEAN midnight + 5.0, while the millisecond before midnight forms a
		// group of its own on the previous day.
		assertEquals(Set.of(Map.of("USER", "ann", "DAY", "2024-03-01", "N", 1L, "LAST", midnight - 1, "MEAN", midnight - 1.0),
				Map.of("USER", "ann", "DAY", "2024-03-02", "N", 2L, "LAST", midnight + 10, "MEAN", midnight + 5.0),
				Map.of("USER", "ben", "DAY", "2024-03-02", "N", 1L, "LAST", midnight, "MEAN", midnight + 0.0)), groups);
	}
}
