/*
 * Tests the Teams and SharePoint reports through ReportEngineTest's run and statuses helpers,
 * which start a report as the HTTP front does and wait until no generation is in progress. Each
 * test first runs the report whose table the next one reads (3 before the team reports, 11 and
 * then 12 before lists), plants a stray row, then runs the dependent report twice and compares the
 * counts in the database. The per-test reset reuses ReportEngineTest's, so earlier runs end and
 * the database and bulk-load folder start empty.
 */
package com.calvodex.o365.server.reports;

import static com.calvodex.o365.server.TestDatabase.rows;
import static com.calvodex.o365.server.TestDatabase.sql;
import static com.calvodex.o365.server.reports.ReportEngineTest.run;
import static com.calvodex.o365.server.reports.ReportEngineTest.statuses;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.o365.server.StandIns;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Teams and SharePoint reports as the HTTP front starts them, on the example tenant: each step
 * counts what its run wrote, a second run counts the same, and a team or site the tenant lacks
 * (a row left from before) is skipped.
 */
class TeamsAndSharePointTest {

	/**
	 * Group IDs of the example tenant; the channel test expects them as the TEAM_ID of each team's
	 * channels.
	 */
	static final String ALL_STAFF = "04247e5f-585d-4a25-9214-a4a58654a481", SALES = "de2b9f01-2217-499e-b23e-0869c85a70b7";
	long accountId;

	@BeforeEach
	void reset() throws Exception {
		// Waits up to 30 seconds (300 tries of 100 ms) for runs of accounts 1 to 3 to end, then
		// resets the database and empties the bulk-load folder.
		new ReportEngineTest().reset();
		accountId = StandIns.account();
	}

	/**
	 * Runs the reports one after the other; all runs so far have succeeded.
	 */
	void runInTurn(long... reportIds) throws Exception {
		for (long reportId : reportIds) {
			run(accountId, reportId);
			// The helper is called with TRUE, so it returns every generation's status, not only
			// this report's; one earlier failure fails each later check too.
			List<Object> statuses = statuses("TRUE");
			assertEquals(Collections.nCopies(statuses.size(), "SUCCESS"), statuses);
		}
	}

	/**
	 * Runs the report twice; after each run the query's rows are the counts expected.
	 */
	void twice(long reportId, List<?> expected, String query) throws Exception {
		for (int i = 0; i < 2; i++) {
			runInTurn(reportId);
			assertEquals(expected, rows(query));
		}
	}

	/**
	 * Adds a row with OBJECT_ID 'gone', which the tenant lacks; the run must still succeed, and
	 * the count queries leave the row out by that ID.
	 */
	void lacking(String table) throws Exception {
		sql("INSERT INTO \"" + table + "\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"OBJECT_ID\") VALUES ('gone', " + accountId + ", 'gone')");
	}

	@Test
	void teamMembersAreCountedOnTheirTeams() throws Exception {
		runInTurn(3);
		lacking("O365Teams");
		twice(10, List.of(List.of("All Staff", 2L, 1L, 0L), List.of("Sales", 2L, 0L, 1L)),
				"SELECT \"DISPLAY_NAME\", \"MEMBERS_COUNT\", \"USER_COUNT\", \"GUEST_COUNT\" FROM \"O365Teams\" WHERE \"OBJECT_ID\" <> 'gone' ORDER BY 1");
	}

	@Test
	void channelMembersAreCountedOnTheirChannels() throws Exception {
		runInTurn(3);
		lacking("O365Teams");
		twice(4, List.of(List.of("General", ALL_STAFF, 2L, 1L, 0L, 1L), List.of("General", SALES, 2L, 0L, 1L, 1L), List.of("Leadership", ALL_STAFF, 1L, 0L, 0L, 1L)),
				"SELECT \"DISPLAY_NAME\", \"TEAM_ID\", \"MEMBERS_COUNT\", \"USER_COUNT\", \"GUEST_COUNT\", \"OWNER_COUNT\" FROM \"O365TeamChannels\" ORDER BY 1, 2");
	}

	@Test
	void sitesCountTheirListsLibrariesAndSubsites() throws Exception {
		runInTurn(11);
		lacking("O365SPSites");
		twice(12, List.of(List.of("Communication site", 1L, 2L, 1L), List.of("Projects", 1L, 1L, 0L)),
				"SELECT \"DISPLAY_NAME\", \"LIST_COUNT\", \"DRIVE_COUNT\", \"SITE_COUNT\" FROM \"O365SPSites\" WHERE \"OBJECT_ID\" <> 'gone' ORDER BY 1");
	}

	@Test
	void listsCountTheirItemsFoldersFilesAndSizes() throws Exception {
		runInTurn(11, 12);
		// An item row with no LIST_NAME; after the two runs the check below expects no such row to
		// remain.
		sql("INSERT INTO \"O365SPListItems\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"LIST_ID\") VALUES ('unnamed', " + accountId + ", 'l')");
		twice(13, List.of(List.of("Announcements", 2L, 0L, 2L, 0L), List.of("Documents", 3L, 1L, 2L, 43008L), List.of("Policies", 0L, 0L, 0L, 0L),
				List.of("Project files", 4L, 2L, 2L, 153600L), List.of("Tasks", 1L, 0L, 1L, 0L)),
				"SELECT \"DISPLAY_NAME\", \"ITEM_COUNT\", \"FOLDER_COUNT\", \"FILE_COUNT\", \"TOTAL_SIZE\" FROM \"O365SPLists\" WHERE \"TEMPLATE_NAME\" IS NOT NULL ORDER BY 1");
		assertEquals(List.of(), rows("SELECT * FROM \"O365SPListItems\" WHERE \"LIST_NAME\" IS NULL"));

		// a list's size past 2 GB
		sql("INSERT INTO \"O365SPListItems\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"SITE_ID\", \"LIST_ID\", \"LIST_NAME\", \"ITEM_SIZE\", \"GENERATION_ID\") SELECT 'big', \"O365_ACCOUNT_ID\", \"SITE_ID\", \"OBJECT_ID\", "
				+ "\"DISPLAY_NAME\", 3221379072, 1000000 FROM \"O365SPLists\" WHERE \"DISPLAY_NAME\" = 'Policies'");
		// 3221379072 bytes is past 2^31 - 1, the largest int, so the total only comes out right if
		// it is summed as a long; Policies had no items, so its total is this one row's size.
		runInTurn(13);
		assertEquals(List.of(List.of(3221379072L)), rows("SELECT \"TOTAL_SIZE\" FROM \"O365SPLists\" WHERE \"DISPLAY_NAME\" = 'Policies'"));
	}
}
