/*
 * Tests the steps that fill derived counts after a report generation. Each test clears the
 * database, adds one account, generation rows and source rows, then builds one step by class name
 * through run() and reads the updated columns back. The steps read detail rows stored under the
 * generation id passed to run() and write counts into parent rows, including rows stored under
 * other generations or none. The tests share the database, so reset() runs before each one.
 */
package com.calvodex.o365.server.reports.postdbupdation;

import static com.calvodex.o365.server.TestDatabase.rows;
import static com.calvodex.o365.server.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.o365.server.StandIns;
import com.calvodex.o365.server.TestDatabase;
import com.calvodex.o365.server.reports.ReportTask;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each step is built as the report engine builds it: by class name, with its ReportTask (the
 * report's listener).
 */
class PostDBUpdationTest {

	@BeforeEach
	void reset() throws Exception {
		TestDatabase.reset();
		// The test rows and run() all use account id 1 for this account.
		sql("INSERT INTO \"O365AccountConfiguration\" (\"O365_ACCOUNT\", \"ACCOUNT_NAME\", \"PASSWORD\") VALUES ('" + StandIns.DOMAIN + "', '" + StandIns.ADMIN + "', 'Admin-pass-1')");
	}

	/**
	 * The step's simple class name is resolved in PostDBUpdation's own package, so a misspelled
	 * name fails with ClassNotFoundException. The step needs a public constructor taking a
	 * ReportTask before update() can be called.
	 */
	static void run(String step, long generationId) throws Exception {
		AbstractListener task = new AbstractListener();
		task.setGenerationId(generationId);
		task.setAccountId(1L);
		task.setLoginId(1L);
		((PostDBUpdation) Class.forName(PostDBUpdation.class.getPackageName() + "." + step).getConstructor(ReportTask.class).newInstance(task)).update();
	}

	/**
	 * Adds a generation: id, report, type and version.
	 */
	static void generation(long id, long reportId, Integer type, Long version) throws Exception {
		// The type and version are concatenated as they are, so a null prints as the SQL literal
		// null and stores NULL.
		sql("INSERT INTO \"O365ReportGenerationDetails\" (\"REPORT_GENERATION_ID\", \"REPORT_ID\", \"O365_ACCOUNT_ID\", \"STATUS\", \"GENERATION_TYPE\", \"REPORT_GENERATION_VERSION\") VALUES ("
				+ id + ", " + reportId + ", 1, 'SUCCESS', " + type + ", " + version + ")");
	}

	/**
	 * Each row string must begin with the hash id and the account id, followed by the given
	 * columns. For example, values("T", "\"A\"", "'x', 1, 5", "'y', 1, 6") gives INSERT INTO "T"
	 * ("HASH_ID", "O365_ACCOUNT_ID", "A") VALUES ('x', 1, 5), ('y', 1, 6).
	 */
	static String values(String table, String columns, String... rows) {
		return "INSERT INTO \"" + table + "\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", " + columns + ") VALUES (" + String.join("), (", rows) + ")";
	}

	@Test
	void groupMembersCountMembersByTypeRankGroupsAndCountUserGroups() throws Exception {
		// Groups are stored under generation 1 (report 2) and users under generation 2 (report 1).
		// Members are stored under generation 3 (report 99), the generation the step is run with.
		generation(1, 2, 1, 1L);
		generation(2, 1, 1, 1L);
		generation(3, 99, 1, 1L);
		// Group o1 is stored under generation 2, not the groups' generation, and the assertion
		// expects its MEMBERS_COUNT of 9 to stay as it is.
		sql(values("O365Groups", "\"GENERATION_ID\", \"GROUP_ID\", \"MEMBERS_COUNT\"", "'g1', 1, 1, 'g1', 9", "'g2', 1, 1, 'g2', 9", "'g3', 1, 1, 'g3', 9", "'o1', 2, 1, 'g1', 9"),
				values("O365GroupMembers", "\"GENERATION_ID\", \"GROUP_ID\", \"OBJECT_ID\", \"MEMBER_TYPE\", \"IS_DELETED\"",
						"'m1', 1, 3, 'g1', 'u1', 'User', false", "'m2', 1, 3, 'g1', 'u2', 'User', false", "'m3', 1, 3, 'g1', 'x1', 'Guest', false",
						"'m4', 1, 3, 'g1', 'g2', 'Group', false", "'m5', 1, 3, 'g2', 'u1', 'User', false", "'m6', 1, 3, 'g2', 'u3', 'User', true"),
				values("O365Users", "\"GENERATION_ID\", \"OBJECT_ID\", \"GROUP_COUNT\"", "'u1', 1, 2, 'u1', 7", "'u2', 1, 2, 'u2', 7", "'u4', 1, 2, 'u4', 7"));

		run("GroupMemberPostDBUpdation", 3);

		// Traced for g1: u1, u2, one guest and group g2 give 4 members, 2 users, 1 group and 1
		// guest. For g2 the deleted u3 is not counted, which gives 1 and 1. g3 has no members, so
		// its starting 9 drops to 0. GROUP_SIZE_ORDER ranks the groups by member count, largest
		// first: g1 1, g2 2, g3 3. For o1 only the first two columns are compared.
		assertEquals(List.of(List.of("g1", 4L, 2L, 1L, 1L, 1L), List.of("g2", 1L, 1L, 0L, 0L, 2L), List.of("g3", 0L, 0L, 0L, 0L, 3L), List.of("o1", 9L)),
				rows("SELECT \"HASH_ID\", \"MEMBERS_COUNT\", \"USER_COUNT\", \"GROUP_COUNT\", \"GUEST_COUNT\", \"GROUP_SIZE_ORDER\" FROM \"O365Groups\" ORDER BY 1").stream()
						.map(r -> r.get(0).equals("o1") ? r.subList(0, 2) : r).toList());
		// u1 belongs to g1 and g2, which gives 2. u4 belongs to no group, so its starting 7
		// becomes 0. u3's only membership is deleted, and u3 has no user row to update.
		assertEquals(List.of(List.of("u1", 2L), List.of("u2", 1L), List.of("u4", 0L)), rows("SELECT \"OBJECT_ID\", \"GROUP_COUNT\" FROM \"O365Users\" ORDER BY 1"));
	}

	/**
	 * 150 groups; the first ten have only a deleted member, so fewer than 100 groups of the
	 * first page are counted: the groups of the second page are counted too.
	 */
	@Test
	void groupMembersCountTheGroupsOfEveryPage() throws Exception {
		generation(1, 2, 1, 1L);
		generation(3, 99, 1, 1L);
		// The number is padded to three digits (g001 to g150), so text order matches numeric
		// order.
		String id = "'g' || lpad(i::text, 3, '0')";
		sql("INSERT INTO \"O365Groups\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"GENERATION_ID\", \"GROUP_ID\") SELECT " + id + ", 1, 1, " + id + " FROM generate_series(1, 150) i",
				"INSERT INTO \"O365GroupMembers\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"GENERATION_ID\", \"GROUP_ID\", \"OBJECT_ID\", \"MEMBER_TYPE\", \"IS_DELETED\") SELECT 'm' || i, 1, 3, "
						+ id + ", 'u', 'User', i <= 10 FROM generate_series(1, 150) i");

		run("GroupMemberPostDBUpdation", 3);

		// The ten groups whose only member is deleted end with 0 members and 0 users. The other
		// 140 groups each end with 1 member and 1 user.
		assertEquals(List.of(List.of(0L, 0L, 10L), List.of(1L, 1L, 140L)),
				rows("SELECT \"MEMBERS_COUNT\", \"USER_COUNT\", count(*) FROM \"O365Groups\" GROUP BY 1, 2 ORDER BY 1, 2"));
	}

	@Test
	void teamSizeCountsMembersUsersAndGuests() throws Exception {
		generation(5, 3, 1, 1L);
		generation(6, 98, 1, 1L);
		// Member m5 is stored under the teams' generation 5, not generation 6. The assertion for
		// t2 shows it is not counted, so t2 has only its guest.
		sql(values("O365Teams", "\"GENERATION_ID\", \"OBJECT_ID\"", "'t1', 1, 5, 't1'", "'t2', 1, 5, 't2'", "'t3', 1, 5, 't3'"),
				values("O365TeamMembers", "\"GENERATION_ID\", \"TEAM_ID\", \"MEMBER_TYPE\"", "'m1', 1, 6, 't1', 'User'", "'m2', 1, 6, 't1', 'User'",
						"'m3', 1, 6, 't1', 'Guest'", "'m4', 1, 6, 't2', 'Guest'", "'m5', 1, 5, 't2', 'User'"));

		run("TeamSizePostDBUpdation", 6);

		assertEquals(List.of(List.of("t1", 3L, 2L, 1L), List.of("t2", 1L, 0L, 1L), List.of("t3", 0L, 0L, 0L)),
				rows("SELECT \"OBJECT_ID\", \"MEMBERS_COUNT\", \"USER_COUNT\", \"GUEST_COUNT\" FROM \"O365Teams\" ORDER BY 1"));
	}

	@Test
	void channelSizeCountsMembersByTypeNamePart() throws Exception {
		generation(7, 4, 1, 1L);
		generation(8, 97, 1, 1L);
		// The 'GuestUser' member of c2 is expected to count as a guest and not as a user. The
		// 'Owner' member of c1 counts toward the member total and the owner count only.
		sql(values("O365TeamChannels", "\"GENERATION_ID\", \"OBJECT_ID\"", "'c1', 1, 7, 'c1'", "'c2', 1, 7, 'c2'", "'c3', 1, 7, 'c3'"),
				values("O365TeamChannelMembers", "\"GENERATION_ID\", \"TEAM_CHANNEL_ID\", \"MEMBER_TYPE\"", "'m1', 1, 8, 'c1', 'Owner'",
						"'m2', 1, 8, 'c1', 'User'", "'m3', 1, 8, 'c1', 'User'", "'m4', 1, 8, 'c1', 'Guest'", "'m5', 1, 8, 'c2', 'GuestUser'"));

		run("TeamsChannelsSizePostDBUpdation", 8);

		assertEquals(List.of(List.of("c1", 4L, 2L, 1L, 1L), List.of("c2", 1L, 0L, 1L, 0L), List.of("c3", 0L, 0L, 0L, 0L)),
				rows("SELECT \"OBJECT_ID\", \"MEMBERS_COUNT\", \"USER_COUNT\", \"GUEST_COUNT\", \"OWNER_COUNT\" FROM \"O365TeamChannels\" ORDER BY 1"));
	}

	@Test
	void siteStatsCountListsDrivesAndSubsites() throws Exception {
		generation(9, 96, 1, 1L);
		// Sites have no generation column, and each starts with a LIST_COUNT of 5 that the step
		// replaces.
		sql(values("O365SPSites", "\"OBJECT_ID\", \"LIST_COUNT\"", "'s1', 1, 's1', 5", "'s2', 1, 's2', 5", "'s3', 1, 's3', 5"),
				values("O365SPLists", "\"GENERATION_ID\", \"OBJECT_ID\", \"SITE_ID\", \"TEMPLATE_NAME\", \"PARENT_SITE_GUID\"",
						"'l1', 1, 9, 'l1', 's1', 'documentLibrary', null", "'l2', 1, 9, 'l2', 's1', 'genericList', null", "'l3', 1, 9, 'l3', 's1', 'genericList', null",
						"'l4', 1, 9, 'l4', 's2', 'documentLibrary', 's1'", "'l5', 1, 9, 'l5', 's3', 'genericList', 's1'"));

		// a list of a site not stored
		sql(values("O365SPLists", "\"GENERATION_ID\", \"OBJECT_ID\", \"SITE_ID\", \"TEMPLATE_NAME\", \"PARENT_SITE_GUID\"", "'l0', 1, 9, 'l0', 's0', 'documentLibrary', 's0'"));

		// The list of site s0 has no site row to update, and the run must still complete.
		run("SiteStatsPostDBUpdation", 9);

		// For s1, its genericLists l2 and l3 give 2 lists and its documentLibrary l1 gives 1
		// drive. Lists l4 and l5 name s1 as their parent site, and they belong to sites s2 and s3,
		// which gives s1 a SITE_COUNT of 2.
		assertEquals(List.of(List.of("s1", 2L, 1L, 2L), List.of("s2", 0L, 1L, 0L), List.of("s3", 1L, 0L, 0L)),
				rows("SELECT \"OBJECT_ID\", \"LIST_COUNT\", \"DRIVE_COUNT\", \"SITE_COUNT\" FROM \"O365SPSites\" ORDER BY 1"));
	}

	@Test
	void listStatsCountItemsFoldersFilesAndSizesThenDropUnnamedItems() throws Exception {
		generation(11, 95, 1, 1L);
		// Lists have no generation column, and each starts with a TOTAL_SIZE of 5 that the step
		// replaces.
		sql(values("O365SPLists", "\"OBJECT_ID\", \"SITE_ID\", \"WEB_URL\", \"TOTAL_SIZE\"", "'l1', 1, 'l1', 's1', 'u1', 5", "'l2', 1, 'l2', 's1', 'u2', 5", "'l3', 1, 'l3', 's2', 'u3', 5"),
				values("O365SPListItems", "\"GENERATION_ID\", \"SITE_ID\", \"LIST_ID\", \"LIST_NAME\", \"CONTENT_TYPE\", \"ITEM_SIZE\"",
						"'i1', 1, 11, 's1', 'l1', 'Docs', 'Folder', 0", "'i2', 1, 11, 's1', 'l1', 'Docs', 'Document', 100",
						"'i3', 1, 11, 's1', 'l1', null, 'Document', 50", "'i4', 1, 11, 's1', 'l2', 'Tasks', 'Folder', 10"));

		run("ListStatsPostDBUpdation", 11);

		// For l1: 3 items, 1 folder, 2 documents, and a size of 0 + 100 + 50 = 150. This includes
		// i3, whose LIST_NAME is null. For l2 the folder's own size of 10 is summed. l3 has no
		// items, so its size goes back to 0.
		assertEquals(List.of(List.of("l1", 3L, 1L, 2L, 150L), List.of("l2", 1L, 1L, 0L, 10L), List.of("l3", 0L, 0L, 0L, 0L)),
				rows("SELECT \"OBJECT_ID\", \"ITEM_COUNT\", \"FOLDER_COUNT\", \"FILE_COUNT\", \"TOTAL_SIZE\" FROM \"O365SPLists\" ORDER BY 1"));
		// After the counting, i3 (null LIST_NAME) is deleted and the other items stay.
		assertEquals(List.of(List.of("i1"), List.of("i2"), List.of("i4")), rows("SELECT \"HASH_ID\" FROM \"O365SPListItems\" ORDER BY 1"));
	}

	/**
	 * Items of a list not stored come first; a list's files of two content types add up.
	 */
	@Test
	void listStatsCountEveryListAfterItemsOfAListNotStored() throws Exception {
		generation(11, 95, 1, 1L);
		sql(values("O365SPLists", "\"OBJECT_ID\", \"SITE_ID\", \"WEB_URL\"", "'l1', 1, 'l1', 's1', 'u1'", "'l2', 1, 'l2', 's1', 'u2'"),
				values("O365SPListItems", "\"GENERATION_ID\", \"SITE_ID\", \"LIST_ID\", \"LIST_NAME\", \"CONTENT_TYPE\", \"ITEM_SIZE\"",
						"'i0', 1, 11, 's0', 'l0', 'Old', 'Document', 1", "'i1', 1, 11, 's1', 'l1', 'Docs', 'Document', 100",
						"'i2', 1, 11, 's1', 'l1', 'Docs', 'Page', 20", "'i3', 1, 11, 's1', 'l2', 'Tasks', 'Folder', 10"));

		run("ListStatsPostDBUpdation", 11);

		// For l1, the Document and the Page both count as files: 100 + 20 = 120 with no folders.
		// Item i0 of list l0, which has no row, changes no list.
		assertEquals(List.of(List.of("l1", 2L, 0L, 2L, 120L), List.of("l2", 1L, 1L, 0L, 10L)),
				rows("SELECT \"OBJECT_ID\", \"ITEM_COUNT\", \"FOLDER_COUNT\", \"FILE_COUNT\", \"TOTAL_SIZE\" FROM \"O365SPLists\" ORDER BY 1"));
	}
}
