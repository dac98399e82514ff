/*
 * Checks that QueryProfileSourceReader pages through a ReportQuery by its range and stops at the
 * first empty page. It also checks that every QueryResult the reader opens gets closed. Anonymous
 * ReportQuery subclasses count execute() calls and, in the second test, return scripted results,
 * so paging and closing are observed from the outside.
 */
package com.calvodex.o365.server.profiles.queryprofile.datasource;

import static com.calvodex.o365.server.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.o365.server.O365Server;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.query.db.DBReportQueryBuilder;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class QueryProfileSourceReaderTest {

	/**
	 * Pages of 1,000 rows until one is empty: 2,001 rows each once in 4 queries; no rows in one.
	 */
	@Test
	void rowsAreReadInPagesOf1000UntilAnEmptyOne() throws Exception {
		O365Server.initDatabase();
		// Both accounts are cleared, then 2,001 rows are inserted for account 77 only, so account
		// 78 stays empty.
		sql("DELETE FROM \"O365AuditLogs\" WHERE \"O365_ACCOUNT_ID\" IN (77, 78)",
				"INSERT INTO \"O365AuditLogs\" (\"O365_ACCOUNT_ID\", \"PROFILE_ID\", \"RECORD_ID\") SELECT 77, 1, 'r' || i FROM generate_series(1, 2001) i");
		for (long accountId : new long[] {77, 78}) {
			int[] queries = {0};
			ReportQuery query = new ReportQuery(new DBReportQueryBuilder()) {
				@Override
				public QueryResult execute() {
					queries[0]++;
					return super.execute();
				}
			};
			query.setBaseTable("O365AuditLogs");
			query.setCriteria(new Criteria(Column.getColumn("O365AuditLogs", "O365_ACCOUNT_ID"), accountId, 0));
			// With a page size of 1000, account 77 reads pages of 1000, 1000 and 1 and then an
			// empty one, which is 4 executions. Account 78's first page is already empty, which is
			// 1 execution.
			query.setRange(0, 1000);
			QueryProfileSourceReader reader = new QueryProfileSourceReader(query);
			Set<Object> records = new HashSet<>();
			while (reader.hasNext()) {
				records.add(reader.nextAsMap().get("RECORD_ID"));
			}
			reader.close();
			// The set counts distinct RECORD_ID values, so 2001 means every inserted record was
			// seen.
			assertEquals(accountId == 77 ? 2001 : 0, records.size());
			assertEquals(accountId == 77 ? 4 : 1, queries[0]);
		}
	}

	/**
	 * Each page (two of a row, then an empty one) is closed: each but the last before the next, the
	 * last by close().
	 */
	@Test
	void eachPageIsClosed() throws Exception {
		int[] pages = {0}, closed = {0};
		ReportQuery query = new ReportQuery(new DBReportQueryBuilder()) {
			@Override
			public QueryResult execute() {
				// Pages 1 and 2 hold one row each and page 3 holds none; each anonymous result
				// counts down its own row counter.
				int[] rows = {++pages[0] < 3 ? 1 : 0};
				return new QueryResult() {
					@Override
					public boolean next() {
						return rows[0]-- > 0;
					}

					@Override
					public void closeConnection() {
						closed[0]++;
					}
				};
			}
		};
		QueryProfileSourceReader reader = new QueryProfileSourceReader(query);
		// The loop reads no rows, so hasNext alone must advance and close the pages.
		while (reader.hasNext()) {
		}
		reader.close();
		assertEquals(3, closed[0]);
	}
}
