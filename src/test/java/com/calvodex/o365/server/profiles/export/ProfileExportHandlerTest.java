/*
 * Tests business-hour classification and the filtered CSV export of one profile's audit records.
 * at() turns a local wall-clock time into epoch milliseconds in the JVM's zone, so record times
 * and business-hour checks agree whatever zone the machine uses. export() runs exportAsFile with a
 * fixed OPERATION = Send filter and reads back the first column of the CSV. The second test
 * inserts five rows, varies BUSINESS_HOUR_TYPE and UI_COMPONENTS, and deletes account 777's rows
 * in finally.
 */
package com.calvodex.o365.server.profiles.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.O365Server;
import com.calvodex.o365.server.TestDatabase;
import com.calvodex.o365.server.export.ReportExporter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProfileExportHandlerTest {

	static long at(String localTime) {
		return LocalDateTime.parse(localTime).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	@Test
	void businessHoursRunFromTheFirstDaysStartToTheLastDaysEnd() {
		String hours = ProfileExportHandler.DEFAULT_BUSINESS_HOURS;
		// These boundary cases pin the default. On the first day 09:00 is inside and 08:59:59 is
		// not; on the last day 17:59:59 is inside and 18:00 is not; a Saturday is outside.
		assertTrue(ProfileExportHandler.isBusinessHour(at("2024-06-03T09:00"), hours));
		assertTrue(ProfileExportHandler.isBusinessHour(at("2024-06-07T17:59:59"), hours));
		assertFalse(ProfileExportHandler.isBusinessHour(at("2024-06-03T08:59:59"), hours));
		assertFalse(ProfileExportHandler.isBusinessHour(at("2024-06-07T18:00"), hours));
		assertFalse(ProfileExportHandler.isBusinessHour(at("2024-06-08T10:00"), hours));
		// A custom string in the same day-range and time-range form puts Saturday 10:00 inside.
		assertTrue(ProfileExportHandler.isBusinessHour(at("2024-06-08T10:00"), "sat-sun 10:00-12:00"));
	}

	/**
	 * The users of the records an export of profile 1's records of account 777 shows.
	 */
	static List<String> export(int businessHourType, JSONArray components) throws Exception {
		// Every export writes to the same file, so each call overwrites the previous result.
		Path folder = Paths.get(System.getProperty("server.home"), "exports", "profile-test");
		ReportExporter.ExportConfig config = new ReportExporter.ExportConfig("Test", 1L, true, true).setExportType(".csv").setFilePath(folder.toString(), "records");
		new ProfileExportHandler().exportAsFile(new JSONObject().put("O365_ACCOUNT_ID", 777).put("PROFILE_ID", 1).put("USER_ID", 1).put("BUSINESS_HOUR_TYPE", businessHourType)
				.put("UI_COMPONENTS", components).put("IS_FILTER", true).put("FILTER_ARRAY", new JSONArray("[{\"COLUMN\": \"OPERATION\", \"OPERATOR\": 0, \"VALUE\": \"Send\"}]"))
				.put("COLUMNS", new JSONArray("[{\"COLUMN_NAME\": \"USER_ID\", \"DISPLAY_NAME\": \"o365.audit.column.user\"}, {\"COLUMN_NAME\": \"OPERATION\", \"DISPLAY_NAME\": \"x\"}]")), config);
		List<String> lines = Files.readAllLines(folder.resolve("records.csv"));
		// The header is the second line. The key o365.audit.column.user is written as User, while
		// the display name x stays x.
		assertEquals("User,x", lines.get(1));
		// Data lines start at index 2; only the user column is kept, in file order.
		return lines.subList(2, lines.size()).stream().map(line -> line.split(",")[0]).collect(Collectors.toList());
	}

	@Test
	void keepsTheRecordsInOrOutOfBusinessHoursThatPassTheFilters() throws Exception {
		O365Server.initDatabase();
		// r4 fails the Send filter and r5 belongs to profile 2, so neither can appear. r1 is
		// Monday 10:00 (inside hours), while r2 (Monday 20:00) and r3 (Saturday 10:00) are
		// outside.
		TestDatabase.sql("INSERT INTO \"O365AuditLogs\" (\"O365_ACCOUNT_ID\", \"PROFILE_ID\", \"RECORD_ID\", \"CREATION_TIME\", \"OPERATION\", \"USER_ID\") VALUES"
				+ " (777, 1, 'r1', " + at("2024-06-03T10:00") + ", 'Send', 'monday-10'), (777, 1, 'r2', " + at("2024-06-03T20:00") + ", 'Send', 'monday-20'),"
				+ " (777, 1, 'r3', " + at("2024-06-01T10:00") + ", 'Send', 'saturday-10'), (777, 1, 'r4', " + at("2024-06-03T11:00") + ", 'MailboxLogin', 'login'),"
				+ " (777, 2, 'r5', " + at("2024-06-03T12:00") + ", 'Send', 'other-profile')");
		try {
			// Type 1 keeps every remaining record, type 2 only the one inside hours, and type 3
			// only those outside. The results are listed by creation time, and the Saturday record
			// is the earliest.
			assertEquals(List.of("saturday-10", "monday-10", "monday-20"), export(1, new JSONArray()));
			assertEquals(List.of("monday-10"), export(2, new JSONArray()));
			assertEquals(List.of("saturday-10", "monday-20"), export(3, new JSONArray()));
			// An out-of-hours component with type 1 gives the same rows as type 3. With type 2,
			// the in-hours row still comes back.
			JSONArray outOfHours = new JSONArray().put(new JSONObject().put("BUSINESS_HOURS", true).put("BUSINESS_HOUR_ENABLED", true).put("IS_BUSINESS_HOURS", false));
			assertEquals(List.of("saturday-10", "monday-20"), export(1, outOfHours));
			assertEquals(List.of("monday-10"), export(2, outOfHours));
			// A window that ends Monday 19:59 keeps the 10:00 record and drops both the 20:00
			// record and the earlier Saturday one.
			JSONArray monday = new JSONArray().put(new JSONObject().put("START_TIME", at("2024-06-03T00:00")).put("END_TIME", at("2024-06-03T19:59")));
			assertEquals(List.of("monday-10"), export(1, monday));
		} finally {
			TestDatabase.sql("DELETE FROM \"O365AuditLogs\" WHERE \"O365_ACCOUNT_ID\" = 777");
		}
	}
}
