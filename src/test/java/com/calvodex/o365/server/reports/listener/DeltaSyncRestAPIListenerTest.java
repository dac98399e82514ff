/*
 * Tests that a delta-sync listener flags removed objects in its base table and, for users, in the
 * group-member and mailbox tables too, and that a changed group loses its removal entries from
 * members@delta before it is stored. The listener helper builds the listener as the report engine
 * would, for generation 9 and account 1. processResponse then takes a page of delta objects, and
 * completeReport handles what is left. The first half checks the database after each of these
 * calls. The second half replaces the groups table's updater with one that records each stored
 * GROUP_ID.
 */
package com.calvodex.o365.server.reports.listener;

import static com.calvodex.o365.server.TestDatabase.rows;
import static com.calvodex.o365.server.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.o365.server.StandIns;
import com.calvodex.o365.server.TestDatabase;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DefaultDBUpdater;
import com.calvodex.o365.server.db.FileToDBUpdater;
import com.calvodex.o365.server.db.RestAPIDataHandler;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DeltaSyncRestAPIListenerTest {

	/**
	 * The listener of a generation (9) of the report, as the report engine sets it up.
	 */
	static DeltaSyncRestAPIListener listener(long reportId, String baseTable) {
		DeltaSyncRestAPIListener listener = new DeltaSyncRestAPIListener();
		listener.setGenerationId(9L);
		listener.setAccountId(1L);
		listener.setLoginId(1L);
		listener.setReportJob(new ReportsJob(1L, 1L, "DELTA", reportId, ReportHandler.GenerationType.DELTA_SUPPORTED));
		// The base table passed here decides which table the removals are flagged in, O365Users or
		// O365Groups in this test.
		listener.init(new JSONObject().put("REPORT_ID", reportId).put("REPORT_NAME", "DELTA").put("BASE_TABLE_NAME", baseTable).put("ATTRIB_COLUMN_NAME", "MS_GRAPH_ATTRIB_NAME"));
		listener.dataHandler = new RestAPIDataHandler(1L, false);
		return listener;
	}

	static JSONObject removed(String id) {
		return new JSONObject().put("id", id).put("@removed", new JSONObject().put("reason", "changed"));
	}

	/**
	 * Removed users are flagged 50 at a time, the rest when the run completes, and so are their
	 * group members and mailboxes; a group whose members@delta holds a removal is stored, without
	 * it, and a removed group flagged.
	 */
	@Test
	void removedObjectsAreFlaggedFiftyAtATimeWithTheirMembersAndMailboxes() throws Exception {
		TestDatabase.reset();
		StandIns.account();
		JSONArray users = new JSONArray();
		// 51 removals is one more than a batch of 50, so one user is left for completeReport.
		for (int i = 0; i < 51; i++) {
			users.put(removed("u" + i));
		}
		// Users u0 to u50 all exist. g1 holds u0 and u50, and mailboxes belong to u0 and u7, all
		// of them removed users.
		sql("INSERT INTO \"O365Users\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"OBJECT_ID\") SELECT 'h' || i, 1, 'u' || i FROM generate_series(0, 50) i",
				"INSERT INTO \"O365GroupMembers\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"GROUP_ID\", \"OBJECT_ID\") VALUES ('m1', 1, 'g1', 'u0'), ('m2', 1, 'g1', 'u50')",
				"INSERT INTO \"O365Mailboxes\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"EXT_OBJECT_ID\") VALUES ('x1', 1, 'u0'), ('x2', 1, 'u7')",
				"INSERT INTO \"O365Groups\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"GROUP_ID\") VALUES ('g1', 1, 'g1')");
		RestAPIRequest request = new RestAPIRequest("https://graph.microsoft.com/", "https://graph.microsoft.com/v1.0/users/delta");
		DeltaSyncRestAPIListener userChanges = listener(6, "O365Users");
		userChanges.processResponse(request, null, users);
		String flagged = "SELECT (SELECT count(*) FROM \"O365Users\" WHERE \"IS_DELETED\" AND \"GENERATION_ID\" = 9), (SELECT count(*) FROM \"O365GroupMembers\" WHERE \"IS_DELETED\"),"
				+ " (SELECT count(*) FROM \"O365Mailboxes\" WHERE \"DELETED\")";
		// Only the first batch, u0 to u49, is flagged so far. That covers u0's membership (1 of 2)
		// and both mailboxes, since u0 and u7 fall in it.
		assertEquals(List.of(List.of(50L, 1L, 2L)), rows(flagged));
		userChanges.completeReport();
		// completeReport flags u50 and its membership in g1, while the mailbox count stays at 2.
		assertEquals(List.of(List.of(51L, 2L, 2L)), rows(flagged));

		DeltaSyncRestAPIListener groupChanges = listener(2, "O365Groups");
		// The table's own updater is a file-backed one, closed before the recording updater takes
		// its place.
		DBTable table = (DBTable) groupChanges.getTables().get(0);
		((FileToDBUpdater) table.getDbTableUpdater()).close();
		List<Object> stored = new ArrayList<>();
		// Records the GROUP_ID of each row the listener stores and writes nothing to the database.
		table.setDbTableUpdater(new DefaultDBUpdater() {
			@Override
			public Object addOrUpdate(DBTable dbTable, DBTable.DBTableRow row) {
				stored.add(row.getValues()[table.getSchema().get("GROUP_ID")]);
				return null;
			}
		});
		JSONObject changed = new JSONObject().put("id", "g2").put("displayName", "G2").put("members@delta", new JSONArray().put(removed("u1")));
		groupChanges.processResponse(request, null, new JSONArray().put(removed("g1")).put(changed));
		groupChanges.completeReport();
		// The removal entry is taken out of the changed object itself, so the key is gone after
		// the run.
		assertFalse(changed.has("members@delta"));
		// g1 is never stored, only flagged, while g2 is expected to be stored twice.
		assertEquals(List.of("g2", "g2"), stored);
		assertEquals(List.of(List.of(true)), rows("SELECT \"IS_DELETED\" FROM \"O365Groups\""));
	}
}
