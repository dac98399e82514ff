package com.calvodex.o365.server.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.Row;
import com.calvodex.o365.server.O365Server;
import com.calvodex.o365.server.StandIns;
import com.calvodex.o365.server.TestDatabase;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.jobs.JobManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Schedule 2 (the users report of the example tenant's account) through the HTTP front, the
 * due-schedule check, and the rules the runs rest on.
 */
class ScheduleHandlerTest {

	static Server server;
	static long account;

	@BeforeAll
	static void start() throws Exception {
		account = StandIns.account();
		TestDatabase.sql("UPDATE \"O365ScheduleVsAccounts\" SET \"O365_ACCOUNT_ID\" = " + account + " WHERE \"SCHEDULE_ID\" = 2",
				"INSERT INTO \"O365Users\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"OBJECT_ID\", \"USER_PRINCIPAL_NAME\") VALUES ('sched-1', " + account + ", 'o-1', 'sched@x.test') ON CONFLICT DO NOTHING");
		server = O365Server.startHttp(0);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	static String post(String method, String body) throws Exception {
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getURI().getPort() + "/api/ScheduleHandler/" + method))
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	/**
	 * Runs the schedule through the front and answers with the ended run's details.
	 */
	static JSONObject run(long scheduleId) throws Exception {
		String auditId = post("runSchedule", "[" + scheduleId + "]");
		for (int i = 0; i < 200; i++) {
			JSONObject details = new JSONObject(post("getScheduleJobDetails", "[" + auditId + "]"));
			if (!"RUNNING".equals(details.getString("STATUS"))) {
				return details;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("Run " + auditId + " did not end");
	}

	static List<Path> files(long scheduleId) throws Exception {
		Path folder = Paths.get(System.getProperty("server.home"), "exports", "schedules", String.valueOf(scheduleId));
		try (Stream<Path> files = Files.exists(folder) ? Files.list(folder) : Stream.empty()) {
			return files.collect(Collectors.toList());
		}
	}

	@Test
	void exportsTheAccountsUsersAndRefusesWithoutRestAccess() throws Exception {
		boolean restEnabled = Office365Handler.getAccountsCache(account).optBoolean("REST_API_AUTH_ENABLED");
		try {
			Office365Handler.enableRestAPIAuth(account, true);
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
			assertTrue(files.get(0).getFileName().toString().matches("ALL_USERS_brightfield\\.onmicrosoft\\.com_\\d{8}_\\d{6}\\.csv"), files.toString());
			List<String> lines = Files.readAllLines(files.get(0));
			assertEquals("Description,The users of the tenant.", lines.get(0));
			assertTrue(lines.get(1).matches("Generation time,\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), lines.get(1));
			assertEquals("HASH_ID,O365_ACCOUNT_ID,OBJECT_ID,DISPLAY_NAME,USER_PRINCIPAL_NAME,O365_USER_TYPE", lines.get(3));
			assertTrue(lines.contains("sched-1," + account + ",o-1,,sched@x.test,"), lines.toString());
			assertEquals(4 + TestDatabase.rows("SELECT 1 FROM \"O365Users\" WHERE \"O365_ACCOUNT_ID\" = " + account).size(), lines.size());

			Office365Handler.enableRestAPIAuth(account, false);
			details = run(2);
			assertEquals("FAILURE", details.getString("STATUS"));
			report = details.getJSONArray("REPORTS").getJSONObject(0);
			assertEquals("FAILURE", report.getString("STATUS"));
			assertEquals("o365.admin.schedule_reports.rest_api_not_enabled", report.getJSONObject("STAGES").getJSONObject("EXPORT").getString("MESSAGE"));
			assertEquals(1, files(2).size());
			assertEquals(1, JobManager.getJobDetails(details.getLong("JOB_ID")).getInt("FAILURE_COUNT"));

			assertEquals("{}", post("getScheduleJobDetails", "[987654]"));
		} finally {
			Office365Handler.enableRestAPIAuth(account, restEnabled);
		}
	}

	@Test
	void runsEnabledSchedulesOnceDueAndMovesThemOn() throws Exception {
		long due = System.currentTimeMillis() - 90 * 60000L, later = System.currentTimeMillis() + 3600000L;
		TestDatabase.sql("INSERT INTO \"O365Schedules\" (\"SCHEDULE_ID\", \"SCHEDULE_NAME\", \"MODULE\", \"EXECUTOR_CLASS\", \"USER_ID\", \"INTERVAL_MINUTES\", \"NEXT_RUN_TIME\", \"ENABLED\") VALUES"
				+ " (901, 'due', 'REPORTS', 'com.calvodex.o365.server.scheduler.ReportsSchedulerExecutor', 1, 60, " + due + ", TRUE),"
				+ " (902, 'later', 'REPORTS', 'com.calvodex.o365.server.scheduler.ReportsSchedulerExecutor', 1, 60, " + later + ", TRUE),"
				+ " (903, 'disabled', 'REPORTS', 'com.calvodex.o365.server.scheduler.ReportsSchedulerExecutor', 1, 60, " + due + ", FALSE)");
		try {
			ScheduleHandler.runDueSchedules();
			assertEquals(List.of(List.of(901L, false, "SUCCESS")), TestDatabase.rows("SELECT \"SCHEDULE_ID\", \"IS_MANUAL\", \"STATUS\" FROM \"O365ScheduleAudit\" WHERE \"SCHEDULE_ID\" > 900"));
			assertEquals(List.of(List.of(due + 120 * 60000L), List.of(later), List.of(due)), TestDatabase.rows("SELECT \"NEXT_RUN_TIME\" FROM \"O365Schedules\" WHERE \"SCHEDULE_ID\" > 900 ORDER BY \"SCHEDULE_ID\""));
		} finally {
			TestDatabase.sql("DELETE FROM \"O365Schedules\" WHERE \"SCHEDULE_ID\" > 900");
		}
	}

	@Test
	void periodsRunFromTheFirstDaysStartToTheLastDaysEnd() {
		long day = 86400000L;
		LocalDate today = LocalDate.now();
		JSONObject local = ScheduleHandler.getDateObject("TODAY", null, 0L);
		assertEquals(today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), local.getLong("START_DATE"));
		assertEquals(local.getLong("START_DATE") + day - 1, local.getLong("END_DATE"));
		assertFalse(local.getBoolean("IS_UTC"));
		JSONObject yesterday = ScheduleHandler.getDateObject("YESTERDAY", null, 0L);
		assertEquals(today.minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), yesterday.getLong("START_DATE"));
		assertEquals(local.getLong("START_DATE") - 1, yesterday.getLong("END_DATE"));
		assertEquals(today.minusDays(6).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), ScheduleHandler.getDateObject("LAST_7_DAYS", null, 0L).getLong("START_DATE"));

		for (long offset : new long[]{330 * 60000L, -600 * 60000L}) {
			long now = System.currentTimeMillis();
			JSONObject shifted = ScheduleHandler.getDateObject("LAST_30_DAYS", TimeZone.getTimeZone("GMT"), offset);
			assertTrue(shifted.getBoolean("IS_UTC"));
			assertEquals(0, (shifted.getLong("START_DATE") + offset) % day);
			assertEquals(0, (shifted.getLong("END_DATE") + 1 + offset) % day);
			assertEquals(30 * day, shifted.getLong("END_DATE") + 1 - shifted.getLong("START_DATE"));
			assertTrue(shifted.getLong("END_DATE") >= now && shifted.getLong("END_DATE") - now < day, "the user's day ends within a day");
		}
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
		Report msol = new Report(1L, 1L);
		msol.setDetails(row, new Row("O365ReportCmdletDetails"));
		assertTrue(msol.isRequiresMsonlineModule() && msol.isCmdletCustomizable() && msol.isAzureChinaNotSupported());
		assertFalse(msol.isRequiresRestAPI() || msol.requiresPremiumLicense());
		assertEquals("custom", msol.description);

		row.set("CLASS_NAME", "com.calvodex.o365.server.reports.listener.RestAPIListener");
		row.set("CUSTOM_DESC", null);
		row.set("DEPRECATION_STATUS", 1);
		row.set("EXTENDED_PROPERTIES", "{\"REQUIRES_AAD_PREMIUM_LICENSE\":true}");
		Report graph = new Report(1L, 1L);
		graph.setDetails(row, null);
		assertTrue(graph.isRequiresRestAPI() && graph.requiresPremiumLicense() && graph.isDeprecated);
		assertFalse(graph.isRequiresMsonlineModule() || graph.isCmdletCustomizable() || graph.isAzureChinaNotSupported());
		assertEquals("d", graph.description);
	}

	@Test
	void aJobFinishesWhenEveryReportEndedAndFailsOnAFailure() {
		ScheduleJob job = new ScheduleJob("s", 1L, 1L, -1L, 1L, true, false);
		assertTrue(job.isFinished());
		job.setTotalCount(2);
		job.increaseSuccessCount();
		job.increaseExportCount();
		assertFalse(job.isFinished());
		job.increaseFailureCount();
		assertTrue(job.isFinished());
		job.updateErrorStatus(0);
		assertFalse(job.isHasError());
		job.updateErrorStatus(1);
		job.updateErrorStatus(0);
		assertTrue(job.isHasError());

		ScheduleJob saved = new ScheduleJob();
		saved.fromJson(job.toJson(null, null));
		assertEquals(List.of(2, 1, 1, 1), List.of(saved.getTotalCount(), saved.getSuccessCount(), saved.getFailureCount(), saved.getExportedCount()));
	}
}
