package com.calvodex.o365.server.archive.es;

import static com.calvodex.o365.server.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.o365.server.O365Server;
import com.calvodex.o365.server.StandIns;
import com.calvodex.o365.server.archive.ArchiveHandler;
import com.calvodex.o365.server.reports.listener.LogsReportListenerTest;

import java.net.ConnectException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Archiving the search index by the policies of ADSESIndexSplittingPolicy, as the HTTP front and
 * the daily run start it.
 */
class DataArchiverImplTest {

	static final long DAY = 86_400_000L;

	@BeforeAll
	static void start() throws Exception {
		O365Server.initDatabase();
		StandIns.search();
	}

	/**
	 * Documents of the index whose CREATION_TIME is that many days back, as the audit documents
	 * hold it (ms).
	 */
	static void index(String index, long... daysAgo) throws Exception {
		StringBuilder bulk = new StringBuilder();
		for (long days : daysAgo) {
			bulk.append(new JSONObject().put("index", new JSONObject().put("_index", index))).append('\n')
					.append(new JSONObject().put("O365_ACCOUNT_ID", 1).put("CREATION_TIME", System.currentTimeMillis() - days * DAY)).append('\n');
		}
		ESHandler.request("POST", "/_bulk?refresh=true", bulk);
	}

	static long count(String index) throws Exception {
		return ESHandler.request("GET", "/" + index + "/_count?ignore_unavailable=true", null).getLong("count");
	}

	static String archiveOf(String index) {
		return index + "_archive_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	/**
	 * The audit documents older than the policy's 180 days move to today's archive index;
	 * again, nothing is left to move, which counts as done.
	 */
	@Test
	void oldAuditDocumentsMoveToTodaysArchiveIndex() throws Exception {
		List<String> logged = new ArrayList<>();
		ESHandler.request("DELETE", "/o365auditlogs*", null);
		index("o365auditlogs", 200, 200, 200, 179);
		Handler handler = LogsReportListenerTest.logs(logged);
		try {
			assertTrue(ArchiveHandler.archive(new JSONObject().put("INDEX_NAME", "o365auditlogs")));
			assertEquals(List.of(3L, 1L), List.of(count(archiveOf("o365auditlogs")), count("o365auditlogs")));
			assertFalse(ArchiveHandler.isArchiveInProgress());
			assertTrue(ArchiveHandler.archive(new JSONObject().put("INDEX_NAME", "o365auditlogs")));
		} finally {
			Logger.getLogger("O365Logger").removeHandler(handler);
		}
		assertEquals(List.of(3L, 1L), List.of(count(archiveOf("o365auditlogs")), count("o365auditlogs")));
		assertTrue(logged.contains("ArchiveData progress completed for index. Criteria Not meets :  o365auditlogs"), logged.toString());
	}

	/**
	 * Without INDEX_NAME every policy runs: by days, with the archive made with INDEX_SETTINGS; by
	 * document count, the oldest beyond it; one whose settings the node refuses keeps its
	 * documents. With INDEX_NAME only that index, and DAYS_THRESHOLD instead of the policy's days.
	 */
	@Test
	void eachPolicyArchivesItsIndexAndAFailureDoesNotStopTheOthers() throws Exception {
		ESHandler.request("DELETE", "/o365t_*", null);
		sql("INSERT INTO \"ADSESIndexSplittingPolicy\" VALUES ('o365t_bad', '{\"number_of_shards\": \"many\"}', 'CREATION_TIME', 30, NULL),"
				+ " ('o365t_days', '{\"refresh_interval\": \"7s\"}', 'CREATION_TIME', 30, NULL), ('o365t_count', NULL, 'CREATION_TIME', 1000, 2)");
		try {
			index("o365t_bad", 40);
			index("o365t_days", 40, 20, 5);
			index("o365t_count", 9, 8, 7, 6);
			assertTrue(ArchiveHandler.archive(new JSONObject()));
			assertEquals(List.of(1L, 0L, 2L, 1L, 2L, 2L), List.of(count("o365t_bad"), count(archiveOf("o365t_bad")), count("o365t_days"), count(archiveOf("o365t_days")),
					count("o365t_count"), count(archiveOf("o365t_count"))));
			assertEquals("7s", ESHandler.request("GET", "/" + archiveOf("o365t_days") + "/_settings?flat_settings=true", null).getJSONObject(archiveOf("o365t_days"))
					.getJSONObject("settings").getString("index.refresh_interval"));

			index("o365t_count", 3, 2);
			assertTrue(ArchiveHandler.archive(new JSONObject().put("INDEX_NAME", "o365t_days").put("DAYS_THRESHOLD", 10)));
			assertEquals(List.of(1L, 2L, 4L), List.of(count("o365t_days"), count(archiveOf("o365t_days")), count("o365t_count")));
		} finally {
			sql("DELETE FROM \"ADSESIndexSplittingPolicy\" WHERE \"INDEX_NAME\" LIKE 'o365t_%'");
		}
	}

	/**
	 * While the node does not answer, archiving waits (false); FORCE_ARCHIVE goes past that check
	 * and fails on the node.
	 */
	@Test
	void aStoppedNodeIsNotArchivedUnlessForced() throws Exception {
		String url = System.getProperty("search.url");
		System.setProperty("search.url", "http://127.0.0.1:1");
		try {
			assertFalse(ArchiveHandler.archive(new JSONObject()));
			assertThrows(ConnectException.class, () -> ArchiveHandler.archive(new JSONObject().put("FORCE_ARCHIVE", true)));
		} finally {
			System.setProperty("search.url", url);
		}
	}
}
