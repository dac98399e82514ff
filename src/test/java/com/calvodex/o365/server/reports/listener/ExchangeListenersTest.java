/*
 * Tests rules of the Exchange collector, data handler and object listener. These are the time
 * filter built from a report's generation history, the parsing of Exchange time and size strings,
 * the error messages that skip a mailbox, and how a forked partition records an error when its
 * request throws. Only the first test uses the database, and it inserts and deletes its own rows
 * for accounts 98 and 99.
 */
package com.calvodex.o365.server.reports.listener;

import static com.calvodex.o365.server.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.O365Server;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.ExchangeRestAPIDataHandler;
import com.calvodex.o365.server.restapi.ResponseType;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.sql.Timestamp;
import java.time.Instant;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The rules the Exchange reports rest on: the time filter of a run of the changes, Exchange's
 * times and sizes, and the errors that skip a mailbox.
 */
class ExchangeListenersTest {

	/**
	 * From an hour before the newest successful run, in UTC; none for a full run or without one.
	 */
	@Test
	void changesAreReadFromAnHourBeforeTheLastSuccessfulRun() throws Exception {
		O365Server.initDatabase();
		// 10:30 UTC, while the expected filter reads 09:30, one hour earlier.
		long at = Instant.parse("2024-06-01T10:30:00Z").toEpochMilli();
		// For account 99 the success at 10:30 is the newest successful run. The failure 7,200,000
		// ms (two hours) later does not count. Account 98 has only a failure.
		sql("DELETE FROM \"O365ReportGenerationDetails\" WHERE \"O365_ACCOUNT_ID\" IN (98, 99)",
				"INSERT INTO \"O365ReportGenerationDetails\" (\"REPORT_ID\", \"O365_ACCOUNT_ID\", \"STATUS\", \"GENERATION_TIME\") VALUES (901, 99, 'SUCCESS', " + at + "),"
						+ " (901, 99, 'FAILURE', " + (at + 7200000) + "), (901, 98, 'FAILURE', " + at + ")");
		// With the fourth argument true the operator is written -gt, and with it false it is
		// written gt. The column name passed in leads the filter.
		assertEquals("WhenChangedUTC -gt '06/01/2024 09:30:00'", ExchangeRestAPICollector.getTimeFilter(901L, 99L, false, true, "WhenChangedUTC"));
		assertEquals("DesiredMailboxWorkloadsModified gt '06/01/2024 09:30:00'", ExchangeRestAPICollector.getTimeFilter(901L, 99L, false, false, "DesiredMailboxWorkloadsModified"));
		// A full run (third argument true) gets no filter.
		assertNull(ExchangeRestAPICollector.getTimeFilter(901L, 99L, true, true, "WhenChangedUTC"));
		// Account 98 has no successful run, so there is no filter.
		assertNull(ExchangeRestAPICollector.getTimeFilter(901L, 98L, false, true, "WhenChangedUTC"));
		sql("DELETE FROM \"O365ReportGenerationDetails\" WHERE \"O365_ACCOUNT_ID\" IN (98, 99)");
	}

	/**
	 * Times with seven fraction digits and Z, or milliseconds (none before 1970); a size's bytes.
	 */
	@Test
	void exchangeTimesAndSizes() {
		ExchangeRestAPIDataHandler handler = new ExchangeRestAPIDataHandler(1L, false);
		JSONObject row = new JSONObject().put("exact", "2024-03-02T11:20:00.1234567Z").put("millis", "1700000000000").put("before", "-5").put("short", "2024-03-02T11:20:00Z")
				.put("quota", "3 GB (3,221,225,472 bytes)");
		// Seven fraction digits are kept to full precision.
		assertEquals(Timestamp.from(Instant.parse("2024-03-02T11:20:00.1234567Z")), handler.getDBCustomizedValues("exact", ColumnDataType.DATETIME, row, null));
		assertEquals(new Timestamp(1700000000000L), handler.getDBCustomizedValues("millis", ColumnDataType.DATETIME, row, null));
		// A negative millisecond value gives the epoch, Timestamp(0).
		assertEquals(new Timestamp(0), handler.getDBCustomizedValues("before", ColumnDataType.DATETIME, row, null));
		// A time without fraction digits is not parsed and yields null.
		assertNull(handler.getDBCustomizedValues("short", ColumnDataType.DATETIME, row, null));
		// The byte count in parentheses is read with its commas dropped: 3,221,225,472 becomes
		// 3221225472.
		assertEquals(3221225472L, handler.getDBCustomizedValues("quota", ColumnDataType.SIZE, row, null));
	}

	@Test
	void aMailboxThatCannotBeFoundIsSkipped() {
		// A not-found error is recognised in either NATIVE_ERROR_MESSAGE or UNMODIFIED_ERROR_MSG.
		assertTrue(ExchangeObjectListener.isIgnoredErrorMessage(new JSONObject().put("NATIVE_ERROR_MESSAGE", "ManagementObjectNotFoundException: object 'x' couldn't be found.")));
		assertTrue(ExchangeObjectListener.isIgnoredErrorMessage(new JSONObject().put("UNMODIFIED_ERROR_MSG", "Couldn't find 'x' as a recipient.")));
		// A Couldn't find message about something other than a recipient is not ignored.
		assertFalse(ExchangeObjectListener.isIgnoredErrorMessage(new JSONObject().put("UNMODIFIED_ERROR_MSG", "Couldn't find the server.")));
		assertFalse(ExchangeObjectListener.isIgnoredErrorMessage(new JSONObject().put("NATIVE_ERROR_MESSAGE", "The request was throttled. Suggested backoff time 1000 ms.")));
	}

	@Test
	void aPartitionFailingWithoutAMessageIsAFailure() throws Exception {
		// ForkedDataCollector is an inner class, so it needs an enclosing collector instance.
		ExchangeRestAPICollector.ForkedDataCollector partition = new ExchangeRestAPICollector().new ForkedDataCollector();
		// The thrown exception has no message, which is the case under test.
		partition.setRequest(new RestAPIRequest("http://127.0.0.1/", "x") {
			public ResponseType getResponseType() {
				throw new IllegalStateException();
			}
		});
		// call returns normally, and the failure still shows as a non-null error.
		partition.call();
		assertNotNull(partition.getError());
	}
}
