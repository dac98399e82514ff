/*
 * Tests recipient caches built by CacheUtil from generation and recipient rows that the helpers
 * insert with SQL, and the disk cache spaces under them. tables() deletes the rows of accounts 21
 * to 25 first, and each test then uses its own account id from that range, so reruns and other
 * tests start from nothing. A cache is loaded with loadRecipientCache under the key RECIPIENTS_
 * followed by the account id, fetched back with getCacheProvider and looked up by its indexed
 * fields. Each loaded cache also has a row in O365CacheSpaceDetails and files under CACHE_FOLDER,
 * and destroyCacheSpace removes both.
 */
package com.calvodex.o365.server.cache;

import static com.calvodex.o365.server.TestDatabase.rows;
import static com.calvodex.o365.server.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.O365Server;
import com.calvodex.o365.server.cache.objects.AbstractCacheObject;
import com.calvodex.o365.server.cache.objects.IndexedDiskCacheObject;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Recipients caches of accounts that no other test uses, built from generations and recipients
 * put in by SQL, and the disk spaces under them.
 */
public class CacheUtilTest {

	/**
	 * Where the cache files land; the tests find a cache's files by the key as a name prefix.
	 */
	static final File CACHE_FOLDER = new File(System.getProperty("server.home"), "tmp/mmp/cache/file");

	@BeforeAll
	static void tables() throws Exception {
		O365Server.initDatabase();
		sql("DELETE FROM \"O365ReportGenerationDetails\" WHERE \"O365_ACCOUNT_ID\" BETWEEN 21 AND 25", "DELETE FROM \"O365Recipients\" WHERE \"O365_ACCOUNT_ID\" BETWEEN 21 AND 25");
	}

	/**
	 * A generation of EX_RECIPIENTS for the account, of version 1; its id.
	 */
	static long generation(long accountId, String status, Integer type) throws Exception {
		// RETURNING hands back the new generation id as the first column of the only row. A null
		// type is concatenated as the text null, which SQL reads as NULL.
		return (Long) rows("INSERT INTO \"O365ReportGenerationDetails\" (\"REPORT_ID\", \"O365_ACCOUNT_ID\", \"STATUS\", \"GENERATION_TYPE\", \"REPORT_GENERATION_VERSION\")"
				+ " VALUES (1603, " + accountId + ", '" + status + "', " + type + ", 1) RETURNING \"REPORT_GENERATION_ID\"").get(0).get(0);
	}

	static void recipient(long accountId, long generationId, String name) throws Exception {
		// HASH_ID is the account id followed by the name, for example 21ben, so inserting the same
		// recipient for a newer generation hits the conflict. The row then moves to that
		// generation and gets " 2" appended to the incoming name, so ben becomes "ben 2".
		sql("INSERT INTO \"O365Recipients\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"GENERATION_ID\", \"DISPLAY_NAME\", \"GUID\", \"EX_GUID\", \"PRIMARY_SMTP_ADDRESS\") VALUES ('"
				+ accountId + name + "', " + accountId + ", " + generationId + ", '" + name + "', 'guid-" + name + "', 'ex-" + name + "', '" + name + "@example.com')"
				+ " ON CONFLICT (\"HASH_ID\") DO UPDATE SET \"GENERATION_ID\" = EXCLUDED.\"GENERATION_ID\", \"DISPLAY_NAME\" = EXCLUDED.\"DISPLAY_NAME\" || ' 2'");
	}

	static IndexedDiskCache cache(String key) throws Exception {
		return (IndexedDiskCache) CacheUtil.getCacheProvider(CacheUtil.CacheType.RECIPIENTS_CACHE, key);
	}

	/**
	 * The cache of the newest full generation, a row and files of its own, found by each indexed
	 * field; loaded once per generation; destroyed with its row and files.
	 */
	@Test
	void theRecipientsCacheIsLoadedOncePerGenerationAndDestroyedWithItsRowAndFiles() throws Exception {
		long generation = generation(21, "SUCCESS", 1);
		for (String name : List.of("ann", "ben", "cal")) {
			recipient(21, generation, name);
		}
		assertTrue(CacheUtil.loadRecipientCache("RECIPIENTS_21", 21L, false));
		// Loading adds exactly one detail row for the key, with the type and state values shown.
		assertEquals(List.of(List.of(4000, 1)), rows("SELECT \"TYPE\", \"STATE\" FROM \"O365CacheSpaceDetails\" WHERE \"IDENTIFIER_NAME\" = 'RECIPIENTS_21'"));
		IndexedDiskCache cache = cache("RECIPIENTS_21");
		// The same cache is searched both by EX_GUID and by display name.
		assertEquals("ben@example.com", cache.get("ex-ben").get("PRIMARY_SMTP_ADDRESS"));
		assertEquals("guid-cal", cache.get("cal").get("GUID"));
		assertTrue(CACHE_FOLDER.list((folder, name) -> name.startsWith("RECIPIENTS_21")).length > 0);

		// With no newer generation, a second load keeps the instance already built.
		assertTrue(CacheUtil.loadRecipientCache("RECIPIENTS_21", 21L, false));
		assertSame(cache, cache("RECIPIENTS_21"));

		assertTrue(CacheUtil.isCacheSpacePresent("RECIPIENTS_21"));
		// Destroying an unknown name leaves every existing space alone.
		CacheUtil.destroyCacheSpace("unknown");
		assertTrue(CacheUtil.isCacheSpacePresent("RECIPIENTS_21"));
		CacheUtil.destroyCacheSpace("RECIPIENTS_21");
		assertFalse(CacheUtil.isCacheSpacePresent("RECIPIENTS_21"));
		assertEquals(0, rows("SELECT * FROM \"O365CacheSpaceDetails\" WHERE \"IDENTIFIER_NAME\" = 'RECIPIENTS_21'").size());
		assertEquals(0, CACHE_FOLDER.list((folder, name) -> name.startsWith("RECIPIENTS_21")).length);

		// Account 22 has no generation at all, so loading fails with REPORT_GENERATION_NOT_FOUND.
		Exception missing = assertThrows(Exception.class, () -> CacheUtil.loadRecipientCache("RECIPIENTS_22", 22L, false));
		assertEquals("REPORT_GENERATION_NOT_FOUND", missing.getMessage());
	}

	/**
	 * A newer delta generation is merged into the cache (a changed recipient found by its new
	 * name, not its old one); a newer full one builds a new cache. A cache that is loading, or
	 * missing while its report runs, is not loaded.
	 */
	@Test
	void aDeltaGenerationMergesAFullOneRebuildsAndALoadWaitsForALoadingCacheOrARunningReport() throws Exception {
		long full = generation(23, "SUCCESS", 1);
		recipient(23, full, "ann");
		recipient(23, full, "ben");
		CacheUtil.loadRecipientCache("RECIPIENTS_23", 23L, false);
		IndexedDiskCache cache = cache("RECIPIENTS_23");

		// Type 2 marks a delta generation: ben moves into it renamed "ben 2", and dan is new.
		long delta = generation(23, "SUCCESS", 2);
		recipient(23, delta, "ben");
		recipient(23, delta, "dan");
		assertTrue(CacheUtil.loadRecipientCache("RECIPIENTS_23", 23L, false));
		assertSame(cache, cache("RECIPIENTS_23"));
		// After the merge, ben is found by EX_GUID under the new name, and the old display name
		// "ben" no longer matches.
		assertEquals("ben 2", cache.get("ex-ben").get("DISPLAY_NAME"));
		assertNull(cache.get("ben"));
		assertEquals("ann", cache.get("ann").get("DISPLAY_NAME"));
		assertEquals("dan@example.com", cache.get("dan").get("PRIMARY_SMTP_ADDRESS"));

		// A new full generation holding only ann, who becomes "ann 2"; dan stays in the older
		// delta generation.
		recipient(23, generation(23, "SUCCESS", 1), "ann");
		assertTrue(CacheUtil.loadRecipientCache("RECIPIENTS_23", 23L, false));
		IndexedDiskCache rebuilt = cache("RECIPIENTS_23");
		assertNotSame(cache, rebuilt);
		assertEquals("ann 2", rebuilt.get("ex-ann").get("DISPLAY_NAME"));
		// The rebuilt cache is read from the newest full generation alone, so dan drops out.
		assertNull(rebuilt.get("dan"));

		// State 2 stands for a cache being loaded, which makes a load refuse with
		// CACHE_IS_ALREADY_LOADING; state 1 is set back so the cache can be used again.
		rebuilt.setState(2);
		assertEquals("CACHE_IS_ALREADY_LOADING", assertThrows(Exception.class, () -> CacheUtil.loadRecipientCache("RECIPIENTS_23", 23L, false)).getMessage());
		rebuilt.setState(1);

		generation(24, "SUCCESS", 1);
		// Account 24 has a generation but no cache yet, and registering a running report 1603 for
		// it makes the load refuse with CACHE_REPORT_RUNNING.
		AbstractListener.addRunningReportForUser(1L, 24L, 1603L, AbstractListener.RUN_TYPE_REPORT, 1L);
		try {
			assertEquals("CACHE_REPORT_RUNNING", assertThrows(Exception.class, () -> CacheUtil.loadRecipientCache("RECIPIENTS_24", 24L, false)).getMessage());
		} finally {
			// Removing the running report in finally keeps it from blocking any later load for
			// this account.
			AbstractListener.removeRunningReportForUser(1L, 24L, 1603L, AbstractListener.RUN_TYPE_REPORT);
		}
	}

	/**
	 * A newer generation with no type is a full one: the cache is built again from it.
	 */
	@Test
	void aNewerGenerationWithNoTypeRebuildsTheCache() throws Exception {
		recipient(25, generation(25, "SUCCESS", 1), "ann");
		CacheUtil.loadRecipientCache("RECIPIENTS_25", 25L, false);
		// A generation inserted with no type counts as full, so the cache is rebuilt and shows the
		// renamed "ann 2".
		recipient(25, generation(25, "SUCCESS", null), "ann");
		assertTrue(CacheUtil.loadRecipientCache("RECIPIENTS_25", 25L, false));
		assertEquals("ann 2", cache("RECIPIENTS_25").get("ex-ann").get("DISPLAY_NAME"));
		CacheUtil.destroyCacheSpace("RECIPIENTS_25");
	}

	/**
	 * A reader's clearAndClose clears its space only once no other reader is open.
	 */
	@Test
	void aSpaceIsNotClearedWhileAnotherReaderIsOpen() throws Exception {
		IndexedDiskCache space = (IndexedDiskCache) CacheUtil.getCacheProvider(CacheUtil.CacheType.INDEXED_DISK_CACHESPACE);
		space.put(new IndexedDiskCacheObject());
		// Both readers are opened before either is cleared, so the first clearAndClose sees a
		// second open session.
		CacheReader<String, AbstractCacheObject> first = space.getCacheSpaceReader(), second = space.getCacheSpaceReader();
		assertTrue(first.hasNext());
		assertTrue(first.next() instanceof IndexedDiskCacheObject);
		assertEquals("UNABLE_TO_CLEAR_DUE_TO_MULTIPLE_CACHE_SESSION", assertThrows(Exception.class, first::clearAndClose).getMessage());
		assertTrue(CacheUtil.isCacheSpacePresent(space.getCacheSpaceName()));
		// Once it is the last open reader, clearAndClose removes the space.
		second.clearAndClose();
		assertFalse(CacheUtil.isCacheSpacePresent(space.getCacheSpaceName()));
	}

	/**
	 * delete() empties a space, which then takes values again.
	 */
	@Test
	void aDeletedSpaceIsEmptyAndStillTakesValues() throws Exception {
		IndexedDiskCache space = (IndexedDiskCache) CacheUtil.getCacheProvider(CacheUtil.CacheType.INDEXED_DISK_CACHESPACE);
		space.put(new IndexedDiskCacheObject());
		// delete empties the space without closing it, so the following put still works.
		space.delete();
		space.put(new IndexedDiskCacheObject());
		CacheReader<String, AbstractCacheObject> reader = space.getCacheSpaceReader();
		reader.next();
		// Only the one object put after delete is read back.
		assertFalse(reader.hasNext());
		reader.clearAndClose();
	}
}
