/*
 * Tests FileToDBUpdater, which writes the rows added to a registered DBTable into a file and loads
 * them into O365Groups in the background. Because loading happens off the test thread, count reads
 * the table size and awaitCount polls it. The main test sets the four columns to update, adds
 * 25100 rows and checks the row count after the first 100 rows, just before the 25100th row and at
 * the end.
 */
package com.calvodex.o365.server.db;

import static com.calvodex.o365.server.TestDatabase.rows;
import static com.calvodex.o365.server.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.TestDatabase;
import com.calvodex.o365.server.reports.ReportEngineTest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class FileToDBUpdaterTest {

	static long count() throws Exception {
		return (Long) rows("SELECT count(*) FROM \"O365Groups\"").get(0).get(0);
	}

	static void awaitCount(long expected) throws Exception {
		// Polls at most 200 times at 50 ms, about 10 seconds.
		for (int i = 0; i < 200 && count() != expected; i++) {
			Thread.sleep(50);
		}
		// The extra wait lets any load past the expected count show up in the assertion that
		// follows.
		Thread.sleep(300);
		assertEquals(expected, count());
	}

	/**
	 * Group rows filling the key, account, group id and name; their members count is not filled
	 * (EMPTY), so a stored row keeps its count while its group id (null) is cleared.
	 */
	@Test
	void theFirst100RowsAreLoadedThenEach25000AndAnUnfilledColumnKeepsItsValue() throws Exception {
		TestDatabase.reset();
		ReportEngineTest.clearBulkFiles();
		// A stored row h0 with a members count of 7, which the update must keep because that
		// column is not updated.
		sql("INSERT INTO \"O365Groups\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"GROUP_ID\", \"DISPLAY_NAME\", \"MEMBERS_COUNT\") VALUES ('h0', 1, 'old', 'Old', 7)");
		DBTable table = DBQueue.getInstance().registerTableWithInstance("o365groups", "FileToDBUpdaterTest");
		table.setProperty("REPORT_ID", 2L);
		table.setProperty("O365_ACCOUNT_ID", 1L);
		List<DBTable.DBTableColumn> updating = new ArrayList<>();
		for (String column : new String[]{"HASH_ID", "O365_ACCOUNT_ID", "GROUP_ID", "DISPLAY_NAME"}) {
			updating.add(table.getDbTableColumnsMap().get(column));
		}
		table.setUpdatingColumn(updating);
		FileToDBUpdater updater = new FileToDBUpdater(table);
		table.setDbTableUpdater(updater);
		// Quote, comma, backslash, newline and trailing space must all come through the file
		// unchanged.
		String name = "A \"quoted\", back\\slashed\nname, ";
		for (int i = 0; i < 25100; i++) {
			Object[] values = new Object[table.getColumns().size()];
			// EMPTY marks every column left unfilled, MEMBERS_COUNT among them.
			Arrays.fill(values, DBTable.EMPTY);
			values[table.getSchema().get("HASH_ID")] = "h" + i;
			values[table.getSchema().get("O365_ACCOUNT_ID")] = 1L;
			// Row 0 reuses the key h0 with a null group id, so the stored row's group id is
			// cleared.
			values[table.getSchema().get("GROUP_ID")] = i == 0 ? null : "g" + i;
			values[table.getSchema().get("DISPLAY_NAME")] = i == 0 ? name : "";
			table.addRowDBUpdater(new DBTable.DBTableRow(values[0], values), values[0]);
			if (i == 99) {
				awaitCount(100);
				// After the first 100 rows, h0 has the odd name, keeps the count 7 and has a null
				// group id; h1 has an empty name and no count.
				assertEquals(List.of(List.of("h0", name, 7L), List.of("h1", "", 0L)),
						rows("SELECT \"HASH_ID\", \"DISPLAY_NAME\", coalesce(\"MEMBERS_COUNT\", 0) FROM \"O365Groups\" WHERE \"GROUP_ID\" IS NULL OR \"GROUP_ID\" = 'g1' ORDER BY 1"));
			} else if (i == 25098) {
				// One row short of 25100 the table still holds 100 rows: after the first 100, the
				// next load waits for 25000 more, and 100 + 25000 is 25100.
				assertEquals(100, count());
			}
		}
		awaitCount(25100);
		updater.close();
		DBQueue.getInstance().deRegisterTableWithInstance("FileToDBUpdaterTest");
		// Once closed and deregistered, the updater leaves no plain files behind in tmp/mmp.
		assertEquals(0, new File(System.getProperty("server.home"), "tmp/mmp").listFiles(File::isFile).length);
	}

	/**
	 * An updater whose file cannot be made (server.home is a file) is in error.
	 */
	@Test
	void anUpdaterWhoseFileCannotBeMadeIsInError() throws Exception {
		String home = System.getProperty("server.home");
		File file = File.createTempFile("home", null);
		// With server.home pointing at a regular file, no directory can be made under it; the old
		// value is restored in finally.
		System.setProperty("server.home", file.getPath());
		try {
			assertTrue(new FileToDBUpdater(new DBTable("o365groups", "FileToDBUpdaterTest")).isError());
		} finally {
			System.setProperty("server.home", home);
			file.delete();
		}
	}
}
