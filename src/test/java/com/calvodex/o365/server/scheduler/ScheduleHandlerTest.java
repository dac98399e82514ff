/*
 * Tests scheduled report runs over the HTTP front and by direct calls into the scheduler classes.
 * start() binds the StandIns account to every schedule, adds one user and starts the server. run()
 * posts runSchedule and then polls getScheduleJobDetails until the status leaves RUNNING, after
 * which the tests check the audit details, the job counts and the export files under
 * server.home/exports/schedules/<scheduleId>. Other tests call the code directly: the due-schedule
 * pass, date periods, turning saved params into a profile filter, which reports need REST access,
 * report details, and job counting. The tests share one database and one account, so each one
 * undoes its changes in a finally block.
 */
package com.calvodex.o365.server.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.O365Server;
import com.calvodex.o365.server.StandIns;
import com.calvodex.o365.server.TestDatabase;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.jobs.JobManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Schedules 1 (report profile 1) and 2 (the users report) of the example tenant's account through
 * the HTTP front, the due-schedule check, and the rules the runs rest on.
 */
class ScheduleHandlerTest {

	/**
	 * Started once in start() and stopped in stop(), shared by every test.
	 */
	static Server server;
	/**
	 * The id of the StandIns account, which every schedule is linked to in start().
	 */
	static long account;

	@BeforeAll
	static void start() throws Exception {
		account = StandIns.account();
		// If the user row already exists, ON CONFLICT DO NOTHING skips the insert instead of
		// failing, so the users export always has this line to check.
		TestDatabase.sql("UPDATE \"O365ScheduleVsAccounts\" SET \"O365_ACCOUNT_ID\" = " + account,
				"INSERT INTO \"O365Users\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"OBJECT_ID\", \"USER_PRINCIPAL_NAME\") VALUES ('sched-1', " + account + ", 'o-1', 'sched@x.test') ON CONFLICT DO NOTHING");
		// Port 0 lets the system pick a free port, and post() reads it back from the server URI.
		server = O365Server.startHttp(0);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	static String post(String method, String body) throws Exception {
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getURI().getPort() + "/api/ScheduleHandler/" + method))
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
		// Any status other than 200 fails the test, with the response body as the message.
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	/**
	 * Runs the schedule through the front and answers with the ended run's details.
	 */
	static JSONObject run(long scheduleId) throws Exception {
		// The body is a JSON array holding the schedule id, and the answer is the audit id of the
		// run.
		String auditId = post("runSchedule", "[" + scheduleId + "]");
		// Polls at most 200 times, 50 ms apart, which is about ten seconds, and then fails the
		// test.
		for (int i = 0; i < 200; i++) {
			JSONObject details = new JSONObject(post("getScheduleJobDetails", "[" + auditId + "]"));
			if (!"RUNNING".equals(details.getString("STATUS"))) {
				return details;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("Run " + auditId + " did not end");
	}

	static List<Path> clearFiles(long scheduleId) throws Exception {
		for (Path file : files(scheduleId)) {
			Files.delete(file);
		}
		// The listing is taken again after the deletes, so a caller gets back what is left,
		// normally an empty list.
		return files(scheduleId);
	}

	static List<Path> files(long scheduleId) throws Exception {
		Path folder = Paths.get(System.getProperty("server.home"), "exports", "schedules", String.valueOf(scheduleId));
		// A missing folder counts as no files. The try-with-resources closes the directory stream
		// that Files.list opens.
		try (Stream<Path> files = Files.exists(folder) ? Files.list(folder) : Stream.empty()) {
			return files.collect(Collectors.toList());
		}
	}

	@Test
	void exportsTheAccountsUsersAndRefusesWithoutRestAccess() throws Exception {
		// The account's current REST flag is kept so the finally block can restore it.
		boolean restEnabled = Office365Handler.getAccountsCache(account).optBoolean("REST_API_AUTH_ENABLED");
		try {
			Office365Handler.enableRestAPIAuth(account, true);
			// Clearing first means the single file found afterwards can only come from this run.
			clearFiles(2);
			JSONObject details = run(2);
			assertEquals("SUCCESS", details.getString("STATUS"));
			JSONObject report = details.getJSONArray("REPORTS").getJSONObject(0);
			assertEquals("SUCCESS", report.getString("STATUS"));
			assertTrue(report.getJSONObject("STAGES").getJSONObject("EXPORT").getBoolean("COMPLETED"));
			JSONObject job = JobManager.getJobDetails(details.getLong("JOB_ID"));
			assertEquals(1, job.getInt("SUCCESS_COUNT"));
			assertEquals(1, job.getInt("EXPORTED_COUNT"));
			assertFalse(job.getBoolean("HIDDEN"));

			List<Path> files = files(2);
			assertEquals(1, files.size());
			// The name is made of the report name, the account's domain, an 8-digit date and a
			// 6-digit time.
			assertTrue(files.get(0).getFileName().toString().matches("ALL_USERS_brightfield\\.onmicrosoft\\.com_\\d{8}_\\d{6}\\.csv"), files.toString());
			List<String> lines = Files.readAllLines(files.get(0));
			assertEquals("Description,The users of the tenant.", lines.get(0));
			assertTrue(lines.get(1).matches("Generation time,\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), lines.get(1));
			assertEquals("HASH_ID,O365_ACCOUNT_ID,OBJECT_ID,DISPLAY_NAME,USER_PRINCIPAL_NAME,O365_USER_TYPE", lines.get(3));
			// The user added in start() has no DISPLAY_NAME or O365_USER_TYPE, so those fields
			// come out empty.
			assertTrue(lines.contains("sched-1," + account + ",o-1,,sched@x.test,"), lines.toString());
			assertEquals(4 + TestDatabase.rows("SELECT 1 FROM \"O365Users\" WHERE \"O365_ACCOUNT_ID\" = " + account).size(), lines.size());

			// With REST access off, the export stage fails with the message key and writes no
			// file, so the count stays at 1. The job counts one failure.
			Office365Handler.enableRestAPIAuth(account, false);
			details = run(2);
			assertEquals("FAILURE", details.getString("STATUS"));
			report = details.getJSONArray("REPORTS").getJSONObject(0);
			assertEquals("FAILURE", report.getString("STATUS"));
			assertEquals("o365.admin.schedule_reports.rest_api_not_enabled", report.getJSONObject("STAGES").getJSONObject("EXPORT").getString("MESSAGE"));
			assertEquals(1, files(2).size());
			assertEquals(1, JobManager.getJobDetails(details.getLong("JOB_ID")).getInt("FAILURE_COUNT"));

			// An unknown audit id answers an empty JSON object rather than an error.
			assertEquals("{}", post("getScheduleJobDetails", "[987654]"));
		} finally {
			Office365Handler.enableRestAPIAuth(account, restEnabled);
		}
	}

	@Test
	void runsEnabledSchedulesOnceDueAndMovesThemOnAndFailsAProfileWithoutDetails() throws Exception {
		// due lies 90 minutes in the past and later one hour ahead.
		long due = System.currentTimeMillis() - 90 * 60000L, later = System.currentTimeMillis() + 3600000L;
		// This shared fragment gives the executor class, user 1 and an interval of 60 minutes; the
		// next run time and the enabled flag follow it.
		String executor = "'com.calvodex.o365.server.scheduler.ReportProfilesSchedulerExecutor', 1, 60, ";
		// 901 is due and enabled, 902 is enabled but not yet due, and 903 is due but disabled.
		// Only 901 is linked to a report (99) and to the account.
		TestDatabase.sql("INSERT INTO \"O365Schedules\" (\"SCHEDULE_ID\", \"SCHEDULE_NAME\", \"MODULE\", \"EXECUTOR_CLASS\", \"USER_ID\", \"INTERVAL_MINUTES\", \"NEXT_RUN_TIME\", \"ENABLED\") VALUES"
				+ " (901, 'due', 'AUDIT', " + executor + due + ", TRUE), (902, 'later', 'AUDIT', " + executor + later + ", TRUE), (903, 'disabled', 'AUDIT', " + executor + due + ", FALSE)",
				"INSERT INTO \"O365ScheduleVsReports\" VALUES (901, 99)", "INSERT INTO \"O365ScheduleVsAccounts\" VALUES (901, " + account + ")");
		try {
			ScheduleHandler.runDueSchedules();
			List<List<Object>> runs = TestDatabase.rows("SELECT \"AUDIT_ID\", \"SCHEDULE_ID\", \"IS_MANUAL\", \"STATUS\" FROM \"O365ScheduleAudit\" WHERE \"SCHEDULE_ID\" > 900");
			// Exactly one automatic run is recorded, for 901. It fails because report 99 has no
			// profile details.
			assertEquals(List.of(901L, false, "FAILURE"), runs.get(0).subList(1, 4));
			assertEquals(1, runs.size());
			JSONObject report = ScheduleHandler.getScheduleJobDetails((Long) runs.get(0).get(0)).getJSONArray("REPORTS").getJSONObject(0);
			assertEquals("o365.admin.schedule_reports.report_not_found", report.getJSONObject("STAGES").getJSONObject("EXPORT").getString("MESSAGE"));
			// 901 moves forward in 60-minute steps until it is past now: due + 60 is still 30
			// minutes ago, so it ends at due + 120, 30 minutes ahead. 902 and 903 keep their
			// times.
			assertEquals(List.of(List.of(due + 120 * 60000L), List.of(later), List.of(due)), TestDatabase.rows("SELECT \"NEXT_RUN_TIME\" FROM \"O365Schedules\" WHERE \"SCHEDULE_ID\" > 900 ORDER BY \"SCHEDULE_ID\""));
		} finally {
			// These schedules are deleted even when an assertion fails, so later tests see only
			// the original schedules.
			TestDatabase.sql("DELETE FROM \"O365Schedules\" WHERE \"SCHEDULE_ID\" > 900");
		}
	}

	/**
	 * The audit records the export of schedule 1 (report profile 1) of a run shows, those of the
	 * test alone; no file: null.
	 */
	static List<String> exportProfile(String status) throws Exception {
		clearFiles(1);
		JSONObject details = run(1);
		assertEquals(status, details.getString("STATUS"));
		List<Path> files = files(1);
		// Only the description line and lines containing the test's addresses are kept, so audit
		// rows of other tests do not change the comparison.
		return files.isEmpty() ? null : Files.readAllLines(files.get(0)).stream().filter(line -> line.startsWith("Description") || line.contains("@x.test")).collect(Collectors.toList());
	}

	@Test
	void exportsTheProfilesRecordsOfThePeriodWithItsDescriptionAndFailsAsTheProfileOrFileSays() throws Exception {
		// today is the local start of the current day, and day is one day in milliseconds.
		long today = ScheduleHandler.getDateObject("TODAY", null, 0L).getLong("START_DATE"), now = System.currentTimeMillis(), day = 86400000L;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The four records: today for profile 1, three days ago for profile 1, ten days ago for
		// profile 1, and today for profile 2.
		TestDatabase.sql("INSERT INTO \"O365AuditLogs\" (\"O365_ACCOUNT_ID\", \"PROFILE_ID\", \"RECORD_ID\", \"CREATION_TIME\", \"OPERATION\", \"USER_ID\", \"CLIENT_IP\") VALUES"
				+ " (" + account + ", 1, 'sched-today', " + today + ", 'Send', 'alice@x.test', '10.0.0.1'), (" + account + ", 1, 'sched-3d', " + (now - 3 * day) + ", 'MailboxLogin', 'bob@x.test', NULL),"
				+ " (" + account + ", 1, 'sched-old', " + (now - 10 * day) + ", 'Send', 'old@x.test', NULL), (" + account + ", 2, 'sched-p2', " + today + ", 'Send', 'p2@x.test', NULL)");
		// The expected CSV line: the time, the user, the operation, an empty column and the client
		// IP.
		String todayLine = sdf.format(today) + ",alice@x.test,Send,,10.0.0.1";
		try {
			// Without saved params, profile 1's period takes the three-day-old record but not the
			// ten-day-old one, and lists older records first. The profile 2 record is left out.
			assertEquals(List.of("Description,What was done in the mailboxes of the tenant.", sdf.format(now - 3 * day) + ",bob@x.test,MailboxLogin,,", todayLine), exportProfile("SUCCESS"));
			// The single-column row prints as a JSON array such as [42], which is the body
			// getScheduleJobDetails expects.
			JSONObject details = new JSONObject(post("getScheduleJobDetails", TestDatabase.rows("SELECT max(\"AUDIT_ID\") FROM \"O365ScheduleAudit\"").get(0).toString()));
			JSONObject export = details.getJSONArray("REPORTS").getJSONObject(0).getJSONObject("STAGES").getJSONObject("EXPORT");
			assertTrue(export.getBoolean("COMPLETED") && export.getLong("END_TIME") >= export.getLong("START_TIME"), export.toString());

			// A saved DB_TIME_PERIOD of TODAY narrows the export to today's record, and the custom
			// description replaces the profile's own.
			TestDatabase.sql("INSERT INTO \"O365ScheduleParams\" VALUES (1, 1, 'DB_TIME_PERIOD', 'TODAY')", "INSERT INTO \"O365ProfileCustomSettings\" VALUES (1, 'Sent today')");
			assertEquals(List.of("Description,Sent today", todayLine), exportProfile("SUCCESS"));
			// With a NULL custom description, the profile's own description is used again.
			TestDatabase.sql("UPDATE \"O365ProfileCustomSettings\" SET \"CUSTOM_DESCRIPTION\" = NULL");
			assertEquals(List.of("Description,What was done in the mailboxes of the tenant.", todayLine), exportProfile("SUCCESS"));

			// A deprecated profile fails the run before any file is written.
			TestDatabase.sql("UPDATE \"O365ProfileDetails\" SET \"DEPRECATION_STATUS\" = 1 WHERE \"PROFILE_ID\" = 1");
			assertEquals(null, exportProfile("FAILURE"));
			assertFailed("o365.admin.schedule_reports.report_deprecated");
			// The .xls format also fails with no file, yet the export stage is still marked
			// COMPLETED.
			TestDatabase.sql("UPDATE \"O365ProfileDetails\" SET \"DEPRECATION_STATUS\" = 0 WHERE \"PROFILE_ID\" = 1", "UPDATE \"O365Schedules\" SET \"FILE_FORMAT\" = '.xls' WHERE \"SCHEDULE_ID\" = 1");
			assertEquals(null, exportProfile("FAILURE"));
			assertTrue(assertFailed("o365.admin.schedule_reports.unexpected_error").getBoolean("COMPLETED"));
		} finally {
			// Restores the profile, the file format, the params, the custom settings and the
			// test's audit records, so that later runs of schedule 1 see the starting state.
			TestDatabase.sql("UPDATE \"O365ProfileDetails\" SET \"DEPRECATION_STATUS\" = 0 WHERE \"PROFILE_ID\" = 1", "UPDATE \"O365Schedules\" SET \"FILE_FORMAT\" = '.csv' WHERE \"SCHEDULE_ID\" = 1",
					"DELETE FROM \"O365ScheduleParams\"", "DELETE FROM \"O365ProfileCustomSettings\"", "DELETE FROM \"O365AuditLogs\" WHERE \"RECORD_ID\" LIKE 'sched-%'");
		}
	}

	/**
	 * The last run's report failed with the message, and its job counted the failure; its EXPORT stage.
	 */
	static JSONObject assertFailed(String message) throws Exception {
		// The largest AUDIT_ID is taken as the latest run.
		JSONObject details = ScheduleHandler.getScheduleJobDetails((Long) TestDatabase.rows("SELECT max(\"AUDIT_ID\") FROM \"O365ScheduleAudit\"").get(0).get(0));
		JSONObject report = details.getJSONArray("REPORTS").getJSONObject(0);
		assertEquals("FAILURE", report.getString("STATUS"));
		assertEquals(message, report.getJSONObject("STAGES").getJSONObject("EXPORT").getString("MESSAGE"));
		JSONObject job = JobManager.getJobDetails(details.getLong("JOB_ID"));
		// The job must show one failure, no success, and be completed.
		assertEquals(List.of(1, 0, true), List.of(job.getInt("FAILURE_COUNT"), job.getInt("SUCCESS_COUNT"), job.getBoolean("COMPLETED")));
		return report.getJSONObject("STAGES").getJSONObject("EXPORT");
	}

	@Test
	void savedParametersBecomeTheProfilesFilter() throws Exception {
		// Profile 990 has four components. BH has business hours, BH_SET already has
		// IS_BUSINESS_HOURS, OTHER has nothing else, and DB_TIME_PERIOD defaults to YESTERDAY.
		TestDatabase.sql("INSERT INTO \"O365ProfileDetails\" (\"PROFILE_ID\", \"PROFILE_NAME\", \"PROFILE_TYPE\", \"UI_COMPONENTS\") VALUES (990, 'TEST', 2, '[{\"COMPONENT_NAME\": \"BH\", \"BUSINESS_HOURS\": true},"
				+ " {\"COMPONENT_NAME\": \"BH_SET\", \"BUSINESS_HOURS\": true, \"IS_BUSINESS_HOURS\": true}, {\"COMPONENT_NAME\": \"OTHER\"}, {\"COMPONENT_NAME\": \"DB_TIME_PERIOD\", \"DEFAULT_VALUE\": \"YESTERDAY\"}]')");
		ReportProfilesSchedulerExecutor executor = new ReportProfilesSchedulerExecutor();
		// Asia/Kolkata is UTC+5:30, which matches the 330-minute offset used for the expected
		// dates below.
		executor.sdf = new SimpleDateFormat();
		executor.sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
		DataObject params = CommonUtil.getPersistence().constructDataObject();
		// These are the saved params to convert: a business-hours component flag of false,
		// business hours on, and one filter on OPERATION.
		for (String[] param : new String[][]{{"COMP_BUSINESS_HOURS", "false"}, {"BUSINESS_HOURS", "true"}, {"FILTER_ARRAY", "[{\"COLUMN\": \"OPERATION\", \"OPERATOR\": 0, \"VALUE\": \"Send\"}]"}}) {
			Row row = new Row(ScheduleExecutorImpl.PARAMS_TABLE);
			row.set("PARAM_NAME", param[0]);
			row.set("PARAM_VALUE", param[1]);
			params.addRow(row);
		}
		try {
			// Set only around this conversion and reset in finally, so other tests see it off.
			ProductHandler.isESEnabled = true;
			JSONObject details = new JSONObject().put("PROFILE_ID", 990);
			executor.convertToFilter(details, params, ScheduleExecutorImpl.PARAMS_TABLE);
			JSONArray components = details.getJSONArray("UI_COMPONENTS");
			// The first component gets BUSINESS_HOUR_ENABLED true and IS_BUSINESS_HOURS false,
			// while BH_SET keeps its IS_BUSINESS_HOURS true.
			assertEquals(List.of(true, false), List.of(components.getJSONObject(0).getBoolean("BUSINESS_HOUR_ENABLED"), components.getJSONObject(0).getBoolean("IS_BUSINESS_HOURS")));
			assertTrue(components.getJSONObject(1).getBoolean("IS_BUSINESS_HOURS"));
			JSONObject today = ScheduleHandler.getDateObject("TODAY", TimeZone.getTimeZone("GMT"), 330 * 60000L);
			// Both OTHER and DB_TIME_PERIOD are expected to carry today's range in GMT shifted by
			// 330 minutes and marked IS_UTC, not their YESTERDAY default.
			for (int i : new int[]{2, 3}) {
				assertEquals(List.of(today.getLong("START_DATE"), today.getLong("END_DATE"), true),
						List.of(components.getJSONObject(i).getLong("START_TIME"), components.getJSONObject(i).getLong("END_TIME"), components.getJSONObject(i).getBoolean("IS_UTC")));
			}
			assertTrue(details.getBoolean("IS_FILTER"));
			assertEquals("Send", details.getJSONArray("FILTER_ARRAY").getJSONObject(0).getString("VALUE"));
		} finally {
			ProductHandler.isESEnabled = false;
			TestDatabase.sql("DELETE FROM \"O365ProfileDetails\" WHERE \"PROFILE_ID\" = 990");
		}
	}

	@Test
	void periodsRunFromTheFirstDaysStartToTheLastDaysEnd() {
		long day = 86400000L;
		LocalDate today = LocalDate.now();
		JSONObject local = ScheduleHandler.getDateObject("TODAY", null, 0L);
		// Without a time zone, TODAY runs from local midnight to one millisecond before the next
		// midnight and is not marked UTC.
		assertEquals(today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), local.getLong("START_DATE"));
		assertEquals(local.getLong("START_DATE") + day - 1, local.getLong("END_DATE"));
		assertFalse(local.getBoolean("IS_UTC"));
		JSONObject yesterday = ScheduleHandler.getDateObject("YESTERDAY", null, 0L);
		assertEquals(today.minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), yesterday.getLong("START_DATE"));
		// YESTERDAY ends one millisecond before today starts.
		assertEquals(local.getLong("START_DATE") - 1, yesterday.getLong("END_DATE"));
		// Today counts as one of the seven days, so LAST_7_DAYS starts six days back.
		assertEquals(today.minusDays(6).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), ScheduleHandler.getDateObject("LAST_7_DAYS", null, 0L).getLong("START_DATE"));

		// The offsets are +5:30 and -10:00, so both sides of UTC are checked.
		for (long offset : new long[]{330 * 60000L, -600 * 60000L}) {
			long now = System.currentTimeMillis();
			JSONObject shifted = ScheduleHandler.getDateObject("LAST_30_DAYS", TimeZone.getTimeZone("GMT"), offset);
			assertTrue(shifted.getBoolean("IS_UTC"));
			// Each start is a midnight in the shifted clock. For +330 minutes, START_DATE + 330
			// minutes is a whole number of days, so the start falls at 18:30 UTC of the previous
			// day.
			assertEquals(0, (shifted.getLong("START_DATE") + offset) % day);
			assertEquals(0, (shifted.getLong("END_DATE") + 1 + offset) % day);
			// 30 whole days from the first day's start to the last day's end.
			assertEquals(30 * day, shifted.getLong("END_DATE") + 1 - shifted.getLong("START_DATE"));
			assertTrue(shifted.getLong("END_DATE") >= now && shifted.getLong("END_DATE") - now < day, "the user's day ends within a day");
		}
	}

	/**
	 * Every shipped report that runs (one with a class; the tests' own are 90 to 99) can be
	 * scheduled, and only the Microsoft Graph reports need the account's REST access.
	 */
	@Test
	void everyShippedReportCanBeScheduledAndOnlyGraphReportsNeedRestAccess() throws Exception {
		ReportsSchedulerExecutor executor = new ReportsSchedulerExecutor();
		List<Long> needRestAccess = new java.util.ArrayList<>();
		// Each call to scheduleReport must succeed for every listed report. Only the ids whose
		// Report needs the REST API are collected.
		for (List<Object> report : TestDatabase.rows("SELECT \"REPORT_ID\" FROM \"O365ReportDetails\" WHERE \"CLASS_NAME\" IS NOT NULL AND \"REPORT_ID\" NOT BETWEEN 90 AND 99 ORDER BY 1")) {
			if (executor.scheduleReport((Long) report.get(0), account).isRequiresRestAPI()) {
				needRestAccess.add((Long) report.get(0));
			}
		}
		assertEquals(List.of(1L, 2L, 4L, 5L, 6L, 7L, 8L, 10L, 11L, 12L, 13L), needRestAccess);
	}

	@Test
	void reportDetailsSetTheFirstMatchingRequirement() {
		Row row = new Row("O365ReportDetails");
		row.set("DISPLAY_NAME", "Users");
		row.set("DESCRIPTION", "d");
		row.set("CUSTOM_DESC", "custom");
		row.set("IS_SAVED_REPORT", false);
		row.set("DEPRECATION_STATUS", 0);
		row.set("CLASS_NAME", "com.calvodex.o365.server.reports.listener.MSOnlineListener");
		row.set("OBJECT_TYPE", "MS_GRAPH_REPORT");
		row.set("EXTENDED_PROPERTIES", "{\"AZURE_CHINA_NOT_SUPPORTED\":true}");
		// The details row names MSOnlineListener and a cmdlet row is passed, so the report needs
		// the MSOnline module and is cmdlet customizable. The extended property marks Azure China
		// as not supported.
		Report msol = new Report(1L, 1L);
		msol.setDetails(row, new Row("O365ReportCmdletDetails"));
		assertTrue(msol.isRequiresMsonlineModule() && msol.isCmdletCustomizable() && msol.isAzureChinaNotSupported());
		assertFalse(msol.isRequiresRestAPI() || msol.requiresPremiumLicense());
		// CUSTOM_DESC wins over DESCRIPTION when it is set.
		assertEquals("custom", msol.description);

		row.set("CLASS_NAME", "com.calvodex.o365.server.reports.listener.RestAPIListener");
		row.set("CUSTOM_DESC", null);
		row.set("DEPRECATION_STATUS", 1);
		row.set("EXTENDED_PROPERTIES", "{\"REQUIRES_AAD_PREMIUM_LICENSE\":true}");
		Report graph = new Report(1L, 1L);
		// The same row now names RestAPIListener, with no cmdlet row, a deprecation status of 1
		// and the premium-license property. With CUSTOM_DESC null, DESCRIPTION is used.
		graph.setDetails(row, null);
		assertTrue(graph.isRequiresRestAPI() && graph.requiresPremiumLicense() && graph.isDeprecated);
		assertFalse(graph.isRequiresMsonlineModule() || graph.isCmdletCustomizable() || graph.isAzureChinaNotSupported());
		assertEquals("d", graph.description);
	}

	@Test
	void aJobFinishesWhenEveryReportEndedAndFailsOnAFailure() {
		ScheduleJob job = new ScheduleJob("s", 1L, 1L, -1L, 1L, true, false);
		// With a total count of 0, the job counts as finished at once.
		assertTrue(job.isFinished());
		job.setTotalCount(2);
		// An export does not count toward ending, so one success out of two leaves the job running
		// until the failure makes two.
		job.increaseSuccessCount();
		job.increaseExportCount();
		assertFalse(job.isFinished());
		job.increaseFailureCount();
		assertTrue(job.isFinished());
		job.updateErrorStatus(0);
		assertFalse(job.isHasError());
		// Once set by a nonzero status, the error flag stays set after a later 0.
		job.updateErrorStatus(1);
		job.updateErrorStatus(0);
		assertTrue(job.isHasError());

		ScheduleJob saved = new ScheduleJob();
		// A round trip through toJson and fromJson keeps all four counts.
		saved.fromJson(job.toJson(null, null));
		assertEquals(List.of(2, 1, 1, 1), List.of(saved.getTotalCount(), saved.getSuccessCount(), saved.getFailureCount(), saved.getExportedCount()));
		// With 424242 in the place of -1, no matching account is found and no ACCOUNT_NAME is
		// written.
		assertFalse(new ScheduleJob("s", 1L, 1L, 424242L, 1L, true, false).toJson(HDTAuthHandler.getDefaultADSResourceBundle(), null).has("ACCOUNT_NAME"));
	}
}
