package com.calvodex.o365.server.reports.listener;

import static com.calvodex.o365.server.TestDatabase.rows;
import static com.calvodex.o365.server.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.o365.server.StandIns;
import com.calvodex.o365.server.admin.ProductHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The reports that write to the search index while it is enabled: the audit-log reports and
 * the calendar events, of the example tenant.
 */
class IndexReportsTest {

	static final String ALICE = "950e9299-532a-4d01-82fc-f412951374b6";

	static long count(String index, String query) throws Exception {
		return ESHandler.request("POST", "/" + index + "/_count", new JSONObject(query)).getLong("count");
	}

	/**
	 * The _source of the index's documents that match.
	 */
	static List<JSONObject> documents(String index, String query) throws Exception {
		List<JSONObject> documents = new ArrayList<>();
		for (Object hit : ESHandler.request("POST", "/" + index + "/_search", new JSONObject(query).put("size", 100)).getJSONObject("hits").getJSONArray("hits")) {
			documents.add(((JSONObject) hit).getJSONObject("_source"));
		}
		return documents;
	}

	/**
	 * The audit records go to o365auditlogs (a document per record and profile) and none to
	 * O365AuditLogs; the Exchange audit report's rows are searchable in its index once the run
	 * has ended, with the minute and day of their time; the email activity counts the mails sent
	 * as it does from the database, reading the index.
	 */
	@Test
	void theAuditReportsWriteToAndReadFromTheIndex() throws Exception {
		long accountId = StandIns.account();
		LogsReportListenerTest.recipients(accountId);
		StandIns.search();
		ESHandler.request("DELETE", "/o365auditlogs*,o365exchangeauditreport*", null);
		ProductHandler.isESEnabled = true;
		try {
			LogsReportListenerTest.run(accountId, 1601);
			LogsReportListenerTest.run(accountId, 1602);
			assertEquals(List.of(List.of(accountId, 1601L, "SUCCESS"), List.of(accountId, 1602L, "SUCCESS")), LogsReportListenerTest.statuses());
		} finally {
			ProductHandler.isESEnabled = false;
		}
		JSONArray records = new JSONObject(Files.readString(Paths.get("stubs", "m365", "tenant.json"))).getJSONArray("tenants").getJSONObject(0).getJSONArray("auditRecords");
		long exchange = 0, sent = 0;
		for (Object record : records) {
			exchange += "Audit.Exchange".equals(((JSONObject) record).get("contentType")) ? 1 : 0;
			sent += "Send".equals(((JSONObject) record).get("Operation")) ? 1 : 0;
		}
		String all = "{\"query\": {\"match_all\": {}}}";
		assertEquals(List.of(exchange, sent, exchange), List.of(count("o365auditlogs", "{\"query\": {\"term\": {\"PROFILE_ID\": 1}}}"),
				count("o365auditlogs", "{\"query\": {\"term\": {\"PROFILE_ID\": 2}}}"), count("o365exchangeauditreport", all)));
		assertEquals(List.of(List.of(0L, 0L, sent)), rows("SELECT (SELECT count(*) FROM \"O365AuditLogs\"), (SELECT count(*) FROM \"O365ExchangeAuditReport\"),"
				+ " (SELECT sum(\"SENT_COUNT\")::bigint FROM \"O365UserEmailActivity\" WHERE \"O365_ACCOUNT_ID\" = " + accountId + ")"));
		for (JSONObject document : documents("o365exchangeauditreport", all)) {
			ZonedDateTime time = Instant.ofEpochMilli(document.getLong("CREATION_TIME")).atZone(ZoneId.systemDefault());
			assertEquals(List.of(time.getHour() * 60 + time.getMinute(), time.getDayOfWeek().getValue()), List.of(document.get("BH_MINUTE_OF_DAY"), document.get("BH_DAY_OF_WEEK")));
		}
	}

	/**
	 * Calendar events on the index: the tenant's events of Alice's mailbox (a mailbox of no user is
	 * skipped); once her delta link is unknown to the tenant (as after the stand-in's restart), an
	 * event the tenant no longer holds is cancelled, the others not.
	 */
	@Test
	void anEventTheTenantNoLongerHoldsIsCancelledInTheIndex() throws Exception {
		StandIns.account();
		StandIns.search();
		ESHandler.request("DELETE", "/o365calendarevents*", null);
		String graph = StandIns.graph() + "v1.0/users/", generations = "SELECT \"STATUS\" FROM \"O365ReportGenerationDetails\" WHERE \"O365_ACCOUNT_ID\" = 17 ORDER BY 1";
		sql("INSERT INTO \"O365AccountConfiguration\" (\"O365_ACCOUNT_ID\", \"O365_ACCOUNT\", \"ACCOUNT_NAME\", \"PASSWORD\") VALUES (17, '" + StandIns.DOMAIN + "', '" + StandIns.ADMIN
				+ "', 'Admin-pass-1') ON CONFLICT DO NOTHING",
				"INSERT INTO \"O365RestAPIDetails\" (\"O365_ACCOUNT_ID\", \"APPLICATION_ID\", \"APPLICATION_SECRET\") VALUES (17, '" + StandIns.APP_ID + "', '" + StandIns.APP_SECRET
						+ "') ON CONFLICT DO NOTHING",
				"DELETE FROM \"O365Mailboxes\" WHERE \"O365_ACCOUNT_ID\" = 17", "DELETE FROM \"O365ObjectDeltaQueryDetails\" WHERE \"O365_ACCOUNT_ID\" = 17",
				"DELETE FROM \"O365ReportGenerationDetails\" WHERE \"O365_ACCOUNT_ID\" = 17",
				"INSERT INTO \"O365Mailboxes\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"OBJECT_ID\", \"EXT_OBJECT_ID\", \"MAILBOX_UPN\", \"MAILBOX_EMAIL\", \"RECIPIENT_TYPE_DETAILS\", \"MANAGED\")"
						+ " VALUES ('i1', 17, 'alice-mailbox', '" + ALICE + "', '" + StandIns.ALICE + "', '" + StandIns.ALICE + "', 'UserMailbox', TRUE),"
						+ " ('i2', 17, 'gone-mailbox', 'gone-user', 'gone@x', 'gone@x', 'UserMailbox', TRUE)");
		ProductHandler.isESEnabled = true;
		try {
			LogsReportListenerTest.run(17, 903);
			for (int i = 0; i < 300 && rows(generations).contains(List.of("IN_PROGRESS")); i++) {
				Thread.sleep(100);
			}
			ESHandler.request("PUT", "/o365calendarevents/_doc/dropped?refresh=true", new JSONObject().put("EVENT_ID", "AAMkAGE1-alice-dropped").put("EXT_OBJECT_ID", ALICE)
					.put("O365_ACCOUNT_ID", 17).put("IS_CANCELLED", false));
			sql("INSERT INTO \"O365ObjectDeltaQueryDetails\" (\"O365_ACCOUNT_ID\", \"OBJECT_TYPE\", \"DELTALINK_URL\", \"OBJECT_ID\") VALUES (17, 'CALENDAR_EVENT', '" + graph + ALICE
					+ "/calendarView/delta?$deltatoken=unknown', '" + ALICE + "')");
			LogsReportListenerTest.run(17, 903);
			for (int i = 0; i < 300 && rows(generations).contains(List.of("IN_PROGRESS")); i++) {
				Thread.sleep(100);
			}
		} finally {
			ProductHandler.isESEnabled = false;
		}
		assertEquals(List.of(List.of("SUCCESS"), List.of("SUCCESS")), rows(generations));
		List<String> events = new ArrayList<>();
		for (JSONObject event : documents("o365calendarevents", "{\"query\": {\"term\": {\"O365_ACCOUNT_ID\": 17}}, \"sort\": [{\"EVENT_ID\": \"asc\"}]}")) {
			events.add(event.getString("EVENT_ID") + " " + event.getBoolean("IS_CANCELLED"));
		}
		assertEquals(List.of("AAMkAGE1-alice-dropped true", "AAMkAGE1-alice-review false", "AAMkAGE1-alice-weekly-20240603 false", "AAMkAGE1-alice-weekly-20240610 false"), events);
	}

	/**
	 * A report that reads the index fails before it starts its profiles while the node does not
	 * answer; checkForESProcess tells that only while search is enabled.
	 */
	@Test
	void aStoppedNodeFailsTheAuditReportBeforeItsProfiles() throws Exception {
		long accountId = StandIns.account();
		LogsReportListenerTest.recipients(accountId);
		StandIns.search();
		String url = System.getProperty("search.url");
		System.setProperty("search.url", "http://127.0.0.1:1");
		try {
			assertNull(ProductHandler.checkForESProcess());
			ProductHandler.isESEnabled = true;
			assertEquals("o365.reports.search_engine_not_running", ProductHandler.checkForESProcess());
			LogsReportListenerTest.run(accountId, 1601);
			assertEquals(List.of(List.of(accountId, 1601L, "FAILURE")), LogsReportListenerTest.statuses());
		} finally {
			ProductHandler.isESEnabled = false;
			System.setProperty("search.url", url);
		}
		assertEquals(List.of(List.of("o365.reports.search_engine_not_running", 0L)), rows("SELECT \"ERROR_DETAILS\", (SELECT count(*) FROM \"O365AuditCollectionDetails\") FROM"
				+ " \"O365ReportGenerationDetails\" WHERE \"REPORT_ID\" = 1601 AND \"O365_ACCOUNT_ID\" = " + accountId));
		ProductHandler.isESEnabled = true;
		try {
			assertNull(ProductHandler.checkForESProcess());
		} finally {
			ProductHandler.isESEnabled = false;
		}
	}
}
