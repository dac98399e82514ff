/*
 * Runs management tasks over HTTP on account 1000, whose credentials and app point at the tenant
 * copy served through StandIns, and checks each outcome in the database tables and by reading
 * users back through Graph. input() creates a task input with one object row per value row, run()
 * posts to a ManagementTaskHandler method and parses the execution id from the reply, and end()
 * polls until the run has ended and every object is processed. The tests change the shared tenant
 * and database, so group, role and usage-location asserts read state that other tests may also
 * touch. The interceptor tests replace task 5's interceptor rows and delete them again in finally.
 */
package com.calvodex.o365.server.management;

import static com.calvodex.o365.server.TestDatabase.rows;
import static com.calvodex.o365.server.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.O365Server;
import com.calvodex.o365.server.StandIns;
import com.calvodex.o365.server.TestDatabase;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.msrestapi.token.TokenVendor;
import com.calvodex.o365.server.powershell.O365CredentialProvider.O365Credential;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionInfo;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs of the management tasks through the HTTP front against the Microsoft 365 and PowerShell
 * stand-ins, on an account of the copy of the example tenant, which they change.
 */
class ManagementTaskHandlerTest {

	/**
	 * Object ids in the tenant copy; BOB, CAROL and DAVE are users, while SALES and HELPDESK are
	 * what the group and role tasks take.
	 */
	static final String BOB = "d6c15b8a-ed46-4015-b718-e6a2c3d40420", CAROL = "64d6598e-5147-4355-9719-e5f3c4331bb7", DAVE = "97d2e9b9-7c52-48db-b7d3-8726593cdb49";
	static final String SALES = "de2b9f01-2217-499e-b23e-0869c85a70b7", HELPDESK = "729827e3-9c14-49f7-bb1b-9608f156bbb8";
	static final String BOB_UPN = "bob@" + StandIns.COPY_DOMAIN, CAROL_UPN = "carol@" + StandIns.COPY_DOMAIN, NOBODY_UPN = "nobody@" + StandIns.COPY_DOMAIN;
	/**
	 * Maps each task parameter to its O365MgmtUserInput column; input() uses it to build both
	 * DATA_COLUMNS and the row inserts.
	 */
	static final Map<String, String> COLUMNS = Map.of("UserPrincipalName", "USER_PRINCIPAL_NAME", "ObjectId", "OBJECT_ID", "AddToGroups", "GROUPS", "Mail", "MAIL",
			"DisplayName", "DISPLAY_NAME", "RoleObjectId", "ROLES", "UsageLocation", "USAGE_LOCATION");
	/**
	 * Filled only by the First and Second interceptors, which are installed only in the
	 * interceptor test, so its four expected entries come from that test alone.
	 */
	static final List<String> CALLS = new ArrayList<>();

	static Server server;
	static long account;

	@BeforeAll
	static void start() throws Exception {
		TestDatabase.reset();
		StandIns.graph();
		// An id of its own, so that what the product caches by account id stays apart from the other tests' account.
		account = 1000;
		// The account row holds the admin sign-in used by PowerShell sessions, and the next insert
		// gives the same account the app id and secret used for REST calls.
		sql("INSERT INTO \"O365AccountConfiguration\" (\"O365_ACCOUNT_ID\", \"O365_ACCOUNT\", \"ACCOUNT_NAME\", \"PASSWORD\") VALUES (1000, '" + StandIns.COPY_DOMAIN + "', 'admin@"
				+ StandIns.COPY_DOMAIN + "', 'Admin-pass-1')");
		sql("INSERT INTO \"O365RestAPIDetails\" (\"O365_ACCOUNT_ID\", \"APPLICATION_ID\", \"APPLICATION_SECRET\") VALUES (" + account + ", '" + StandIns.COPY_APP_ID + "', '"
				+ StandIns.APP_SECRET + "')");
		server = O365Server.startHttp(0);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		// Deletes every account row, including account 1001 added by the session test.
		sql("DELETE FROM \"O365AccountConfiguration\"");
	}

	@Test
	void addsUsersToGroupsThenAPolicyTakesOneOutOfItsSecurityGroupsOnly() throws Exception {
		// Task 1 with two rows, both adding a user to SALES.
		long input = input(1, List.of("UserPrincipalName", "ObjectId", "AddToGroups"), List.of(BOB_UPN, BOB, SALES), List.of(CAROL_UPN, CAROL, SALES));
		// The counters are taken before the run so the check after it can expect exactly +2
		// successes and no new failures.
		List<Long> counts = metrack(1);
		long run = run("executeTask", 1, input);
		assertEquals(3L, end(run));
		// Successful objects get the UPN as OBJECT_NAME and status code 2.
		assertEquals(List.of(List.of(BOB_UPN, 2), List.of(CAROL_UPN, 2)), objects(input));
		assertTrue(groups(BOB_UPN).contains("Sales") && groups(CAROL_UPN).contains("Sales"));
		assertEquals(List.of(counts.get(0) + 2, counts.get(1)), metrack(1));
		// getExecutionSummaryByStatus takes the ids object, 1 and the account id, and groups
		// object names by status under ERRORS.
		JSONObject summary = new JSONObject(post("ManagementTaskHandler/getExecutionSummaryByStatus", new JSONArray().put(new JSONObject().put("TASK_INPUT_ID", input)
				.put("TASK_EXECUTION_ID", run)).put(1).put(account)).body());
		assertEquals("[{\"STATUS\":\"Success\",\"COUNT\":2,\"OBJECTS\":[\"" + BOB_UPN + "\",\"" + CAROL_UPN + "\"]}]", summary.getJSONArray("ERRORS").toString());
		assertEquals(run, new JSONObject(post("ManagementTaskHandler/getTaskExecutionDetails", "[" + run + "]").body()).getLong("TASK_EXECUTION_ID"));

		// Policy task 7 runs on BOB as automation; afterwards BOB is still in Sales but not in
		// Engineering, and task 7's counters stay at zero.
		long policyInput = input(7, List.of("ObjectId"), List.of(BOB));
		assertEquals(3L, end(run("executePolicy", 7, new JSONObject().put("TASK_INPUT_ID", policyInput).put("IS_AUTOMATION", true))));
		assertTrue(groups(BOB_UPN).contains("Sales") && !groups(BOB_UPN).contains("Engineering"));
		assertEquals(List.of(0L, 0L), metrack(7));

		// Counts execution rows so the refused request below can be shown to add none.
		int runs = rows("SELECT * FROM \"O365TaskExecutionDetails\"").size();
		HttpResponse<String> noAccount = post("ManagementTaskHandler/executeTask", "[{\"TASK_ID\":1,\"USER_ID\":1,\"VTENANT_ID\":0,\"TASK_INPUT_ID\":" + input + "}]");
		// Without O365_ACCOUNT_ID the call fails with 500, and the JSONException text is the body.
		assertEquals(500, noAccount.statusCode());
		assertEquals("org.json.JSONException: JSONObject[\"O365_ACCOUNT_ID\"] not found.", noAccount.body());
		assertEquals(runs, rows("SELECT * FROM \"O365TaskExecutionDetails\"").size());
	}

	@Test
	void cmdletTasksSetUsersAndGiveTheirSessionBack() throws Exception {
		O365Credential credential = Office365Handler.getCredential(account);
		// The free MSOL session count is taken before the run so the check at the end can show the
		// run gave its session back.
		int free = credential.getFreeSessionCount(SessionType.MSOL);
		// Task 5 sets UsageLocation for one existing user and for NOBODY_UPN, which the tenant
		// does not have.
		long input = input(5, List.of("UserPrincipalName", "UsageLocation"), List.of(CAROL_UPN, "NO"), List.of(NOBODY_UPN, "NO"));
		assertEquals(3L, end(run("executeTask", 5, input)));
		assertEquals("NO", user(CAROL, "usageLocation"));
		// The missing user's row fails with -99, and its extended properties carry the "does not
		// exist" message.
		assertEquals(List.of(List.of(CAROL_UPN, 2), List.of(NOBODY_UPN, -99)), objects(input));
		assertTrue(rows("SELECT \"EXTENDED_PROPERTIES\" FROM \"O365MgmtTaskInputVsObjs\" WHERE \"TASK_INPUT_ID\" = " + input).toString()
				.contains("Resource '" + NOBODY_UPN + "' does not exist"));
		assertEquals(free, credential.getFreeSessionCount(SessionType.MSOL));

		// Task 6 on DAVE and CAROL; the update then sets status 0 on the row inserted last (CAROL,
		// the highest generation id).
		long blocked = input(6, List.of("ObjectId"), List.of(DAVE), List.of(CAROL));
		sql("UPDATE \"O365MgmtTaskInputVsObjs\" SET \"STATUS_CODE\" = 0 WHERE \"TASK_INPUT_ID\" = " + blocked + " AND \"OBJECT_GENERATION_ID\" = (SELECT max(\"OBJECT_GENERATION_ID\")"
				+ " FROM \"O365MgmtTaskInputVsObjs\" WHERE \"TASK_INPUT_ID\" = " + blocked + ")");
		assertEquals(3L, end(run("executeTask", 6, blocked)));
		assertEquals(false, user(DAVE, "accountEnabled"));
		// The row set to 0 is not run: it keeps no object name and keeps code 0, while DAVE is
		// disabled with code 2.
		assertEquals(List.of(List.of(DAVE, 2), List.of("-", 0)), objects(blocked));
		assertEquals(List.of(1L, 1L), metrack(6));
	}

	@Test
	void graphTasksRemoveInviteAndGiveRolesAndARowWithoutGroupsBreaksARule() throws Exception {
		// Value map 7 maps SALES under RemoveFromGroups, and run() passes it as VALUE_MAP_ID so
		// task 2 removes DAVE from Sales.
		sql("INSERT INTO \"O365MgmtTaskValueMap\" VALUES (7, 'RemoveFromGroups', 'o365.audit.param_name.remove_from_groups', '" + SALES + "', 'Sales')");
		long remove = input(2, List.of("ObjectId"), List.of(DAVE));
		assertEquals(3L, end(run("executeTask", 2, new JSONObject().put("TASK_INPUT_ID", remove).put("VALUE_MAP_ID", 7))));
		// After the removal, memberOf returns nothing at all for DAVE.
		assertEquals(Set.of(), groups(DAVE));
		assertTrue(rows("SELECT \"EXTENDED_PROPERTIES\" FROM \"O365MgmtTaskInputVsObjs\" WHERE \"TASK_INPUT_ID\" = " + remove).toString().contains("[[\"Sales\",\"o365.mgmt.common.success\"]]"));

		// Task 3 invites by Mail and DisplayName; the run writes the guest's object id and its
		// #EXT# UPN back into the user input row, which the join through OBJECT_GENERATION_ID
		// reads.
		long invite = input(3, List.of("Mail", "DisplayName"), List.of("dave@partner.example", "Dave Guest"));
		assertEquals(3L, end(run("executeTask", 3, invite)));
		assertEquals(List.of(List.of(DAVE, "dave_partner.example#EXT#@" + StandIns.COPY_DOMAIN)),
				rows("SELECT \"OBJECT_ID\", \"USER_PRINCIPAL_NAME\" FROM \"O365MgmtUserInput\" u JOIN \"O365MgmtTaskInputVsObjs\" o USING (\"OBJECT_GENERATION_ID\") WHERE \"TASK_INPUT_ID\" = " + invite));

		// Task 4 gives BOB the HELPDESK role, and groups() sees it because memberOf also lists
		// directory roles.
		long roles = input(4, List.of("ObjectId", "RoleObjectId"), List.of(BOB, HELPDESK));
		assertEquals(3L, end(run("executeTask", 4, roles)));
		assertTrue(groups(BOB_UPN).contains("Helpdesk Administrator"));

		// The row has no GROUPS value, so it fails with -99 and a type 1 message naming the
		// missing mandatory attribute.
		long noGroups = input(1, List.of("UserPrincipalName", "ObjectId", "AddToGroups"), List.of(CAROL_UPN, CAROL));
		assertEquals(3L, end(run("executeTask", 1, noGroups)));
		assertEquals(List.of(List.of(CAROL_UPN, -99)), objects(noGroups));
		assertTrue(rows("SELECT \"EXTENDED_PROPERTIES\" FROM \"O365MgmtTaskInputVsObjs\" WHERE \"TASK_INPUT_ID\" = " + noGroups).toString()
				.contains("\"MESSAGE\":[\"o365.mgmt.error_msg.error.mandatory_attib_missing\"],\"STATUS_TYPE\":1"));
	}

	@Test
	void stoppingARunningTaskMarksTheRowsNotReachedAndUnknownRunsAreLeftAlone() throws Exception {
		// Creates an input with no rows; the next statement adds 300 rows that all point at a
		// group id the tenant lacks, so the run is still busy when stopTask arrives.
		long input = input(1, List.of("UserPrincipalName", "ObjectId", "AddToGroups"));
		sql("WITH u AS (INSERT INTO \"O365MgmtUserInput\" (\"USER_PRINCIPAL_NAME\", \"OBJECT_ID\", \"GROUPS\") SELECT 'u' || g, '" + BOB + "', 'no-such-group'"
				+ " FROM generate_series(1, 300) g RETURNING \"OBJECT_GENERATION_ID\") INSERT INTO \"O365MgmtTaskInputVsObjs\" (\"TASK_INPUT_ID\", \"OBJECT_GENERATION_ID\", \"STATUS_CODE\")"
				+ " SELECT " + input + ", \"OBJECT_GENERATION_ID\", 1 FROM u");
		long run = run("executeTask", 1, input);
		// The argument list is [1, 1, account]; while the run is live this returns it.
		JSONObject live = new JSONObject(post("TaskStatusHandler/getTaskStatusForUser", "[1,1," + account + "]").body());
		assertEquals(run, live.getLong("TASK_EXECUTION_ID"));
		assertEquals(200, post("ManagementTaskHandler/stopTask", "[" + run + "]").statusCode());
		// After the stop the run ends with code 4, and getTaskStatusForUser then answers "null".
		assertEquals(4L, end(run));
		assertEquals("null", post("TaskStatusHandler/getTaskStatusForUser", "[1,1," + account + "]").body());
		List<List<Object>> counts = rows("SELECT \"STATUS_CODE\", \"IS_PROCESSED\", count(*) FROM \"O365MgmtTaskInputVsObjs\" WHERE \"TASK_INPUT_ID\" = " + input + " GROUP BY 1, 2");
		// Every row ends processed, with code 4 or -99; more than 250 rows at code 4 shows the
		// stop came before most of them were run.
		assertTrue(counts.stream().allMatch(row -> row.get(1).equals(true) && (row.get(0).equals(4) || row.get(0).equals(-99))), counts.toString());
		assertTrue(counts.stream().anyMatch(row -> row.get(0).equals(4) && (Long) row.get(2) > 250), counts.toString());

		// Stopping an unknown execution id still answers 200, and its details answer "null".
		assertEquals(200, post("ManagementTaskHandler/stopTask", "[99999]").statusCode());
		assertEquals("null", post("ManagementTaskHandler/getTaskExecutionDetails", "[99999]").body());
		// Task 4 with a role id that does not exist; after this run ends with 3,
		// TaskStatusHandler/stopTask moves its status to 4.
		long finished = run("executeTask", 4, input(4, List.of("ObjectId", "RoleObjectId"), List.of(CAROL, "not-a-role")));
		assertEquals(3L, end(finished));
		post("TaskStatusHandler/stopTask", "[" + finished + "]");
		assertEquals(4L, end(finished));
	}

	@Test
	void aWaitingTaskLeavesTheQueueWithoutTheSessionsOthersHold() throws Exception {
		O365Credential credential = Office365Handler.getCredential(account);
		List<SessionInfo> held = new ArrayList<>();
		// Takes every free MSOL session of the account so the task 5 run cannot get one and has to
		// wait.
		for (int i = credential.getFreeSessionCount(SessionType.MSOL); i > 0; i--) {
			held.add(PSNativeHandler.acquireSessions(credential, true, SessionType.MSOL));
		}
		try {
			long input = input(5, List.of("UserPrincipalName", "UsageLocation"), List.of(CAROL_UPN, "FI"));
			long run = run("executeTask", 5, input);
			// Gives the run time to enter the wait before it is stopped.
			Thread.sleep(500);
			post("ManagementTaskHandler/stopTask", "[" + run + "]");
			assertEquals(4L, end(run));
			// The waiting run touched no row: no object name and code 4. The free count stays 0,
			// so stopping did not release the sessions this test holds.
			assertEquals(List.of(List.of("-", 4)), objects(input));
			assertEquals(0, credential.getFreeSessionCount(SessionType.MSOL));
		} finally {
			// Releases the held sessions so later task 5 runs can get them.
			held.forEach(SessionInfo::releaseSession);
		}
	}

	@Test
	void aSessionThatCannotOpenStopsTheRunAndFailsItsRows() throws Exception {
		// Account 1001 uses the same tenant but signs in as NOBODY_UPN with password "x", so its
		// session cannot open.
		long other = 1001;
		sql("INSERT INTO \"O365AccountConfiguration\" (\"O365_ACCOUNT_ID\", \"O365_ACCOUNT\", \"ACCOUNT_NAME\", \"PASSWORD\") VALUES (1001, '" + StandIns.COPY_DOMAIN + "', '" + NOBODY_UPN
				+ "', 'x')");
		long input = input(5, List.of("UserPrincipalName", "UsageLocation"), List.of(CAROL_UPN, "FI"), List.of(BOB_UPN, "FI"));
		// The O365_ACCOUNT_ID in the request overrides run()'s default account.
		long run = run("executeTask", 5, new JSONObject().put("TASK_INPUT_ID", input).put("O365_ACCOUNT_ID", other));
		assertEquals(4L, end(run));
		String message = (String) rows("SELECT \"STATUS_MSG\" FROM \"O365TaskExecutionDetails\" WHERE \"TASK_EXECUTION_ID\" = " + run).get(0).get(0);
		// The run's status message carries the sign-in error, which starts with the AADSTS code
		// prefix.
		assertTrue(message.startsWith("AADSTS"), message);
		assertEquals(List.of(List.of("-", -99), List.of("-", -99)), objects(input));
	}

	@Test
	void aResumedRunRunsTheRowsPausedUnderItsScheduleAndEndsTheSchedule() throws Exception {
		long input = input(5, List.of("UserPrincipalName", "UsageLocation"), List.of(CAROL_UPN, "DE"));
		// Creates a schedule; the rows are then set to code 18, processed, under that schedule, so
		// only a resume of that schedule picks them up.
		Long schedule = DelayTaskUtil.createDelayedTask(1L, null);
		sql("UPDATE \"O365MgmtTaskInputVsObjs\" SET \"STATUS_CODE\" = 18, \"IS_PROCESSED\" = TRUE, \"SCHEDULE_ID\" = " + schedule + " WHERE \"TASK_INPUT_ID\" = " + input);
		// Builds the run details the way the handler does, adds IS_RESUME and SCHEDULE_ID, and
		// queues the task directly, not over HTTP.
		JSONObject details = ManagementTaskHandler.getTaskDetails(new JSONObject().put("O365_ACCOUNT_ID", account).put("TASK_ID", 5).put("USER_ID", 1).put("VTENANT_ID", 0)
				.put("TASK_INPUT_ID", input)).put("IS_RESUME", true).put("SCHEDULE_ID", schedule);
		ManagementTask task = (ManagementTask) ManagementThreadPool.addTaskToQueue(details);
		assertEquals(3L, end(task.taskExecutionId));
		assertEquals("DE", user(CAROL, "usageLocation"));
		// The resumed row ends with code 2 and its SCHEDULE_ID cleared, and the schedule itself is
		// disabled.
		assertEquals(List.of(List.of(2, false)), rows("SELECT \"STATUS_CODE\", \"SCHEDULE_ID\" IS NOT NULL FROM \"O365MgmtTaskInputVsObjs\" WHERE \"TASK_INPUT_ID\" = " + input));
		assertEquals(List.of(List.of(false)), rows("SELECT \"IS_ENABLED\" FROM \"O365MgmtDelayedTasks\" WHERE \"SCHEDULE_ID\" = " + schedule));
	}

	@Test
	void interceptorsRunByPriorityAndARefusedRowIsNotRun() throws Exception {
		// Each interceptor row gives the task, the class and a priority; First has 2 and Second
		// has 1, and CALLS shows First running first for each row.
		sql("DELETE FROM \"O365MgmtTaskInterceptor\" WHERE \"TASK_ID\" = 5",
				"INSERT INTO \"O365MgmtTaskInterceptor\" VALUES (5, '" + First.class.getName() + "', 2), (5, '" + Second.class.getName() + "', 1)");
		try {
			long input = input(5, List.of("UserPrincipalName", "UsageLocation"), List.of(BOB_UPN, "US"), List.of(CAROL_UPN, "US"));
			assertEquals(3L, end(run("executeTask", 5, input)));
			// BOB ends with CA instead of the US given, because First overwrites UsageLocation.
			assertEquals("CA", user(BOB, "usageLocation"));
			// CAROL is refused with code 10, yet both interceptors' modify calls ran for her row
			// too, which makes four calls.
			assertEquals(List.of(List.of(BOB_UPN, 2), List.of(CAROL_UPN, 10)), objects(input));
			assertEquals(List.of("first", "second", "first", "second"), CALLS);
		} finally {
			sql("DELETE FROM \"O365MgmtTaskInterceptor\" WHERE \"TASK_ID\" = 5");
		}
	}

	@Test
	void aHandlerThatCannotLoadAuthorizesNoRowAndOneThatThrowsFailsTheRowsLeft() throws Exception {
		// A class name that cannot be loaded leaves the row refused with code 10 instead of run.
		sql("DELETE FROM \"O365MgmtTaskInterceptor\" WHERE \"TASK_ID\" = 5", "INSERT INTO \"O365MgmtTaskInterceptor\" VALUES (5, 'com.example.Missing', 1)");
		try {
			long refused = input(5, List.of("UserPrincipalName", "UsageLocation"), List.of(CAROL_UPN, "GB"));
			assertEquals(3L, end(run("executeTask", 5, refused)));
			assertEquals(List.of(List.of(CAROL_UPN, 10)), objects(refused));
			// With Failing, every row fails with -99 and none gets an object name.
			sql("UPDATE \"O365MgmtTaskInterceptor\" SET \"HANDLER_CLASS\" = '" + Failing.class.getName() + "' WHERE \"TASK_ID\" = 5");
			long failed = input(5, List.of("UserPrincipalName", "UsageLocation"), List.of(CAROL_UPN, "GB"), List.of(BOB_UPN, "GB"));
			assertEquals(3L, end(run("executeTask", 5, failed)));
			assertEquals(List.of(List.of("-", -99), List.of("-", -99)), objects(failed));
		} finally {
			sql("DELETE FROM \"O365MgmtTaskInterceptor\" WHERE \"TASK_ID\" = 5");
		}
	}

	@Test
	void aSavedJobKeepsItsTotalAndAJobOfAnAccountNoLongerThereHasNoAccountName() {
		// The job is built from ids with no matching row among the accounts inserted here, and its
		// total is set to 5.
		ManagementJob job = new ManagementJob("t", 1L, 424242L, 1L, 1L, true);
		job.setTotal(5L);
		ManagementJob saved = new ManagementJob();
		// A round trip through toJson and fromJson keeps the total.
		saved.fromJson(job.toJson(null, null));
		assertEquals(5L, saved.getTotal());
		// Given a resource bundle, toJson leaves ACCOUNT_NAME out for this job.
		assertFalse(job.toJson(HDTAuthHandler.getDefaultADSResourceBundle(), null).has("ACCOUNT_NAME"));
	}

	@Test
	void slotsPerModuleAndCmdletQuoting() throws Exception {
		// Task 1 needs no PowerShell session, task 5 needs an MSOL session, and task 6 needs an
		// AZURE session, which is taken from its modules without getRequiredModules.
		assertEquals(0, TaskUtils.getRequiredSessions(TaskUtils.getRequiredModules(TaskUtils.getModules(TaskUtils.getOperationDetailsForTask(1, account, 1))), null).length);
		assertEquals(List.of(SessionType.MSOL), List.of(TaskUtils.getRequiredSessions(TaskUtils.getRequiredModules(TaskUtils.getModules(TaskUtils.getOperationDetailsForTask(5, account, 1))), null)));
		assertEquals(List.of(SessionType.AZURE), List.of(TaskUtils.getRequiredSessions(TaskUtils.getModules(TaskUtils.getOperationDetailsForTask(6, account, 1)), null)));

		JSONObject operation = new JSONObject().put("COMMAND", "Set-MsolUser").put("SUB_OPERATION_TYPE", 2).put("PARAMETERS", new JSONArray()
				.put(new JSONObject().put("PARAM_NAME", "UserPrincipalName").put("DATA_TYPE", 2000)).put(new JSONObject().put("PARAM_NAME", "BlockCredential").put("DATA_TYPE", 3000))
				.put(new JSONObject().put("PARAM_NAME", "Title").put("DATA_TYPE", 2000)).put(new JSONObject().put("PARAM_NAME", "City").put("DEFAULT_VALUE", "Leeds")));
		var cmdlet = new com.calvodex.o365.server.management.task.operation.suboperation.cmdlet.MsolCmdletImpl(5L, operation.toString(), null, false);
		// City (index 3) is ignored, so its default "Leeds" is not emitted; Title is missing from
		// the row and is left out.
		cmdlet.getParameterList().get(3).setIgnored(true);
		// Strings are single-quoted with an inner quote doubled, and the type 3000 value "TRUE"
		// becomes $true.
		assertEquals("Set-MsolUser -UserPrincipalName 'o''neil@x' -BlockCredential $true",
				cmdlet.constructCmdlet(new JSONObject().put("UserPrincipalName", "o'neil@x").put("BlockCredential", "TRUE"), new JSONObject()));
	}

	/**
	 * Runs first (priority 2): sets the usage location to CA.
	 */
	public static class First extends TaskInterceptor {
		@Override
		public boolean modifyCmdletParamsForExecution(JSONObject row) {
			CALLS.add("first");
			row.put("UsageLocation", "CA");
			return true;
		}
	}

	/**
	 * Runs second: refuses carol.
	 */
	public static class Second extends TaskInterceptor {
		@Override
		public boolean modifyCmdletParamsForExecution(JSONObject row) {
			CALLS.add("second");
			return true;
		}

		@Override
		public boolean isAuthorized(JSONObject row, Long taskId, Long userId, Long accountId, String object) {
			return !CAROL_UPN.equals(row.optString("UserPrincipalName"));
		}
	}

	/**
	 * Fails every row it is given.
	 */
	public static class Failing extends TaskInterceptor {
		@Override
		public boolean modifyCmdletParamsForExecution(JSONObject row) throws Exception {
			throw new Exception("no row");
		}
	}

	/**
	 * A new input of the task: the parameters' columns, and an object (status 1) for each row of
	 * values.
	 */
	@SafeVarargs
	static long input(long taskId, List<String> parameters, List<String>... rows) throws Exception {
		JSONArray columns = new JSONArray();
		// DATA_COLUMNS lists the parameters in the given order; each value row must follow the
		// same order.
		parameters.forEach(parameter -> columns.put(new JSONObject().put("TABLE", "O365MgmtUserInput").put("COLUMN", COLUMNS.get(parameter)).put("PARAMETER", parameter)));
		// RETURNING gives the new TASK_INPUT_ID; with no value rows the input has no objects,
		// which the stop test relies on before adding its own.
		long input = (Long) rows("INSERT INTO \"O365MgmtTaskInput\" (\"TASK_ID\", \"O365_ACCOUNT_ID\", \"DATA_COLUMNS\") VALUES (" + taskId + ", " + account + ", '" + columns
				+ "') RETURNING \"TASK_INPUT_ID\"").get(0).get(0);
		for (List<String> row : rows) {
			StringBuilder names = new StringBuilder(), values = new StringBuilder();
			for (int i = 0; i < row.size(); i++) {
				names.append(i > 0 ? ", " : "").append('"').append(COLUMNS.get(parameters.get(i))).append('"');
				values.append(i > 0 ? ", '" : "'").append(row.get(i)).append('\'');
			}
			// One statement inserts the user row and links it to the input with status code 1, the
			// code the runs here pick up.
			sql("WITH u AS (INSERT INTO \"O365MgmtUserInput\" (" + names + ") VALUES (" + values + ") RETURNING \"OBJECT_GENERATION_ID\") INSERT INTO \"O365MgmtTaskInputVsObjs\""
					+ " (\"TASK_INPUT_ID\", \"OBJECT_GENERATION_ID\", \"STATUS_CODE\") SELECT " + input + ", \"OBJECT_GENERATION_ID\", 1 FROM u");
		}
		return input;
	}

	static long run(String method, long taskId, long input) throws Exception {
		return run(method, taskId, new JSONObject().put("TASK_INPUT_ID", input));
	}

	/**
	 * Starts a run of the task as the administrator; its execution id.
	 */
	static long run(String method, long taskId, JSONObject request) throws Exception {
		// Defaults to the admin user, vtenant 0 and this test's account; the request's keys are
		// copied over these, so they can replace any of them.
		JSONObject body = new JSONObject().put("O365_ACCOUNT_ID", account).put("TASK_ID", taskId).put("USER_ID", 1).put("VTENANT_ID", 0);
		request.keySet().forEach(key -> body.put(key, request.get(key)));
		HttpResponse<String> response = post("ManagementTaskHandler/" + method, new JSONArray().put(body));
		// The reply is the queued task's toString as a JSON string, and the regex pulls
		// taskExecutionId out of it.
		Matcher run = Pattern.compile("^\"ManagementTask\\{taskId=" + taskId + ", .*, taskExecutionId=(\\d+)}\"$").matcher(response.body());
		assertTrue(run.matches(), response.body());
		return Long.parseLong(run.group(1));
	}

	/**
	 * The run's status code once it has ended (3 or 4) and every object of its input is processed.
	 */
	static long end(long run) throws Exception {
		// Polls up to 200 times at 50 ms, so a run that has not ended after about 10 seconds fails
		// the test.
		for (int i = 0; i < 200; i++) {
			// Reads the run's status together with the number of its input's objects still not
			// processed.
			List<Object> status = rows("SELECT \"STATUS_CODE\", (SELECT count(*) FROM \"O365MgmtTaskInputVsObjs\" o WHERE o.\"TASK_INPUT_ID\" = e.\"TASK_INPUT_ID\" AND NOT \"IS_PROCESSED\")"
					+ " FROM \"O365TaskExecutionDetails\" e WHERE \"TASK_EXECUTION_ID\" = " + run).get(0);
			// A status of 3 counts only once TaskStatusHandler no longer reports the run, while 4
			// counts at once; either way every object must be processed.
			if ((status.get(0).equals(3L) && !TaskStatusHandler.isTaskRunning(run) || status.get(0).equals(4L)) && status.get(1).equals(0L)) {
				return (Long) status.get(0);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("Run " + run + " did not end");
	}

	/**
	 * Each object's name ("-" for one not run) and status code.
	 */
	static List<List<Object>> objects(long input) throws Exception {
		// Rows come back in generation-id order, which is the order input() inserted them.
		return rows("SELECT coalesce(\"OBJECT_NAME\", '-'), \"STATUS_CODE\" FROM \"O365MgmtTaskInputVsObjs\" WHERE \"TASK_INPUT_ID\" = " + input + " ORDER BY \"OBJECT_GENERATION_ID\"");
	}

	/**
	 * The task's counts of objects done and failed.
	 */
	static List<Long> metrack(long taskId) throws Exception {
		List<List<Object>> counts = rows("SELECT \"SUCCESS_COUNT\", \"FAILED_COUNT\" FROM \"O365METrackTasks\" WHERE \"TASK_ID\" = " + taskId);
		// A task with no tracking row counts as zero done and zero failed.
		return counts.isEmpty() ? List.of(0L, 0L) : List.of((Long) counts.get(0).get(0), (Long) counts.get(0).get(1));
	}

	/**
	 * The names of the user's groups and directory roles, as Graph gives them.
	 */
	static Set<String> groups(String user) throws Exception {
		Set<String> names = new TreeSet<>();
		// memberOf returns both groups and directory roles, so a role's display name shows up here
		// as well.
		graph("users/" + user + "/memberOf").getJSONArray("value").forEach(group -> names.add(((JSONObject) group).getString("displayName")));
		return names;
	}

	static Object user(String id, String property) throws Exception {
		return graph("users/" + id + "?$select=" + property).get(property);
	}

	/**
	 * A Graph read of the tenant copy, with a new token of its app.
	 */
	static JSONObject graph(String path) throws Exception {
		// Gets a new app token from the tenant copy on every call.
		String token = TokenVendor.getAppToken(StandIns.COPY_DOMAIN, StandIns.COPY_APP_ID, StandIns.APP_SECRET, StandIns.graph(), "AzureCloud").getString("access_token");
		return new JSONObject(EntityUtils.toString(RequestHandler.makeRequest(StandIns.graph() + "v1.0/" + path, token, "GET").getEntity()));
	}

	static HttpResponse<String> post(String path, Object arguments) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getURI().getPort() + "/api/" + path))
				.POST(HttpRequest.BodyPublishers.ofString(arguments.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}
}
