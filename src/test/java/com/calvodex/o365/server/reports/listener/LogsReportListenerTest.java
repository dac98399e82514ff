package com.calvodex.o365.server.reports.listener;

import static com.calvodex.o365.server.TestDatabase.rows;
import static com.calvodex.o365.server.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.StandIns;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.cache.CacheUtil;
import com.calvodex.o365.server.cache.IndexedDiskCache;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The audit-log reports of the example tenant's account (its recipients and their generation put
 * in by SQL), and of an account whose app cannot sign in.
 */
public class LogsReportListenerTest {

	static final String DAY = "to_char(to_timestamp(\"CREATION_TIME\" / 1000) AT TIME ZONE 'UTC', 'YYYY-MM-DD')";
	final List<String> logged = new ArrayList<>();

	/**
	 * The account's recipients: the example tenant's mailboxes by MailboxGuid, and a generation of
	 * them; no audit rows, reports or collection yet.
	 */
	static void recipients(long accountId) throws Exception {
		for (String table : List.of("O365AuditLogs", "O365AuditCollectionDetails", "O365ExchangeAuditReport", "O365UserEmailActivity", "O365Recipients")) {
			sql("DELETE FROM \"" + table + "\" WHERE \"O365_ACCOUNT_ID\" = " + accountId);
		}
		sql("DELETE FROM \"O365ReportGenerationDetails\" WHERE \"O365_ACCOUNT_ID\" = " + accountId,
				"INSERT INTO \"O365ReportGenerationDetails\" (\"REPORT_ID\", \"O365_ACCOUNT_ID\", \"STATUS\", \"GENERATION_TYPE\", \"REPORT_GENERATION_VERSION\") VALUES (1603, "
						+ accountId + ", 'SUCCESS', 1, 1)",
				"INSERT INTO \"O365Recipients\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"GENERATION_ID\", \"GUID\", \"EX_GUID\", \"PRIMARY_SMTP_ADDRESS\") SELECT " + accountId + " || m, "
						+ accountId + ", (SELECT max(\"REPORT_GENERATION_ID\") FROM \"O365ReportGenerationDetails\"), m, g, m || '@brightfield.onmicrosoft.com' FROM (VALUES"
						+ " ('alice', '206a722b-ba1c-4895-8340-1f075e59ae6d'), ('bob', '5cf09ee3-3625-4835-901d-45c70545b291'), ('carol', '0e6275ad-2cdc-4ea5-bcad-4dcfde7e548d')) v (m, g)");
	}

	static void run(long accountId, long reportId) throws Exception {
		ReportHandler.executeReport(new JSONObject().put("O365_ACCOUNT_ID", accountId).put("USER_ID", 1).put("REPORT_ID", reportId).put("IS_GRAPH", false));
	}

	/**
	 * The status of each generation of the audit-log reports, once none runs.
	 */
	static List<List<Object>> statuses() throws Exception {
		String query = "SELECT \"O365_ACCOUNT_ID\", \"REPORT_ID\", \"STATUS\" FROM \"O365ReportGenerationDetails\" WHERE \"REPORT_ID\" IN (1601, 1602) ORDER BY \"REPORT_GENERATION_ID\"";
		for (int i = 0; i < 600 && rows(query).stream().anyMatch(row -> "IN_PROGRESS".equals(row.get(2))); i++) {
			Thread.sleep(100);
		}
		return rows(query);
	}

	/**
	 * Adds the messages of the product's log to logged, until the handler is removed.
	 */
	public static Handler logs(List<String> logged) {
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		CommonConstants.logger.addHandler(handler);
		return handler;
	}

	/**
	 * The audit-log reports: Exchange's records of the last 7 days (read in 24-hour windows, though
	 * the last collection was 10 days ago) go to the audit rows of both profiles, with the mailbox
	 * owner; the report has a row for each of profile 1's, and the 2,500 put in by SQL (3 pages).
	 * The user email activity, last made 3 days ago, is made again from that day (4 days): a row
	 * per user and day with their sent mails, that day's row replaced. An account whose profile
	 * fails gets no rows. Meanwhile, the profiles of an account without a generation of its
	 * recipients wait, and EX_RECIPIENTS runs hidden (Get-Recipient through the Exchange admin
	 * API); the account's cache then loads from it.
	 */
	@Test
	void theAuditReportsHoldTheCollectedRecordsAndTheDailySentCounts() throws Exception {
		long accountId = StandIns.account();
		recipients(accountId);
		long tenDaysAgo = System.currentTimeMillis() - 10 * 86_400_000L;
		String carol = "'carol@brightfield.onmicrosoft.com'", threeDaysAgo = "to_char(now() AT TIME ZONE 'UTC' - interval '3 days', 'YYYY-MM-DD')";
		sql("INSERT INTO \"O365AuditCollectionDetails\" VALUES (" + accountId + ", 'Audit.Exchange', " + tenDaysAgo + ")",
				"INSERT INTO \"O365AuditLogs\" (\"O365_ACCOUNT_ID\", \"PROFILE_ID\", \"RECORD_ID\", \"CREATION_TIME\", \"OPERATION\") SELECT " + accountId
						+ ", 1, 'r' || i, " + tenDaysAgo + ", 'MailboxLogin' FROM generate_series(1, 2500) i",
				"INSERT INTO \"O365AuditLogs\" (\"O365_ACCOUNT_ID\", \"PROFILE_ID\", \"RECORD_ID\", \"CREATION_TIME\", \"OPERATION\", \"USER_ID\") SELECT " + accountId
						+ ", 2, 's' || i, extract(epoch FROM date_trunc('day', now() AT TIME ZONE 'UTC') - interval '3 days' + interval '12 hours') * 1000, 'Send', " + carol
						+ " FROM generate_series(1, 2) i",
				"INSERT INTO \"O365UserEmailActivity\" VALUES (encode(sha256(convert_to(" + accountId + " || " + carol + " || " + threeDaysAgo + ", 'UTF8')), 'hex'), " + accountId
						+ ", NULL, " + carol + ", " + threeDaysAgo + ", 99)",
				"INSERT INTO \"O365AccountConfiguration\" (\"O365_ACCOUNT_ID\", \"O365_ACCOUNT\", \"ACCOUNT_NAME\", \"PASSWORD\") VALUES (41, '" + StandIns.DOMAIN + "', 'x', 'x') ON CONFLICT DO NOTHING",
				"INSERT INTO \"O365RestAPIDetails\" (\"O365_ACCOUNT_ID\", \"APPLICATION_ID\", \"APPLICATION_SECRET\") VALUES (41, '0fd2c1b4-0000-4000-8000-00000000abcd', 'x') ON CONFLICT DO NOTHING",
				"INSERT INTO \"O365AccountConfiguration\" (\"O365_ACCOUNT_ID\", \"O365_ACCOUNT\", \"ACCOUNT_NAME\", \"PASSWORD\") VALUES (42, '" + StandIns.DOMAIN + "', 'x', 'x') ON CONFLICT DO NOTHING",
				"INSERT INTO \"O365RestAPIDetails\" (\"O365_ACCOUNT_ID\", \"APPLICATION_ID\", \"APPLICATION_SECRET\") VALUES (42, '" + StandIns.APP_ID + "', '" + StandIns.APP_SECRET
						+ "') ON CONFLICT DO NOTHING", "DELETE FROM \"O365ReportGenerationDetails\" WHERE \"O365_ACCOUNT_ID\" = 42", "DELETE FROM \"O365Recipients\" WHERE \"O365_ACCOUNT_ID\" = 42");
		recipients(41);
		Handler handler = logs(logged);
		try {
			run(accountId, 1601);
			run(accountId, 1602);
			run(41, 1601);
			JSONObject error = new JSONObject();
			AuditHandler.startAuditProfiles(new JSONArray(), 42L, new ArrayList<>(), error);
			assertEquals("o365.report.cache_is_not_loaded_to_compute_report", error.get("NATIVE_ERROR_MESSAGE"));
			assertEquals(List.of(List.of(accountId, 1601L, "SUCCESS"), List.of(accountId, 1602L, "SUCCESS"), List.of(41L, 1601L, "FAILURE")), statuses());
		} finally {
			Logger.getLogger("O365Logger").removeHandler(handler);
		}
		assertEquals(List.of(List.of(1L, 2520L), List.of(2L, 14L)), rows("SELECT \"PROFILE_ID\", count(*) FROM \"O365AuditLogs\" GROUP BY 1 ORDER BY 1"));
		assertEquals(List.of(List.of("bob@brightfield.onmicrosoft.com")), rows("SELECT DISTINCT \"MAILBOX_OWNER\" FROM \"O365AuditLogs\" WHERE \"USER_ID\" LIKE 'bob@%'"));
		assertEquals(List.of(List.of(2520L)), rows("SELECT count(*) FROM \"O365ExchangeAuditReport\" WHERE \"O365_ACCOUNT_ID\" = " + accountId));
		assertEquals(List.of(List.of(0L)), rows("SELECT count(*) FROM \"O365ExchangeAuditReport\" WHERE \"O365_ACCOUNT_ID\" = 41"));
		assertTrue((Long) rows("SELECT \"COLLECTED_UNTIL\" FROM \"O365AuditCollectionDetails\" WHERE \"O365_ACCOUNT_ID\" = " + accountId).get(0).get(0) > System.currentTimeMillis() - 60_000);
		assertEquals(List.of(List.of(0L)), rows("SELECT count(*) FROM \"O365CacheSpaceDetails\" WHERE \"IDENTIFIER_NAME\" NOT LIKE 'RECIPIENTS_%'"));
		assertEquals(rows("SELECT \"USER_ID\", " + DAY + ", count(*) FROM \"O365AuditLogs\" WHERE \"PROFILE_ID\" = 2 AND " + DAY + " >= " + threeDaysAgo + " GROUP BY 1, 2 ORDER BY 1, 2"),
				rows("SELECT \"USER_ID\", \"DATE\", \"SENT_COUNT\" FROM \"O365UserEmailActivity\" ORDER BY 1, 2"));
		assertEquals(4, logged.stream().filter(message -> message.startsWith("Going to summarize data in batch for USER_EMAIL_ACTIVITY by User")).count());
		assertTrue(logged.stream().anyMatch(message -> message.startsWith("Completing Profile") && message.contains("Account ID - " + accountId + " , Count - 20 ")), logged.toString());

		String recipientsRun = "SELECT \"STATUS\", \"REPORT_GENERATION_VERSION\" FROM \"O365ReportGenerationDetails\" WHERE \"O365_ACCOUNT_ID\" = 42";
		for (int i = 0; i < 300 && "IN_PROGRESS".equals(rows(recipientsRun).get(0).get(0)); i++) {
			Thread.sleep(100);
		}
		assertEquals(List.of(List.of("SUCCESS", 1)), rows(recipientsRun));
		assertEquals(List.of(List.of(5L)), rows("SELECT count(*) FROM \"O365Recipients\" WHERE \"O365_ACCOUNT_ID\" = 42"));
		JSONObject error = new JSONObject();
		AuditHandler.startAuditProfiles(new JSONArray(), 42L, new ArrayList<>(), error);
		assertTrue(error.isEmpty(), error.toString());
		assertEquals("alice@brightfield.onmicrosoft.com", ((IndexedDiskCache) CacheUtil.getCacheProvider(CacheUtil.CacheType.RECIPIENTS_CACHE, "RECIPIENTS_42"))
				.get("206a722b-ba1c-4895-8340-1f075e59ae6d").get("PRIMARY_SMTP_ADDRESS"));
	}

	/**
	 * A profile queued for the account is not started again; a failed one puts its error in its
	 * props.
	 */
	@Test
	void aQueuedProfileIsNotStartedTwice() throws Exception {
		StandIns.account();
		recipients(41);
		ArrayList<JSONObject> first = new ArrayList<>(), second = new ArrayList<>();
		synchronized (Office365Handler.class) { // the first run waits for the account here until both are asked for
			AuditHandler.startAuditProfiles(new JSONArray().put(1), 41L, first, new JSONObject());
			AuditHandler.startAuditProfiles(new JSONArray().put(1), 41L, second, new JSONObject());
		}
		for (int i = 0; i < 100 && com.calvodex.o365.server.profiles.listener.AbstractListener.getProfilesInQueue().getOrDefault(41L, new java.util.HashSet<>()).contains(1L); i++) {
			Thread.sleep(100);
		}
		assertTrue(first.get(0).has("NATIVE_ERROR_MESSAGE"), first.toString());
		assertEquals(1L, second.get(0).getLong("PROFILE_ID"));
		assertFalse(second.get(0).has("NATIVE_ERROR_MESSAGE"));
	}
}
