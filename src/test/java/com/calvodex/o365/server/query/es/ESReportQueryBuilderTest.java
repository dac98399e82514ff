/*
 * Checks that report queries built for the search index return the same documents a database query
 * with the same criteria would. Four documents are indexed in one bulk request with refresh=true,
 * so they can be searched at once. Each criteria then runs through ids(), which sorts by ID and
 * applies the range. Finally an update script runs through the query result, and only the matching
 * document is checked to have changed.
 */
package com.calvodex.o365.server.query.es;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.o365.server.StandIns;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Report queries of the search index (QueryUtil.getReportQuery(false)) find the documents the
 * database query of the same criteria would find.
 */
class ESReportQueryBuilderTest {

	static final String TABLE = "O365QueryTest";

	static Column column(String name) {
		return Column.getColumn(TABLE, name);
	}

	/**
	 * The ids of the documents the query finds, in id order, from the row at start.
	 */
	static List<Object> ids(Criteria criteria, int start, int count) throws Exception {
		ReportQuery query = QueryUtil.getReportQuery(false);
		query.setBaseTable(TABLE);
		query.addSelectColumn(DBColumn.getColumn(TABLE, "ID"));
		// Sorting by ID makes the order and the contents of each page deterministic, which the
		// paging checks rely on.
		query.addSortColumn(DBColumn.getColumn(TABLE, "ID"));
		query.setCriteria(criteria);
		query.setRange(start, count);
		QueryResult result = query.execute();
		List<Object> ids = new ArrayList<>();
		while (result.next()) {
			ids.add(result.getValue("ID"));
		}
		return ids;
	}

	/**
	 * Each comparator the code passes, alone and joined (a document without the field matches no
	 * comparison with a value), with paging; then an update script changes the matching
	 * documents only.
	 */
	@Test
	void eachComparatorFindsWhatTheDatabaseWould() throws Exception {
		StandIns.search();
		// Any index matching the prefix is deleted first, so documents left from an earlier run
		// cannot match.
		ESHandler.request("DELETE", "/o365querytest*", null);
		StringBuilder bulk = new StringBuilder();
		for (JSONObject document : List.of(new JSONObject("{ID: 'd1', NAME: 'alice@x', SIZE: 5, NOTE: 'm'}"), new JSONObject("{ID: 'd2', NAME: 'bob@x', SIZE: 10, NOTE: 'n'}"),
				new JSONObject("{ID: 'd3', NAME: 'carol@y', SIZE: 15}"), new JSONObject("{ID: 'd4', NAME: 'dave@y', SIZE: 20, NOTE: 'n'}"))) {
			// Each document becomes an action line naming its index and id, followed by its source
			// line, in the newline-delimited form _bulk expects.
			bulk.append("{\"index\": {\"_index\": \"o365querytest\", \"_id\": \"" + document.get("ID") + "\"}}\n").append(document).append('\n');
		}
		ESHandler.request("POST", "/_bulk?refresh=true", bulk);

		Map<Criteria, List<String>> expected = new LinkedHashMap<>();
		// d3 alone lacks NOTE, so it is the only match for equality with null, and comparator 1
		// with null gives the other three.
		expected.put(new Criteria(column("NOTE"), null, 0), List.of("d3"));
		expected.put(new Criteria(column("NOTE"), null, 1), List.of("d1", "d2", "d4"));
		expected.put(new Criteria(column("NAME"), "bob@x", 0), List.of("d2"));
		// Comparator 1 with n drops d3 along with d2 and d4, because a document without the field
		// matches no comparison with a value.
		expected.put(new Criteria(column("NOTE"), "n", 1), List.of("d1"));
		// Given an array, comparator 8 keeps documents whose value is one of its entries (SIZE 5
		// or 15). Given a single value, as for d2 below, it acts as equality.
		expected.put(new Criteria(column("SIZE"), new Long[]{5L, 15L}, 8), List.of("d1", "d3"));
		expected.put(new Criteria(column("ID"), "d2", 8), List.of("d2"));
		// A * in the value acts as a wildcard, so *@y matches d3 and d4.
		expected.put(new Criteria(column("NAME"), "*@y", 2), List.of("d3", "d4"));
		expected.put(new Criteria(column("NAME"), "ob", 12), List.of("d2"));
		// Comparator 4 with 15 keeps sizes 15 and 20. Below, comparator 14 with the pair 10 and 15
		// keeps sizes 10 and 15, both ends included.
		expected.put(new Criteria(column("SIZE"), 15, 4), List.of("d3", "d4"));
		expected.put(new Criteria(column("SIZE"), new Integer[]{10, 15}, 14), List.of("d2", "d3"));
		// SIZE with 4 against 10, combined with NAME *@x, leaves d2, and the or on ID d4 adds d4.
		expected.put(new Criteria(column("SIZE"), 10, 4).and(new Criteria(column("NAME"), "*@x", 2)).or(new Criteria(column("ID"), "d4", 0)), List.of("d2", "d4"));
		for (Map.Entry<Criteria, List<String>> criteria : expected.entrySet()) {
			assertEquals(criteria.getValue(), ids(criteria.getKey(), 0, 10), criteria.getKey().toString());
		}
		// The pages start at 0, 2 and 4 and hold two rows each; the last starts past all four
		// documents and is empty.
		assertEquals(List.of(List.of("d1", "d2"), List.of("d3", "d4"), List.of()), List.of(ids(null, 0, 2), ids(null, 2, 2), ids(null, 4, 2)));

		ReportQuery update = QueryUtil.getReportQuery(false);
		update.setBaseTable(TABLE);
		// Of d1 and d3, only d3 (SIZE 15) passes comparator 5 against 10, so only d3's NOTE should
		// change.
		update.setCriteria(new Criteria(column("ID"), new String[]{"d1", "d3"}, 8).and(new Criteria(column("SIZE"), 10, 5)));
		update.getQueryResult().updateData(update, "ctx._source.NOTE='cancelled'");
		// d1 keeps its NOTE m, so the search finds only d3 as cancelled.
		assertEquals(List.of("d3"), ids(new Criteria(column("NOTE"), "cancelled", 0), 0, 10));
	}
}
