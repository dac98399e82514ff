package com.calvodex.o365.server.reports.listener;

import static com.calvodex.o365.server.TestDatabase.rows;
import static com.calvodex.o365.server.TestDatabase.sql;
import static com.calvodex.o365.server.reports.handler.ReportHandler.GenerationType.NORMAL;
import static com.calvodex.o365.server.reports.handler.ReportHandler.GenerationType.PARALLEL_GENERATION_ALLOWED;
import static com.calvodex.o365.server.reports.listener.AbstractListener.RUN_TYPE_GRAPH;
import static com.calvodex.o365.server.reports.listener.AbstractListener.RUN_TYPE_REPORT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.TestDatabase;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.db.DefaultDBUpdater;
import com.calvodex.o365.server.db.FileToDBUpdater;
import com.calvodex.o365.server.reports.ReportEngineTest;
import com.calvodex.o365.server.reports.ReportsJob;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AbstractListenerTest {

	/**
	 * A listener set up as the report engine sets it up for a generation of the report.
	 */
	static AbstractListener listener(long generationId, long reportId, String name) {
		AbstractListener listener = new AbstractListener();
		listener.setGenerationId(generationId);
		listener.setAccountId(1L);
		listener.setLoginId(1L);
		listener.setReportJob(new ReportsJob(1L, 1L, name, reportId, NORMAL));
		listener.init(new JSONObject().put("REPORT_ID", reportId).put("REPORT_NAME", name).put("BASE_TABLE_NAME", "O365Users").put("ATTRIB_COLUMN_NAME", "MS_GRAPH_ATTRIB_NAME"));
		listener.dataHandler = new DataHandler(1L, false);
		return listener;
	}

	@Test
	void eitherRunTypeBlocksUnlessParallelAndTheReportRunsJobComesFirst() {
		AbstractListener.addRunningReportForUser(7L, 99L, 40L, false, 100L);
		assertTrue(AbstractListener.isReportRunningForAnyUser(99L, 40L, RUN_TYPE_GRAPH, NORMAL));
		assertFalse(AbstractListener.isReportRunningForAnyUser(99L, 40L, RUN_TYPE_GRAPH, PARALLEL_GENERATION_ALLOWED));
		AbstractListener.addRunningReportForUser(7L, 99L, 40L, true, 101L);
		assertEquals(100L, AbstractListener.getJobIDForRunningReport(99L, new java.util.HashSet<>(Set.of(40L)), RUN_TYPE_GRAPH, NORMAL));
		assertEquals(101L, AbstractListener.getJobIDForRunningReport(99L, new java.util.HashSet<>(Set.of(40L)), RUN_TYPE_GRAPH, PARALLEL_GENERATION_ALLOWED));
		AbstractListener.removeRunningReportForUser(7L, 99L, 40L, RUN_TYPE_REPORT);
		assertEquals(101L, AbstractListener.getJobIDForRunningReport(99L, new java.util.HashSet<>(Set.of(40L)), RUN_TYPE_REPORT, NORMAL));
		AbstractListener.removeRunningReportForUser(7L, 99L, 40L, RUN_TYPE_GRAPH);
		assertFalse(AbstractListener.isReportsRunningForAccount(99L));
	}

	/**
	 * Members keyed by account, member and group (UNIQUE_ID_ATTRIB_INDEX 1, 2, 3), the group
	 * optional (OBJECT_ID_NULLABLE).
	 */
	@Test
	void theHashIdJoinsTheUniqueAttributesInTheirOrderAndAnEmptyOptionalOneDropsTheRow() throws Exception {
		TestDatabase.reset();
		sql("INSERT INTO \"O365ReportDetails\" (\"REPORT_ID\", \"REPORT_NAME\") VALUES (91, 'HASHING')",
				"INSERT INTO \"O365ReportTableDetails\" (\"REPORT_ID\", \"RESULT_TABLE_NAME\") VALUES (91, 'O365GroupMembers')",
				"INSERT INTO \"O365ReportColumnDetails\" (\"COLUMN_ID\", \"REPORT_ID\", \"RESULT_TABLE_NAME\", \"RESULT_COLUMN_NAME\", \"COLUMN_DATA_TYPE\", \"ATTRIB_ID\","
						+ " \"IS_UNIQUE_ID_ATTRIB\", \"UNIQUE_ID_ATTRIB_INDEX\") VALUES (9101, 91, 'O365GroupMembers', 'HASH_ID', 2401, NULL, FALSE, NULL),"
						+ " (9102, 91, 'O365GroupMembers', 'O365_ACCOUNT_ID', 2402, 1, TRUE, 1), (9103, 91, 'O365GroupMembers', 'GROUP_ID', 2408, 6, TRUE, 3),"
						+ " (9104, 91, 'O365GroupMembers', 'OBJECT_ID', 2404, 2, TRUE, 2)");
		AbstractListener listener = listener(1, 91, "HASHING");
		DBTable table = (DBTable) listener.getTables().get(0);
		((FileToDBUpdater) table.getDbTableUpdater()).close();
		List<Object[]> rows = new ArrayList<>();
		table.setDbTableUpdater(new DefaultDBUpdater() {
			@Override
			public Object addOrUpdate(DBTable dbTable, DBTable.DBTableRow row) {
				rows.add(row.getValues());
				return null;
			}
		});
		listener.updateData(new JSONObject().put("id", "m1").put("groupId", "g1"));
		listener.updateData(new JSONObject().put("id", "m2").put("groupId", ""));
		listener.updateData(new JSONObject().put("id", "m3"));
		assertEquals(1, rows.size());
		assertEquals(DigestUtils.sha256Hex("1m1g1"), rows.get(0)[table.getSchema().get("HASH_ID")]);
		assertEquals(1L, rows.get(0)[table.getSchema().get("GENERATION_ID")]);
		assertEquals(DBTable.EMPTY, rows.get(0)[table.getSchema().get("MEMBER_TYPE")]);
	}

	/**
	 * A load the database refuses (a NUL in a name) keeps its file and fails the generation; a
	 * stopped run ends STOPPED.
	 */
	@Test
	void aRefusedLoadKeepsItsFileAndFailsTheGenerationAndAStoppedRunEndsStopped() throws Exception {
		TestDatabase.reset();
		ReportEngineTest.clearBulkFiles();
		sql("INSERT INTO \"O365ReportGenerationDetails\" (\"REPORT_ID\", \"O365_ACCOUNT_ID\", \"STATUS\") VALUES (1, 1, 'IN_PROGRESS'), (1, 1, 'IN_PROGRESS')");
		AbstractListener listener = listener(1, 1, "ALL_USERS");
		for (int i = 0; i < 100; i++) {
			listener.updateData(new JSONObject().put("id", "u" + i).put("displayName", i == 50 ? "Nul\u0000" : "User " + i));
		}
		FileToDBUpdater updater = (FileToDBUpdater) ((DBTable) listener.getTables().get(0)).getDbTableUpdater();
		for (int i = 0; i < 100 && !updater.isError(); i++) {
			Thread.sleep(50);
		}
		// The load's last step (dropping its table) ends before the run closes, which waits for it.
		Thread.sleep(300);
		listener.completeReport();
		listener.setErrorMessage(1L, null);

		AbstractListener stopped = new AbstractListener();
		stopped.setGenerationId(2L);
		stopped.setReportJob(new ReportsJob(1L, 1L, "ALL_USERS", 1L, NORMAL));
		stopped.stopReport();
		stopped.setErrorMessage(2L, null);

		assertEquals(List.of(List.of("FAILURE", "o365.reports.error.database_update_failed"), List.of("STOPPED")),
				rows("SELECT \"STATUS\", \"ERROR_DETAILS\" FROM \"O365ReportGenerationDetails\" ORDER BY 1").stream().map(r -> r.get(1) == null ? r.subList(0, 1) : r).toList());
		assertEquals(0, rows("SELECT * FROM \"O365Users\"").size());
		File[] kept = new File(System.getProperty("server.home"), "tmp/mmp").listFiles(File::isFile);
		assertEquals(1, kept.length);
		assertEquals(101, Files.readAllLines(kept[0].toPath()).size());
		Files.delete(kept[0].toPath());
	}
}
