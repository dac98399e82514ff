package com.calvodex.o365.server.reports;

import static com.calvodex.o365.server.TestDatabase.rows;
import static com.calvodex.o365.server.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.StandIns;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Exchange and calendar reports as the HTTP front starts them, each job's runs at the same
 * time as the others': the mailboxes (901) and soft-deleted mailboxes (902) of the example tenant
 * (account 1; account 4 has an app without the Exchange role), the clutter (918), mailbox sizes
 * (922) and calendar events (903) of mailboxes the tests put in the writable tenant's account (3),
 * whose first Exchange call is throttled. Each job keeps what it saw for its test.
 */
class ExchangeReportsTest {

	static final String ADMIN = "a2b62a4d-96a3-4ad4-938b-81b387184542", ALICE = "950e9299-532a-4d01-82fc-f412951374b6", CAROL = "64d6598e-5147-4355-9719-e5f3c4331bb7",
			ADMIN_MAILBOX = "735ac1fa-d028-4297-a87f-88be41e6e248", ALICE_MAILBOX = "206a722b-ba1c-4895-8340-1f075e59ae6d", CAROL_MAILBOX = "0e6275ad-2cdc-4ea5-bcad-4dcfde7e548d";
	static final ExecutorService JOBS = Executors.newCachedThreadPool();
	static Future<Map<String, Object>> noRole, mailboxes, softDeleted, perMailbox, calendar;

	@BeforeAll
	static void start() throws Exception {
		new ReportEngineTest().reset();
		StandIns.writableAccount();
		String w = "@" + StandIns.WRITABLE_DOMAIN;
		sql("INSERT INTO \"O365Users\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"OBJECT_ID\") VALUES ('u1', 1, '" + ADMIN + "'), ('u2', 1, '" + ALICE + "'),"
				+ " ('u3', 1, 'd6c15b8a-ed46-4015-b718-e6a2c3d40420'), ('u4', 1, '" + CAROL + "')",
				"INSERT INTO \"O365Mailboxes\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"MAILBOX_UPN\", \"GUID\") VALUES ('erin', 1, 'erin@" + StandIns.DOMAIN
						+ "', 'bbaa21f1-3e05-4606-a475-d78e896fdc6c')",
				"INSERT INTO \"O365AccountConfiguration\" (\"O365_ACCOUNT_ID\", \"O365_ACCOUNT\", \"ACCOUNT_NAME\", \"PASSWORD\") VALUES (4, '" + StandIns.DOMAIN + "', '" + StandIns.ADMIN
						+ "', 'Admin-pass-1')",
				"INSERT INTO \"O365RestAPIDetails\" (\"O365_ACCOUNT_ID\", \"APPLICATION_ID\", \"APPLICATION_SECRET\") VALUES (4, 'b6221611-b6f7-4cf1-8ade-34baae5ab06d',"
						+ " 'Dr7~directory-reader-secret-1')",
				"INSERT INTO \"O365Mailboxes\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"OBJECT_ID\", \"GUID\", \"EXT_OBJECT_ID\", \"MAILBOX_UPN\", \"MAILBOX_EMAIL\","
						+ " \"RECIPIENT_TYPE_DETAILS\", \"MANAGED\") VALUES ('w1', 3, '" + ADMIN_MAILBOX + "', '5f699703-0c7e-41fe-8c35-bfc43477d92d', '" + ADMIN + "', 'admin" + w
						+ "', 'admin" + w + "', 'UserMailbox', TRUE), ('w2', 3, '" + ALICE_MAILBOX + "', '1ff8ae63-2a53-4af4-b3f3-2f437d165662', '" + ALICE + "', 'alice" + w
						+ "', 'alice" + w + "', 'UserMailbox', TRUE), ('w3', 3, '" + CAROL_MAILBOX + "', 'b32d4ec4-f414-43d0-acca-6d973a3f026f', '" + CAROL + "', 'carol" + w
						+ "', 'carol" + w + "', 'SharedMailbox', TRUE), ('w4', 3, 'gone-mailbox', 'gone-guid', 'gone-user', 'gone" + w + "', 'gone" + w + "', 'UserMailbox', TRUE)",
				"INSERT INTO \"O365MailboxProperties\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"OBJECT_ID\", \"MAX_ITEM_SIZE\") VALUES ('p1', 3, '" + ADMIN_MAILBOX + "', 53687091200),"
						+ " ('p2', 3, '" + ALICE_MAILBOX + "', 3221225472), ('p3', 3, '" + CAROL_MAILBOX + "', 53687091200)");
		noRole = job(seen -> seen.put("run", run(4, 901)));
		mailboxes = job(seen -> {
			List<Object> first = run(1, 901);
			seen.put("first", first);
			seen.put("firstRows", rows("SELECT \"MAILBOX_UPN\", \"RECIPIENT_TYPE_DETAILS\", \"MANAGED\" FROM \"O365Mailboxes\" WHERE \"GENERATION_ID\" = " + first.get(0) + " ORDER BY lower(\"MAILBOX_UPN\")"));
			seen.put("quota", rows("SELECT \"MAX_ITEM_SIZE\" FROM \"O365MailboxProperties\" WHERE \"O365_ACCOUNT_ID\" = 1 AND \"OBJECT_ID\" = '" + ALICE_MAILBOX + "'"));
			List<Object> again = run(1, 901);
			seen.put("again", again);
			seen.put("changed", rows("SELECT \"MAILBOX_UPN\" FROM \"O365Mailboxes\" WHERE \"GENERATION_ID\" = " + again.get(0)));
		});
		softDeleted = job(seen -> {
			seen.put("full", run(1, 902));
			seen.put("afterFull", rows("SELECT \"DELETED\" FROM \"O365Mailboxes\" WHERE \"HASH_ID\" = 'erin'"));
			seen.put("changes", run(1, 902));
			seen.put("afterChanges", rows("SELECT \"DELETED\" FROM \"O365Mailboxes\" WHERE \"HASH_ID\" = 'erin'"));
		});
		perMailbox = job(seen -> {
			seen.put("clutter", run(3, 918));
			seen.put("clutterRows", rows("SELECT \"OBJECT_ID\", \"IS_CLUTTER_ENABLED\" FROM \"O365MailboxClutter\" ORDER BY 1"));
			seen.put("size", run(3, 922));
			seen.put("sizeRows", rows("SELECT \"OBJECT_ID\", \"TOTAL_ITEM_SIZE\", \"PERCENTAGE_QUOTA_USED\" FROM \"O365MailboxSize\" ORDER BY 1"));
			seen.put("calendarFolders", run(3, 920));
			seen.put("calendarFolderRows", rows("SELECT \"MAILBOX_UPN\", \"FOLDER_PATH\" FROM \"O365CalendarFolderStatistics\" ORDER BY 1, 2"));
		});
		calendar = job(seen -> {
			String events = "SELECT \"EVENT_ID\", \"SERIES_MASTER_ID\", \"SUBJECT\", \"IS_CANCELLED\", \"IS_USER_DELETED\" FROM \"O365CalendarEvents\" ORDER BY 1";
			seen.put("full", run(3, 903));
			seen.put("events", rows(events));
			seen.put("again", run(3, 903));
			seen.put("links", rows("SELECT \"OBJECT_ID\" FROM \"O365ObjectDeltaQueryDetails\" ORDER BY 1"));
			String token = ReportHandler.getRestAPIRequestByReportId(903L, 3L).getToken(), graph = StandIns.graph() + "v1.0/users/";
			// Carol's mailbox is deleted once the mailbox sizes have been read.
			perMailbox.get();
			seen.put("deleted", ChangesAndLicencesTest.send(token, "DELETE", graph + ALICE + "/events/AAMkAGE1-alice-review", null));
			sql("UPDATE \"O365Mailboxes\" SET \"DELETED\" = TRUE WHERE \"HASH_ID\" = 'w3'",
					"UPDATE \"O365ObjectDeltaQueryDetails\" SET \"DELTALINK_URL\" = '" + graph + ADMIN + "/calendarView/delta?$deltatoken=expired' WHERE \"OBJECT_ID\" = '" + ADMIN + "'",
					"INSERT INTO \"O365ObjectDeltaQueryDetails\" (\"O365_ACCOUNT_ID\", \"OBJECT_TYPE\", \"OBJECT_ID\", \"DELTALINK_URL\") VALUES (3, 'OTHER', 'gone-user', '" + graph + "delta')");
			seen.put("changes", run(3, 903));
			seen.put("other", rows("SELECT \"DELTALINK_URL\" FROM \"O365ObjectDeltaQueryDetails\" WHERE \"OBJECT_TYPE\" = 'OTHER'"));
			seen.put("after", rows(events));
			seen.put("adminLink", rows("SELECT \"DELTALINK_URL\" FROM \"O365ObjectDeltaQueryDetails\" WHERE \"OBJECT_ID\" = '" + ADMIN + "'").get(0).get(0));
		});
	}

	@AfterAll
	static void end() throws Exception {
		for (Future<?> job : List.of(noRole, mailboxes, softDeleted, perMailbox, calendar)) {
			try {
				job.get();
			} catch (Exception failed) {
				// its test reports it
			}
		}
	}

	interface Steps {
		void run(Map<String, Object> seen) throws Exception;
	}

	static Future<Map<String, Object>> job(Steps steps) {
		return JOBS.submit((Callable<Map<String, Object>>) () -> {
			Map<String, Object> seen = new HashMap<>();
			steps.run(seen);
			return seen;
		});
	}

	/**
	 * Runs the report for the account until it has ended: its generation, STATUS,
	 * GENERATION_TYPE, ERROR_DETAILS and how long it took (ms).
	 */
	static List<Object> run(long accountId, long reportId) throws Exception {
		JSONObject request = new JSONObject().put("O365_ACCOUNT_ID", accountId).put("USER_ID", 1).put("REPORT_ID", reportId).put("IS_GRAPH", false);
		ReportHandler.executeReport(request);
		for (int i = 0; i < 600; i++) {
			List<Object> generation = rows("SELECT \"REPORT_GENERATION_ID\", \"STATUS\", \"GENERATION_TYPE\", \"ERROR_DETAILS\", \"GENERATION_END_TIME\" - \"GENERATION_TIME\""
					+ " FROM \"O365ReportGenerationDetails\" WHERE \"REPORT_GENERATION_ID\" = " + request.get("GENERATION_ID")).get(0);
			if (!"IN_PROGRESS".equals(generation.get(1)) && !AbstractListener.isReportRunningForAnyUser(accountId, reportId, AbstractListener.RUN_TYPE_REPORT, ReportHandler.GenerationType.NORMAL)) {
				return generation;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Report " + reportId + " still runs");
	}

	static List<Object> row(Object... values) {
		return Arrays.asList(values);
	}

	static List<Object> ended(List<Object> generation) {
		return generation.subList(1, 4);
	}

	/**
	 * Mailboxes: all five with their quota; the licence manages those whose user it manages.
	 * Again, only those changed in the hour before the last run (Bob has no time, so the
	 * stand-in's start). Without the app's role the run fails.
	 */
	@Test
	void mailboxesThenTheirChanges() throws Exception {
		Map<String, Object> seen = mailboxes.get();
		assertEquals(List.of("FAILURE", 1, "REQUIRED_ROLES_NOT_PRESENT"), ended((List<Object>) noRole.get().get("run")));
		assertEquals(List.of("SUCCESS", 1), ended((List<Object>) seen.get("first")).subList(0, 2));
		String d = "@" + StandIns.DOMAIN;
		assertEquals(List.of(List.of("admin" + d, "UserMailbox", true), List.of("alice" + d, "UserMailbox", true), List.of("bob" + d, "UserMailbox", true),
				List.of("carol" + d, "SharedMailbox", true), List.of("DiscoverySearchMailbox{D919BA05-46A6-415f-80AD-7E09334BB852}" + d, "DiscoveryMailbox", false)), seen.get("firstRows"));
		assertEquals(List.of(List.of(3221225472L)), seen.get("quota"));
		assertEquals(List.of("SUCCESS", 2), ended((List<Object>) seen.get("again")).subList(0, 2));
		assertEquals(List.of(List.of("bob" + d)), seen.get("changed"));
	}

	/**
	 * Soft-deleted mailboxes: a full run marks nothing; a run of the changes marks Erin's.
	 */
	@Test
	void softDeletedMailboxesAreMarkedByARunOfTheChanges() throws Exception {
		Map<String, Object> seen = softDeleted.get();
		assertEquals(List.of("SUCCESS", 1), ended((List<Object>) seen.get("full")).subList(0, 2));
		assertEquals(List.of(List.of(false)), seen.get("afterFull"));
		assertEquals(List.of("SUCCESS", 2), ended((List<Object>) seen.get("changes")).subList(0, 2));
		assertEquals(List.of(List.of(true)), seen.get("afterChanges"));
	}

	/**
	 * Mailbox sizes: bytes and the share of the quota used; a managed mailbox the tenant
	 * lacks is skipped.
	 */
	@Test
	void mailboxSizesAndTheirShareOfTheQuota() throws Exception {
		Map<String, Object> seen = perMailbox.get();
		assertEquals(List.of("SUCCESS", 1), ended((List<Object>) seen.get("size")).subList(0, 2));
		assertEquals(List.of(List.of(CAROL_MAILBOX, 1073741824L, 2L), List.of(ALICE_MAILBOX, 1610612736L, 50L), List.of(ADMIN_MAILBOX, 230686720L, 0L)), seen.get("sizeRows"));
	}

	/**
	 * Calendar folders: each mailbox's calendar folders, no other folder.
	 */
	@Test
	void calendarFoldersOfEachMailbox() throws Exception {
		Map<String, Object> seen = perMailbox.get();
		assertEquals(List.of("SUCCESS", 1), ended((List<Object>) seen.get("calendarFolders")).subList(0, 2));
		String alice = "alice@" + StandIns.WRITABLE_DOMAIN;
		assertEquals(List.of(List.of(alice, "/Calendar"), List.of(alice, "/Calendar/Birthdays")), seen.get("calendarFolderRows"));
	}

	/**
	 * A command for user mailboxes reads no shared one; a throttled mailbox is read again after
	 * the wait Exchange suggests (15 s).
	 */
	@Test
	void userMailboxesOnlyAndAThrottledOneAfterTheSuggestedWait() throws Exception {
		Map<String, Object> seen = perMailbox.get();
		assertEquals(List.of(row(ALICE_MAILBOX, true), row(ADMIN_MAILBOX, null)), seen.get("clutterRows"));
		assertTrue((Long) ((List<Object>) seen.get("clutter")).get(4) >= 15000, seen.get("clutter").toString());
	}

	/**
	 * Calendar events: occurrences take their series' subject, the series itself no row;
	 * the next run keeps a delta link per mailbox. Then an event removed in the tenant is
	 * cancelled, a deleted mailbox's events belong to a deleted user, and an expired link is
	 * replaced by reading the mailbox again. A mailbox of no user is skipped, and another
	 * report's delta link for it is left alone.
	 */
	@Test
	void calendarEventsAndTheirChanges() throws Exception {
		Map<String, Object> seen = calendar.get();
		String series = "AAMkAGE1-alice-weekly";
		assertEquals(List.of("SUCCESS", 1), ended((List<Object>) seen.get("full")).subList(0, 2));
		assertEquals(List.of(row("AAMkADc0-carol-desk", null, "Desk rota", false, false), row("AAMkAGE1-alice-review", null, "Quarterly review", false, false),
				row(series + "-20240603", series, "Weekly sales sync", false, false), row(series + "-20240610", series, "Weekly sales sync", false, false)), seen.get("events"));
		assertEquals(List.of("SUCCESS", 2), ended((List<Object>) seen.get("again")).subList(0, 2));
		assertEquals(List.of(List.of(CAROL), List.of(ALICE), List.of(ADMIN)), seen.get("links"));
		assertEquals(204, seen.get("deleted"));
		assertEquals(List.of("SUCCESS", 2), ended((List<Object>) seen.get("changes")).subList(0, 2));
		assertEquals(List.of(row("AAMkADc0-carol-desk", null, "Desk rota", false, true), row("AAMkAGE1-alice-review", null, "Quarterly review", true, false),
				row(series + "-20240603", series, "Weekly sales sync", false, false), row(series + "-20240610", series, "Weekly sales sync", false, false)), seen.get("after"));
		assertTrue(seen.get("adminLink").toString().matches(".*\\$deltatoken=(?!expired).+"), seen.get("adminLink").toString());
		assertEquals(List.of(List.of(StandIns.graph() + "v1.0/users/delta")), seen.get("other"));
	}
}
