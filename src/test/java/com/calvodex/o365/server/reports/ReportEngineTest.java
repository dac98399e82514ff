package com.calvodex.o365.server.reports;

import static com.calvodex.o365.server.TestDatabase.rows;
import static com.calvodex.o365.server.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.StandIns;
import com.calvodex.o365.server.TestDatabase;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.rules.Rule;

import java.io.File;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Report runs as the HTTP front starts them, against the Microsoft 365 stand-in's tenant (in which
 * the tests also put Alice in Engineering).
 */
public class ReportEngineTest {

	static final String ALL_STAFF = "04247e5f-585d-4a25-9214-a4a58654a481", ENGINEERING = "2e8c1581-d8fd-4563-96e4-58d26721b3fe", ALICE = "950e9299-532a-4d01-82fc-f412951374b6",
			DAVE = "97d2e9b9-7c52-48db-b7d3-8726593cdb49";
	long accountId;

	/**
	 * Runs that others started (consent elsewhere starts reports too) end first.
	 */
	@BeforeEach
	void reset() throws Exception {
		for (int i = 0; i < 300 && running(); i++) {
			Thread.sleep(100);
		}
		TestDatabase.reset();
		accountId = StandIns.account();
		clearBulkFiles();
	}

	/**
	 * Whether a report of one of the tests' accounts (1 to 3) runs.
	 */
	static boolean running() {
		return AbstractListener.isReportsRunningForAccount(1L) || AbstractListener.isReportsRunningForAccount(2L) || AbstractListener.isReportsRunningForAccount(3L);
	}

	/**
	 * Empties the folder of the bulk load's files.
	 */
	public static void clearBulkFiles() {
		File[] files = new File(System.getProperty("server.home"), "tmp/mmp").listFiles();
		for (File file : files == null ? new File[0] : files) {
			file.delete();
		}
	}

	static void run(long accountId, long reportId, boolean... forceFullSync) throws Exception {
		ReportHandler.executeReport(new JSONObject().put("O365_ACCOUNT_ID", accountId).put("USER_ID", 1).put("REPORT_ID", reportId).put("IS_GRAPH", false)
				.put("FORCE_FULL_SYNC", forceFullSync.length > 0 && forceFullSync[0]));
	}

	/**
	 * The statuses of the generations, in order, once none is in progress and no run is
	 * registered any more.
	 */
	static List<Object> statuses(String where) throws Exception {
		for (int i = 0; i < 300; i++) {
			List<List<Object>> rows = rows("SELECT \"STATUS\" FROM \"O365ReportGenerationDetails\" WHERE " + where + " ORDER BY 1");
			if (rows.stream().noneMatch(r -> "IN_PROGRESS".equals(r.get(0))) && !running()) {
				return rows.stream().map(r -> r.get(0)).toList();
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Generations still in progress");
	}

	/**
	 * Consent starts the Microsoft Graph reports that read no other report's rows at once: users
	 * (1), groups (2), users' changes (6) and licences (8, with their subscription's dates); a
	 * second start of groups is refused while it runs. Members are read once users and groups are
	 * there.
	 */
	@Test
	void consentRunsTheGraphReportsThatFillTheirTablesAndRefuseASecondStartWhileRunning() throws Exception {
		Exception refused;
		synchronized (Office365Handler.class) { // the runs wait for the account here
			MSRestAPIHandler.azureAppAccessGranted(new JSONObject().put("O365_ACCOUNT_ID", accountId), "SUCCESS");
			refused = assertThrows(Exception.class, () -> run(accountId, 2));
		}
		assertTrue(refused.getMessage().contains("ALL_GROUPS is already running for the account (job "), refused.getMessage());
		assertEquals(List.of("SUCCESS", "SUCCESS", "SUCCESS", "SUCCESS"), statuses("TRUE"));
		assertEquals(List.of(List.of(1L), List.of(2L), List.of(6L), List.of(8L)), rows("SELECT \"REPORT_ID\" FROM \"O365ReportGenerationDetails\" ORDER BY 1"));
		assertEquals(List.of(List.of("ENTERPRISEPACK", 4L, true)), rows("SELECT \"SKU_PART_NUMBER\", \"CONSUMED_UNITS\", \"NEXT_LIFECYCLE_DATE\" IS NOT NULL FROM \"O365LicenseDetails\""));

		run(accountId, 5);
		assertEquals(List.of("SUCCESS"), statuses("\"REPORT_ID\" = 5"));
		assertEquals(List.of(List.of(DigestUtils.sha256Hex(accountId + ALICE), "Alice Moreno", "alice@brightfield.onmicrosoft.com", "Member", 3L)),
				rows("SELECT \"HASH_ID\", \"DISPLAY_NAME\", \"USER_PRINCIPAL_NAME\", \"O365_USER_TYPE\", \"GROUP_COUNT\" FROM \"O365Users\" WHERE \"OBJECT_ID\" = '" + ALICE + "'"));
		assertEquals(List.of(List.of(1L, 4L)), rows("SELECT \"GROUP_COUNT\", count(*) FROM \"O365Users\" WHERE \"OBJECT_ID\" <> '" + ALICE + "' GROUP BY 1"));
		assertEquals(List.of(List.of("All Staff", 3L, 2L, 1L, 0L, 1L), List.of("Engineering", 3L, 3L, 0L, 0L, 1L), List.of("Sales", 2L, 1L, 0L, 1L, 2L)),
				rows("SELECT \"DISPLAY_NAME\", \"MEMBERS_COUNT\", \"USER_COUNT\", \"GROUP_COUNT\", \"GUEST_COUNT\", \"GROUP_SIZE_ORDER\" FROM \"O365Groups\" ORDER BY 1"));
		assertEquals(List.of(List.of(DigestUtils.sha256Hex(accountId + ENGINEERING + ALICE), "alice@brightfield.onmicrosoft.com", "User")),
				rows("SELECT \"HASH_ID\", \"EMAIL_ADDRESS\", \"MEMBER_TYPE\" FROM \"O365GroupMembers\" WHERE \"GROUP_ID\" = '" + ENGINEERING + "' AND \"OBJECT_ID\" = '" + ALICE + "'"));
		assertEquals(List.of(List.of("Group", 1L), List.of("Guest", 1L), List.of("User", 6L)), rows("SELECT \"MEMBER_TYPE\", count(*) FROM \"O365GroupMembers\" GROUP BY 1 ORDER BY 1"));
		// Engineering's members are All Staff's members too.
		assertEquals(11, rows("SELECT * FROM \"O365NestedGroupMembers\"").size());
		assertEquals(3, rows("SELECT * FROM \"O365NestedGroupMembers\" WHERE \"GROUP_ID\" = '" + ENGINEERING + "' AND \"PARENT_GROUP_ID\" = '" + ALL_STAFF + "'").size());
		assertEquals(0, new File(System.getProperty("server.home"), "tmp/mmp").listFiles(File::isFile).length);
	}

	/**
	 * Group members (5) read each group of the groups report's table again: after Alice has left
	 * Engineering and the guest Dave has joined it in the tenant, Alice's membership is flagged,
	 * and the group's counts, the users' group counts and the nested members follow, run after
	 * run.
	 */
	@Test
	void aMembershipTheTenantNoLongerReturnsIsFlaggedAndTheCountsFollow() throws Exception {
		for (long report : new long[]{1, 2, 5}) {
			run(accountId, report);
			statuses("TRUE");
		}
		String token = ReportHandler.getRestAPIRequestByReportId(5L, accountId).getToken(), members = StandIns.graph() + "v1.0/groups/" + ENGINEERING + "/members/";
		String alice = "{\"@odata.id\":\"" + StandIns.graph() + "v1.0/directoryObjects/" + ALICE + "\"}";
		try {
			assertEquals(204, ChangesAndLicencesTest.send(token, "DELETE", members + ALICE + "/$ref", null));
			assertEquals(204, ChangesAndLicencesTest.send(token, "POST", members + "$ref", alice.replace(ALICE, DAVE)));
			for (int i = 0; i < 2; i++) {
				run(accountId, 5);
				statuses("TRUE");
				assertEquals(List.of(List.of(3L, 2L, 0L, 1L)), rows("SELECT \"MEMBERS_COUNT\", \"USER_COUNT\", \"GROUP_COUNT\", \"GUEST_COUNT\" FROM \"O365Groups\" WHERE \"GROUP_ID\" = '" + ENGINEERING + "'"));
				assertEquals(List.of(List.of(ALICE, 2L), List.of(DAVE, 2L)), rows("SELECT \"OBJECT_ID\", \"GROUP_COUNT\" FROM \"O365Users\" WHERE \"OBJECT_ID\" IN ('" + ALICE + "', '" + DAVE + "') ORDER BY 1"));
				assertEquals(List.of(List.of(ALICE)), rows("SELECT \"OBJECT_ID\" FROM \"O365GroupMembers\" WHERE \"IS_DELETED\""));
				assertEquals(List.of(List.of(DAVE)), rows("SELECT \"OBJECT_ID\" FROM \"O365NestedGroupMembers\" WHERE \"GROUP_ID\" = '" + ENGINEERING + "' AND \"OBJECT_ID\" IN ('" + ALICE + "', '" + DAVE
						+ "') AND \"PARENT_GROUP_ID\" = '" + ALL_STAFF + "'"));
			}
		} finally { // tokens last three seconds here
			token = ReportHandler.getRestAPIRequestByReportId(5L, accountId).getToken();
			assertEquals(204, ChangesAndLicencesTest.send(token, "POST", members + "$ref", alice));
			assertEquals(204, ChangesAndLicencesTest.send(token, "DELETE", members + DAVE + "/$ref", null));
		}
	}

	/**
	 * A run stopped through the front ends STOPPED and flags nothing; the next run succeeds, and
	 * stopping a report that is not running changes nothing. A run failing on its last group (its
	 * members throttled past the retries) flags nothing either.
	 */
	@Test
	void aStoppedRunEndsStoppedAndTheNextOneSucceeds() throws Exception {
		for (long report : new long[]{2, 5}) {
			run(accountId, report);
			statuses("TRUE");
		}
		synchronized (Office365Handler.class) { // the run waits for the account here until it is stopped
			run(accountId, 5);
			ReportHandler.stopReport(accountId, 5L);
		}
		assertEquals(List.of("STOPPED"), statuses("\"REPORT_ID\" = 5 AND \"REPORT_GENERATION_ID\" > 2"));
		assertEquals(List.of(List.of(0L)), rows("SELECT count(*) FROM \"O365GroupMembers\" WHERE \"IS_DELETED\""));
		run(accountId, 5);
		statuses("TRUE");
		ReportHandler.stopReport(accountId, 5L);
		assertEquals(List.of("STOPPED", "SUCCESS"), statuses("\"REPORT_ID\" = 5 AND \"REPORT_GENERATION_ID\" > 2"));

		sql("DELETE FROM \"O365Groups\" WHERE \"GROUP_ID\" <> '" + ENGINEERING + "'", "UPDATE \"O365Groups\" SET \"GROUP_ID\" = '" + StandIns.GONE_GROUP + "'");
		run(accountId, 5);
		assertEquals(List.of("FAILURE", "STOPPED", "SUCCESS"), statuses("\"REPORT_ID\" = 5 AND \"REPORT_GENERATION_ID\" > 2"));
		assertEquals(List.of(List.of(0L)), rows("SELECT count(*) FROM \"O365GroupMembers\" WHERE \"IS_DELETED\""));
	}

	@Test
	void aReportWhoseAppCannotSignInFailsWithTheSignInError() throws Exception {
		run(StandIns.accountWithUnknownApp(), 1);
		assertEquals(List.of("FAILURE"), statuses("TRUE"));
		assertTrue(rows("SELECT \"ERROR_DETAILS\" FROM \"O365ReportGenerationDetails\"").get(0).get(0).toString().contains("AADSTS700016"));
		assertEquals(0, rows("SELECT * FROM \"O365Users\"").size());
		assertEquals(List.of(List.of(1L)), rows("SELECT \"FAILED_COUNT\" FROM \"O365METrackReports\" WHERE \"REPORT_ID\" = 1"));
	}

	/**
	 * Runs of a report that can collect the changes only (and here, without requests, fails at
	 * once): the first is full, one after a success collects the changes, unless forced.
	 */
	@Test
	void aGenerationCollectsTheChangesOnlyAfterASuccessUnlessForced() throws Exception {
		sql("INSERT INTO \"O365ReportDetails\" (\"REPORT_ID\", \"REPORT_NAME\", \"CLASS_NAME\", \"GENERATION_TYPE\") VALUES (90, 'DELTA', '"
				+ "com.calvodex.o365.server.reports.listener.RestAPIListener', 2)");
		for (boolean force : new boolean[]{false, false, true}) {
			run(accountId, 90, force);
			statuses("TRUE");
			sql("UPDATE \"O365ReportGenerationDetails\" SET \"STATUS\" = 'SUCCESS'");
		}
		assertEquals(List.of(List.of(1), List.of(2), List.of(1)), rows("SELECT \"GENERATION_TYPE\" FROM \"O365ReportGenerationDetails\" ORDER BY \"REPORT_GENERATION_ID\""));
	}

	@Test
	void everyRequestOfTheChainReadsTheAccountsGraphAndARuleDecidesForWhichRows() throws Exception {
		RestAPIRequest skus = ReportHandler.getRestAPIRequestByReportId(8L, accountId);
		RestAPIRequest subscriptions = skus.getChildRequest();
		assertEquals(StandIns.graph() + "v1.0/subscribedSkus", skus.getUrl());
		assertEquals(StandIns.graph() + "v1.0/directory/subscriptions", subscriptions.getUrl());
		assertEquals(StandIns.graph(), subscriptions.getEndpoint());
		assertNull(subscriptions.getChildRequest());

		sql("INSERT INTO \"O365Rules\" VALUES (1, 'r')", "INSERT INTO \"O365Conditions\" VALUES (1, 'userType', 0), (2, 'mail', 11), (3, 'id', 17)",
				"INSERT INTO \"O365RuleConditions\" VALUES (1, 1, 1, NULL), (1, 2, 2, FALSE), (1, 3, 3, TRUE)",
				"INSERT INTO \"O365ConditionValues\" VALUES (1, 'Member'), (1, 'Guest'), (2, '@partner.example')");
		Rule rule = new Rule(1L);
		assertTrue(rule.validate(new JSONObject().put("userType", "Guest").put("id", "u1")));
		assertTrue(rule.validate(new JSONObject().put("userType", "x").put("mail", "d@partner.example").put("id", "u1")));
		assertFalse(rule.validate(new JSONObject().put("userType", "x").put("mail", "d@other.example").put("id", "u1")));
		assertFalse(rule.validate(new JSONObject().put("userType", "Guest").put("id", JSONObject.NULL)));
	}
}
