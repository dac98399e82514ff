package com.calvodex.o365.server.reports;

import static com.calvodex.o365.server.TestDatabase.rows;
import static com.calvodex.o365.server.TestDatabase.sql;
import static com.calvodex.o365.server.reports.ReportEngineTest.run;
import static com.calvodex.o365.server.reports.ReportEngineTest.statuses;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.StandIns;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.LicenseReportListener;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Teams, licence, user delta and membership reports (3, 8, 6, 7) as the HTTP front starts
 * them, against the stand-in's tenants: the example one (account 1; account 2 with an app it does
 * not know) and the writable copy (account 3), which the tests change through Graph.
 */
class ChangesAndLicencesTest {

	static final String ALICE = "950e9299-532a-4d01-82fc-f412951374b6", BOB = "d6c15b8a-ed46-4015-b718-e6a2c3d40420", SALES = "de2b9f01-2217-499e-b23e-0869c85a70b7",
			ENGINEERING = "2e8c1581-d8fd-4563-96e4-58d26721b3fe";
	long accountId;

	@BeforeEach
	void reset() throws Exception {
		new ReportEngineTest().reset();
		accountId = StandIns.account();
	}

	static Object generation(long accountId, long reportId) throws Exception {
		List<List<Object>> rows = rows("SELECT \"REPORT_GENERATION_ID\" FROM \"O365ReportGenerationDetails\" WHERE \"O365_ACCOUNT_ID\" = " + accountId + " AND \"REPORT_ID\" = " + reportId
				+ " ORDER BY 1 DESC");
		return rows.get(0).get(0);
	}

	/**
	 * The account's delta links, which the run keeps after it has ended.
	 */
	static List<List<Object>> deltaLinks(long accountId) throws Exception {
		for (int i = 0; i < 50 && rows("SELECT * FROM \"O365DeltaQueryDetails\" WHERE \"O365_ACCOUNT_ID\" = " + accountId).isEmpty(); i++) {
			Thread.sleep(100);
		}
		return rows("SELECT \"REPORT_ID\" FROM \"O365DeltaQueryDetails\" WHERE \"O365_ACCOUNT_ID\" = " + accountId);
	}

	/**
	 * Teams by the Teams module (a misspelt cmdlet fails); licences by the MSOnline cmdlet when
	 * the app cannot sign in (account 2), and without the subscription's dates when the
	 * subscriptions fail and there is no MSOnline session (account 3, a run started without one);
	 * users by their changes keep no delta link while there are no licences (account 1), and an
	 * expired link reads all again as a full generation (account 3).
	 */
	@Test
	void teamsLicencesAndUserChangesFallBackInTurn() throws Exception {
		StandIns.accountWithUnknownApp();
		long writable = StandIns.writableAccount();
		sql("INSERT INTO \"O365DeltaQueryDetails\" VALUES (3, 6, '" + StandIns.graph() + "v1.0/users/delta?$deltatoken=expired')",
				"INSERT INTO \"O365ReportGenerationDetails\" (\"REPORT_ID\", \"O365_ACCOUNT_ID\", \"STATUS\") VALUES (6, 3, 'SUCCESS')");
		run(accountId, 3);
		run(accountId, 6);
		run(2, 8);
		run(writable, 6);
		long generationId = (Long) rows("INSERT INTO \"O365ReportGenerationDetails\" (\"REPORT_ID\", \"O365_ACCOUNT_ID\", \"STATUS\") VALUES (8, 3, 'IN_PROGRESS')"
				+ " RETURNING \"REPORT_GENERATION_ID\"").get(0).get(0);
		ReportsJob job = new ReportsJob(1L, writable, "LICENSE_DETAILS", 8L, ReportHandler.GenerationType.NORMAL);
		JSONObject request = ReportHandler.getReport(8L).put("O365_ACCOUNT_ID", writable).put("USER_ID", 1L).put("IS_GRAPH", false).put("GENERATION_ID", generationId).put("JOB", job);
		LicenseReportListener withoutSession = new LicenseReportListener();
		withoutSession.setGenerationId(generationId);
		withoutSession.setAccountId(writable);
		withoutSession.setLoginId(1L);
		withoutSession.setReportJob(job);
		withoutSession.init(request);
		withoutSession.executeTask(request);
		withoutSession.join();

		assertEquals(List.of("SUCCESS", "SUCCESS", "SUCCESS", "SUCCESS", "SUCCESS", "SUCCESS"), statuses("TRUE"));
		assertEquals(List.of(List.of("All Staff"), List.of("Sales")), rows("SELECT \"DISPLAY_NAME\" FROM \"O365Teams\" ORDER BY 1"));
		assertEquals(List.of(Arrays.asList(2L, "ENTERPRISEPACK", 4L, null), Arrays.asList(3L, "ENTERPRISEPACK", 4L, null)),
				rows("SELECT \"O365_ACCOUNT_ID\", \"SKU_PART_NUMBER\", \"CONSUMED_UNITS\", coalesce(\"NEXT_LIFECYCLE_DATE\", \"DATE_CREATED\") FROM \"O365LicenseDetails\" ORDER BY 1"));
		assertEquals(List.of(), rows("SELECT * FROM \"O365DeltaQueryDetails\" WHERE \"O365_ACCOUNT_ID\" = 1"));
		assertEquals(List.of(List.of(1L, 1), List.of(3L, 1)), rows("SELECT DISTINCT u.\"O365_ACCOUNT_ID\", g.\"GENERATION_TYPE\" FROM \"O365ReportGenerationDetails\" g JOIN \"O365Users\" u"
				+ " ON u.\"GENERATION_ID\" = g.\"REPORT_GENERATION_ID\" ORDER BY 1"));

		sql("UPDATE \"O365ReportCmdletDetails\" SET \"CMDLET\" = 'Get-Teams' WHERE \"REPORT_ID\" = 3");
		run(accountId, 3);
		assertEquals(List.of("FAILURE"), statuses("\"REPORT_ID\" = 3 AND \"REPORT_GENERATION_ID\" > " + generationId));
		assertTrue(rows("SELECT \"ERROR_DETAILS\" FROM \"O365ReportGenerationDetails\" WHERE \"STATUS\" = 'FAILURE'").get(0).get(0).toString().contains("is not recognized"));
	}

	/**
	 * Users by their changes (6) keep a delta link once there are licences; a user removed after
	 * it is flagged with its members and mailbox rows. The groups of the users (7): a later
	 * generation reads only the users that changed since, and flags a membership not returned any
	 * more (Alice's of Sales, the removed Bob's).
	 */
	@Test
	void userChangesFlagRemovedUsersAndMembershipsNotReturnedAnyMore() throws Exception {
		long account = StandIns.writableAccount();
		for (String user : new String[]{"a2b62a4d-96a3-4ad4-938b-81b387184542", ALICE, BOB, "64d6598e-5147-4355-9719-e5f3c4331bb7", "97d2e9b9-7c52-48db-b7d3-8726593cdb49"}) {
			sql("INSERT INTO \"O365Users\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"OBJECT_ID\") VALUES ('" + DigestUtils.sha256Hex(account + user) + "', 3, '" + user + "')");
		}
		sql("INSERT INTO \"O365GroupMembers\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"GROUP_ID\", \"OBJECT_ID\") VALUES ('m1', 3, '" + ENGINEERING + "', '" + BOB + "')",
				"INSERT INTO \"O365Mailboxes\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"EXT_OBJECT_ID\") VALUES ('x1', 3, '" + BOB + "')",
				"INSERT INTO \"O365LicenseDetails\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"SKU_ID\") VALUES ('l1', 3, 'sku')");
		run(account, 6);
		run(account, 7);
		assertEquals(List.of("SUCCESS", "SUCCESS"), statuses("TRUE"));
		assertEquals(List.of(List.of(6L)), deltaLinks(account));
		assertEquals(List.of(List.of(5L, 6L)), rows("SELECT (SELECT count(*) FROM \"O365Users\"), count(*) FROM \"O365UserMemberOf\" WHERE NOT \"IS_DELETED\""));

		String token = ReportHandler.getRestAPIRequestByReportId(6L, account).getToken(), graph = StandIns.graph() + "v1.0/";
		assertEquals(204, send(token, "DELETE", graph + "users/bob@" + StandIns.WRITABLE_DOMAIN, null));
		assertEquals(204, send(token, "DELETE", graph + "groups/" + SALES + "/members/" + ALICE + "/$ref", null));
		assertEquals(204, send(token, "PATCH", graph + "users/" + ALICE, "{\"displayName\":\"Alice M.\"}"));
		run(account, 6);
		statuses("TRUE");
		run(account, 7);
		statuses("TRUE");
		assertEquals(List.of(List.of(2), List.of(2)),
				rows("SELECT \"GENERATION_TYPE\" FROM \"O365ReportGenerationDetails\" WHERE \"REPORT_GENERATION_ID\" IN (" + generation(account, 6) + ", " + generation(account, 7) + ")"));
		assertEquals(List.of(List.of(true, true, true)), rows("SELECT u.\"IS_DELETED\", m.\"IS_DELETED\", x.\"DELETED\" FROM \"O365Users\" u, \"O365GroupMembers\" m, \"O365Mailboxes\" x"
				+ " WHERE u.\"OBJECT_ID\" = '" + BOB + "'"));
		assertEquals(List.of(List.of(ALICE, SALES), List.of(BOB, ENGINEERING)),
				rows("SELECT \"OBJECT_ID\", \"GROUP_ID\" FROM \"O365UserMemberOf\" WHERE \"IS_DELETED\" ORDER BY 1"));
		// Only Alice's and Bob's memberships were read again.
		assertEquals(List.of(List.of(ALICE), List.of(BOB)), rows("SELECT DISTINCT \"OBJECT_ID\" FROM \"O365UserMemberOf\" WHERE \"GENERATION_ID\" = " + generation(account, 7) + " ORDER BY 1"));
	}

	/**
	 * A generation of the groups of users (7) after a full generation of users (1) reads them all
	 * and flags nothing; with none since its last one, it collects the changes only, even when
	 * forced, and flags the memberships of the users that changed but were not read again (one
	 * the tenant no longer has).
	 */
	@Test
	void membershipsAreFlaggedOnlyByAGenerationOfTheChanges() throws Exception {
		sql("INSERT INTO \"O365Users\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"GENERATION_ID\", \"OBJECT_ID\") VALUES ('u1', 1, 100, 'gone')",
				"INSERT INTO \"O365UserMemberOf\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"GENERATION_ID\", \"OBJECT_ID\", \"GROUP_ID\") VALUES ('m1', 1, 1, 'gone', 'g1')",
				"INSERT INTO \"O365ReportGenerationDetails\" (\"REPORT_ID\", \"O365_ACCOUNT_ID\", \"STATUS\", \"GENERATION_TIME\", \"GENERATION_TYPE\") VALUES (7, 1, 'SUCCESS', 1, 1),"
						+ " (1, 1, 'SUCCESS', 2, 1)");
		run(accountId, 7);
		statuses("TRUE");
		assertEquals(List.of(List.of(false)), rows("SELECT \"IS_DELETED\" FROM \"O365UserMemberOf\""));
		run(accountId, 7, true);
		statuses("TRUE");
		assertEquals(List.of(List.of(true)), rows("SELECT \"IS_DELETED\" FROM \"O365UserMemberOf\""));
		assertEquals(List.of(List.of(2), List.of(2)), rows("SELECT \"GENERATION_TYPE\" FROM \"O365ReportGenerationDetails\" WHERE \"REPORT_GENERATION_ID\" > 2 ORDER BY 1"));
	}

	static int send(String token, String method, String url, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Authorization", "Bearer " + token).header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
	}
}
