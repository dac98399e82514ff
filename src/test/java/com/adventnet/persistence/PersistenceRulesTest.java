/*
 * Checks, against the tests' database, how the persistence layer handles criteria, joins,
 * grouping, sub-selects, functions and writes, on three tables made in raw SQL. createTables fills
 * them once with three accounts, four users and a note; the write test works on an account of its
 * own and deletes it at the end. Most criteria checks go through upns, which demands the same
 * sorted UPNs from the criteria run as SQL and run over all rows in memory.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;
import com.calvodex.ads.fw.util.CommonUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The persistence rules the product's jobs rest on, against the tests' database. */
class PersistenceRulesTest {
	private static final Persistence PERSISTENCE = CommonUtil.getPersistenceLite();
	private static Long contoso, fabrikam;

	@BeforeAll
	static void createTables() throws Exception {
		// Dropped first so each run starts empty; bigserial keys let the database give the ids
		// read back later.
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
			statement.execute("DROP TABLE IF EXISTS \"PrtNote\", \"PrtUser\", \"PrtAccount\"");
			statement.execute("CREATE TABLE \"PrtAccount\" (\"ACCOUNT_ID\" bigserial PRIMARY KEY, \"NAME\" varchar(50), \"ACTIVE\" boolean DEFAULT true)");
			statement.execute("CREATE TABLE \"PrtUser\" (\"USER_ID\" bigserial PRIMARY KEY, \"ACCOUNT_ID\" bigint REFERENCES \"PrtAccount\","
					+ " \"UPN\" varchar(100), \"SIZE\" integer, \"SCORE\" numeric(10,2), \"TOTAL\" bigint)");
			statement.execute("CREATE TABLE \"PrtNote\" (\"USER_ID\" bigint PRIMARY KEY REFERENCES \"PrtUser\", \"NOTE\" text)");
		}
		MetaDataUtil.clearCache();
		WritableDataObject accounts = new WritableDataObject();
		// The third account has no users, which is what tells an inner join from a left join
		// below.
		Row a = account(accounts, "Contoso", true);
		Row b = account(accounts, "Fabrikam", false);
		account(accounts, "Empty", true);
		PERSISTENCE.add(accounts);
		contoso = (Long) a.get("ACCOUNT_ID");
		fabrikam = (Long) b.get("ACCOUNT_ID");
		WritableDataObject users = new WritableDataObject();
		Row alice = user(users, contoso, "alice@contoso.com", 5, "1.50", 3L);
		user(users, contoso, "Bob@Contoso.com", 10, "2.00", 20L);
		// Null SIZE, SCORE and TOTAL here are the values that negations and orderings must leave
		// out.
		user(users, fabrikam, "carol_x@fabrikam.com", null, null, null);
		user(users, fabrikam, "dave%@fabrikam.com", 7, "0.25", null);
		PERSISTENCE.add(users);
		// Added to the object already written; the update inserts it, keyed by the USER_ID the add
		// gave the first user.
		Row note = new Row("PrtNote");
		note.set("USER_ID", alice.get("USER_ID"));
		note.set("NOTE", "vip");
		users.addRow(note);
		PERSISTENCE.update(users);
	}

	@Test
	void everyComparatorGivesTheSameRowsInSqlAndInMemory() throws Exception {
		// A string value is read as the integer column's type; a null value selects the row whose
		// SIZE is null.
		assertEquals(List.of("alice@contoso.com"), upns(new Criteria(col("SIZE"), "5", 0)));
		assertEquals(List.of("carol_x@fabrikam.com"), upns(new Criteria(col("SIZE"), null, 0)));
		// A non-null value, negated, drops the null SIZE as SQL does; a null value, negated,
		// selects every row that has a SIZE.
		assertEquals(List.of("Bob@Contoso.com", "dave%@fabrikam.com"), upns(new Criteria(col("SIZE"), 5L, 1)));
		assertEquals(List.of("Bob@Contoso.com", "alice@contoso.com", "dave%@fabrikam.com"), upns(new Criteria(col("SIZE"), null, 1)));
		// An array value makes the comparison membership; Integer and Long members match alike.
		assertEquals(List.of("alice@contoso.com", "dave%@fabrikam.com"), upns(new Criteria(col("SIZE"), new Object[] {5, 7L}, 0)));
		// * stands for any run of characters; matching is case-sensitive unless the last argument
		// is false, so the capitalised UPN joins only the second check.
		assertEquals(List.of("alice@contoso.com"), upns(new Criteria(col("UPN"), "*@contoso.com", 2)));
		assertEquals(List.of("Bob@Contoso.com", "alice@contoso.com"), upns(new Criteria(col("UPN"), "*@CONTOSO.com", 2, false)));
		assertEquals(List.of("dave%@fabrikam.com"), upns(new Criteria(col("UPN"), "dave%*", 2)));
		assertEquals(List.of("carol_x@fabrikam.com"), upns(new Criteria(col("UPN"), "carol_x*", 2)));
		// _ is no one-character wildcard: if it were, *o_c* would find o.c in contoso.com.
		assertEquals(List.of(), upns(new Criteria(col("UPN"), "*o_c*", 2)));
		// The negated pattern keeps all other rows, the capitalised one included.
		assertEquals(List.of("Bob@Contoso.com", "carol_x@fabrikam.com", "dave%@fabrikam.com"), upns(new Criteria(col("UPN"), "*@contoso.com", 3)));
		// The four orderings against 7 keep or drop 7 itself, and none selects the null SIZE.
		assertEquals(List.of("Bob@Contoso.com", "dave%@fabrikam.com"), upns(new Criteria(col("SIZE"), 7, 4)));
		assertEquals(List.of("Bob@Contoso.com"), upns(new Criteria(col("SIZE"), "7", 5)));
		assertEquals(List.of("alice@contoso.com", "dave%@fabrikam.com"), upns(new Criteria(col("SIZE"), 7L, 6)));
		assertEquals(List.of("alice@contoso.com"), upns(new Criteria(col("SIZE"), 7, 7)));
		// Membership takes a list too, a single value acts as a one-member set, and string ids
		// convert to bigint.
		assertEquals(List.of("alice@contoso.com"), upns(new Criteria(col("UPN"), List.of("alice@contoso.com", "x"), 8)));
		assertEquals(List.of("Bob@Contoso.com", "alice@contoso.com"), upns(new Criteria(col("ACCOUNT_ID"), contoso, 8)));
		assertEquals(List.of("Bob@Contoso.com", "alice@contoso.com"), upns(new Criteria(col("ACCOUNT_ID"), List.of(contoso.toString()), 8)));
		// An empty array selects nothing, yet the negation of an empty list selects all four
		// users, null SIZE included, unlike the non-empty negation after it.
		assertEquals(List.of(), upns(new Criteria(col("SIZE"), new Object[0], 8)));
		assertEquals(4, upns(new Criteria(col("SIZE"), new ArrayList<>(), 9)).size());
		assertEquals(List.of("Bob@Contoso.com", "dave%@fabrikam.com"), upns(new Criteria(col("SIZE"), new Long[] {5L}, 9)));
		// These take the value as plain text within the UPN, % and _ included; the case flag works
		// here too.
		assertEquals(List.of("dave%@fabrikam.com"), upns(new Criteria(col("UPN"), "dave%", 10)));
		assertEquals(List.of("carol_x@fabrikam.com", "dave%@fabrikam.com"), upns(new Criteria(col("UPN"), "fabrikam.com", 11)));
		assertEquals(List.of("carol_x@fabrikam.com"), upns(new Criteria(col("UPN"), "_x", 12)));
		assertEquals(List.of("Bob@Contoso.com", "alice@contoso.com"), upns(new Criteria(col("UPN"), "CONTOSO", 12, false)));
		assertEquals(List.of("Bob@Contoso.com", "carol_x@fabrikam.com", "dave%@fabrikam.com"), upns(new Criteria(col("UPN"), "contoso", 13)));
		// A two-member array bounds a range: the first keeps 5 and 7 themselves, the second only
		// 10, dropping the null SIZE.
		assertEquals(List.of("alice@contoso.com", "dave%@fabrikam.com"), upns(new Criteria(col("SIZE"), new Object[] {5, 7}, 14)));
		assertEquals(List.of("Bob@Contoso.com"), upns(new Criteria(col("SIZE"), new Object[] {5, 7}, 15)));
		assertEquals(List.of("Bob@Contoso.com"), upns(new Criteria(col("UPN"), "BOB@contoso.COM", 0, false)));
		// A double compared with numeric SCORE: 1.5 equals the stored 1.50, so that row stays.
		assertEquals(List.of("Bob@Contoso.com", "alice@contoso.com"), upns(new Criteria(col("SCORE"), 1.5, 4)));
		// A column as value compares within one row: 10 against 20 passes, 5 against 3 fails, null
		// TOTALs drop out.
		assertEquals(List.of("Bob@Contoso.com"), upns(new Criteria(col("SIZE"), col("TOTAL"), 7)));
		// or after and groups from the left, (account and SIZE 5) or SIZE 7, while and with a
		// whole Criteria keeps its or bracketed.
		Criteria contosoFive = new Criteria(col("ACCOUNT_ID"), contoso, 0).and(col("SIZE"), 5, 0);
		assertEquals(List.of("alice@contoso.com", "dave%@fabrikam.com"), upns(contosoFive.or(col("SIZE"), 7, 0)));
		Criteria fiveOrSeven = new Criteria(col("SIZE"), 5, 0).or(col("SIZE"), 7, 0);
		assertEquals(List.of("alice@contoso.com"), upns(new Criteria(col("ACCOUNT_ID"), contoso, 0).and(fiveOrSeven)));
	}

	@Test
	void joinsGroupByAndSubSelects() throws Exception {
		RelationalAPI api = RelationalAPI.getInstance();
		// Counting the joined rows: four inner, five left, the extra being the account without
		// users.
		for (int type : new int[] {Join.INNER_JOIN, Join.LEFT_JOIN}) {
			SelectQuery joined = new SelectQueryImpl(Table.getTable("PrtAccount"));
			joined.addJoin(new Join(Table.getTable("PrtAccount"), Table.getTable("PrtUser"), new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, type));
			joined.addSelectColumn(new Column(null, "*").count());
			try (Connection connection = api.getConnection(); DataSet result = api.executeQuery(joined, connection)) {
				assertTrue(result.next());
				assertEquals(type == Join.INNER_JOIN ? 4L : 5L, result.getAsLong(1));
			}
		}
		List<String> tables = List.of("PrtAccount", "PrtUser");
		// Several tables with no criteria are inner-joined, leaving two accounts; naming PrtUser
		// optional keeps all three.
		DataObject inner = PERSISTENCE.get(tables, null);
		assertEquals(2, upnsInOrder(inner.getRows("PrtAccount")).size());
		assertEquals(4, upnsInOrder(inner.getRows("PrtUser")).size());
		assertEquals(3, upnsInOrder(PERSISTENCE.get(tables, List.of("PrtUser"), null).getRows("PrtAccount")).size());
		// getRow with a row of another table follows the foreign key, here from user to account.
		Row alice = inner.getRow("PrtUser", new Criteria(col("UPN"), "alice@contoso.com", 0));
		assertEquals("Contoso", inner.getRow("PrtAccount", alice).get("NAME"));
		DataObject withNotes = PERSISTENCE.get(List.of("PrtUser", "PrtNote"), List.of("PrtNote"), null);
		assertEquals("vip", withNotes.getRow("PrtNote", alice).get("NOTE"));
		// A user without a note still comes back when PrtNote is optional, and its note is null.
		assertNull(withNotes.getRow("PrtNote", withNotes.getRow("PrtUser", new Criteria(col("SIZE"), 10, 0))));
		// A custom select is split into table rows: the column keeps its own name, not the alias,
		// and the key USER_ID is there though not selected.
		SelectQuery query = new SelectQueryImpl(Table.getTable("PrtUser"));
		query.addJoin(new Join("PrtUser", "PrtNote", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("PrtUser", "UPN", "USER_UPN"));
		query.addSelectColumn(Column.getColumn("PrtNote", "NOTE"));
		query.addSortColumn(new SortColumn("PrtUser", "USER_ID", true));
		DataObject split = PERSISTENCE.get(query);
		Row first = split.getFirstRow("PrtUser");
		assertEquals(List.of("UPN", "USER_ID"), first.getColumns());
		assertEquals("alice@contoso.com", first.get("UPN"));
		assertEquals(1, upnsInOrder(split.getRows("PrtNote")).size());
		// Range(2, 2) starts at the second row in USER_ID order and takes two.
		query.setRange(new Range(2, 2));
		assertEquals(List.of("Bob@Contoso.com", "carol_x@fabrikam.com"), upns(PERSISTENCE.get(query).getRows("PrtUser")));

		SelectQuery grouped = new SelectQueryImpl(Table.getTable("PrtUser"));
		Column count = new Column(null, "*").count();
		count.setColumnAlias("COUNT");
		Column sum = Column.getColumn("PrtUser", "SIZE").summation();
		sum.setColumnAlias("SUM");
		grouped.addSelectColumn(col("ACCOUNT_ID"));
		grouped.addSelectColumn(count);
		grouped.addSelectColumn(sum);
		grouped.addGroupByColumn(col("ACCOUNT_ID"));
		grouped.addSortColumn(new SortColumn(col("ACCOUNT_ID"), true));
		grouped.setCriteria(new Criteria(col("ACCOUNT_ID"), new Object[] {contoso, fabrikam}, 8));
		String sql = api.getSelectSQL(grouped);
		// The array values reach SQL as bound parameters.
		assertTrue(sql.contains("IN (?, ?)"), sql);
		try (Connection connection = api.getConnection(); DataSet result = api.executeQuery(sql, connection)) {
			assertTrue(result.next());
			assertEquals(contoso, result.getValue("ACCOUNT_ID"));
			// COUNT is a Long, and SUM skips nulls: 5 plus 10 gives 15, the second account only 7.
			assertEquals(2L, result.getValue("COUNT"));
			assertEquals(15L, result.getAsLong("SUM"));
			assertTrue(result.next());
			assertEquals(7L, result.getAsLong(result.indexOf("SUM")));
		}

		SelectQuery active = new SelectQueryImpl(Table.getTable("PrtAccount"));
		active.addSelectColumn(Column.getColumn("PrtAccount", "ACCOUNT_ID"));
		active.setCriteria(new Criteria(Column.getColumn("PrtAccount", "ACTIVE"), "true", 0));
		// Ids of active accounts, "true" converted to boolean; the third account has no users, so
		// membership gives just the first account's.
		DerivedColumn activeIds = new DerivedColumn("ACCOUNT_ID", active);
		assertEquals(List.of("Bob@Contoso.com", "alice@contoso.com"), upns(PERSISTENCE.get("PrtUser", new Criteria(col("ACCOUNT_ID"), activeIds, 8)).getRows("PrtUser")));
		assertEquals(List.of("carol_x@fabrikam.com", "dave%@fabrikam.com"), upns(PERSISTENCE.get("PrtUser", new Criteria(col("ACCOUNT_ID"), activeIds, 9)).getRows("PrtUser")));
		SelectQuery upper = new SelectQueryImpl(Table.getTable("PrtUser"));
		upper.addSelectColumn(col("UPN"));
		upper.setCriteria(new Criteria(col("UPN"), "Bob*", 2));
		// The sub-select has its own pattern, and the outer membership ignores case.
		assertEquals(List.of("Bob@Contoso.com"), upns(PERSISTENCE.get("PrtUser", new Criteria(col("UPN"), new DerivedColumn("UPN", upper), 8, false)).getRows("PrtUser")));

		// Cuts the domain from the UPN: from one past @ for the UPN's whole length, which stops at
		// the string's end; the set types tell how each result is read.
		Function at = Column.createFunction("CHARINDEX", new Object[] {"@", col("UPN")});
		at.setType(Types.INTEGER);
		Column domain = Column.createFunction("SUBSTRING", new Object[] {col("UPN"), Column.createFunction("ADD", new Object[] {at, 1}),
				Column.createFunction("LENGTH", new Object[] {col("UPN")})});
		domain.setType(Types.NCHAR);
		domain.setColumnAlias("DOMAIN");
		SelectQuery domains = new SelectQueryImpl(Table.getTable("PrtUser"));
		domains.addSelectColumn(domain);
		domains.setCriteria(new Criteria(col("SIZE"), 5, 0));
		try (Connection connection = api.getConnection(); DataSet result = api.executeQuery(domains, connection)) {
			assertTrue(result.next());
			assertEquals("contoso.com", result.getAsString("DOMAIN"));
		}
	}

	@Test
	void writesByPrimaryKeyAndQueries() throws Exception {
		WritableDataObject data = new WritableDataObject();
		// No ACTIVE given, so the database default applies and the add reads it back as TRUE.
		Row account = account(data, "Writes", null);
		PERSISTENCE.add(data);
		Long id = (Long) account.get("ACCOUNT_ID");
		assertEquals(Boolean.TRUE, account.get("ACTIVE"));
		Row eve = user(data, id, "eve@writes.com", null, null, null);
		// Text set on the integer column is stored and read back as Integer 3.
		eve.set("SIZE", "3");
		Row finn = user(data, id, "finn@writes.com", null, null, null);
		user(data, id, "gus@writes.com", 1, null, null);
		PERSISTENCE.update(data);
		assertEquals(3, eve.get("SIZE"));
		// Ids follow the order rows were added, and USER_ID's generator has moved past the last
		// one given.
		assertTrue((Long) finn.get("USER_ID") > (Long) eve.get("USER_ID"));
		String generator = MetaDataUtil.getTableDefinitionByName("PrtUser").getColumnList().get(0).getUniqueValueGeneration().getGeneratorName();
		assertTrue(SequenceGeneratorRepository.get(generator).nextValue() > (Long) finn.get("USER_ID"));

		Criteria writes = new Criteria(col("ACCOUNT_ID"), id, 0);
		DataObject read = PERSISTENCE.get("PrtUser", writes);
		// Sorting in memory puts the null SIZE first, then 1, then 3.
		read.sortRows("PrtUser", new SortColumn[] {new SortColumn(col("SIZE"), true)});
		assertEquals(List.of("finn@writes.com", "gus@writes.com", "eve@writes.com"), upnsInOrder(read.getRows("PrtUser")));
		Row readEve = read.getRow("PrtUser", new Criteria(col("UPN"), "EVE@writes.com", 0, false));
		readEve.set("SIZE", 30L);
		readEve.set("UPN", "eve2@writes.com");
		read.updateRow(readEve);
		read.deleteRows("PrtUser", new Criteria(col("UPN"), "gus*", 2));
		Row hal = new Row("PrtUser");
		hal.set("ACCOUNT_ID", id);
		hal.set("UPN", "hal@writes.com");
		read.addRow(hal);
		// One update stores the changed, deleted and new rows together.
		PERSISTENCE.update(read);
		DataObject again = PERSISTENCE.get("PrtUser", writes);
		assertEquals(List.of("eve2@writes.com", "finn@writes.com", "hal@writes.com"), upns(again.getRows("PrtUser")));
		// The Long 30 reads back as the integer column's 30.
		assertEquals(30, again.getRow("PrtUser", new Criteria(col("USER_ID"), readEve.get("USER_ID"), 0)).get("SIZE"));

		UpdateQuery byName = new UpdateQueryImpl("PrtUser");
		byName.addJoin(new Join("PrtUser", "PrtAccount", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
		byName.setCriteria(new Criteria(Column.getColumn("PrtAccount", "NAME"), "Writes", 0));
		byName.setUpdateColumn("TOTAL", "99");
		// An update may join: the account's name selects its three users, and the text "99"
		// becomes a bigint.
		assertEquals(3, PERSISTENCE.update(byName));
		UpdateQuery withoutNote = new UpdateQueryImpl("PrtUser");
		withoutNote.addJoin(new Join("PrtUser", "PrtNote", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN));
		// Users without a note and with a SIZE: only the row with 30, whose TOTAL takes its own
		// SIZE.
		withoutNote.setCriteria(writes.and(new Criteria(Column.getColumn("PrtNote", "NOTE"), null, 0)).and(col("SIZE"), null, 1));
		withoutNote.setUpdateColumn("TOTAL", col("SIZE"));
		assertEquals(1, DataAccess.update(withoutNote));
		withoutNote.getUpdateColumns().clear();
		withoutNote.setUpdateColumn("SCORE", 4);
		assertEquals(1, PERSISTENCE.update(withoutNote));
		Row updated = PERSISTENCE.get("PrtUser", new Criteria(col("UPN"), "eve2@writes.com", 0)).getFirstRow("PrtUser");
		assertEquals(30L, updated.get("TOTAL"));
		// numeric(10,2) comes back as a BigDecimal of scale 2, so 4 reads as 4.00.
		assertEquals(new BigDecimal("4.00"), updated.get("SCORE"));
		assertEquals(99L, PERSISTENCE.get("PrtUser", new Criteria(col("UPN"), "hal@writes.com", 0)).getFirstRow("PrtUser").get("TOTAL"));

		DeleteQuery delete = new DeleteQueryImpl("PrtUser");
		delete.setCriteria(writes);
		// Users go before their account, as PrtUser.ACCOUNT_ID references it.
		assertEquals(3, PERSISTENCE.delete(delete));
		assertEquals(1, PERSISTENCE.delete(new Criteria(Column.getColumn("PrtAccount", "ACCOUNT_ID"), id, 0)));
		assertTrue(PERSISTENCE.get("PrtUser", writes).isEmpty());
	}

	private static Row account(DataObject data, String name, Boolean active) {
		Row row = new Row("PrtAccount");
		row.set("NAME", name);
		// Left unset when null, so the column default applies.
		if (active != null) {
			row.set("ACTIVE", active);
		}
		data.addRow(row);
		return row;
	}

	private static Row user(DataObject data, Long account, String upn, Integer size, String score, Long total) {
		Row row = new Row("PrtUser");
		row.set("ACCOUNT_ID", account);
		row.set("UPN", upn);
		row.set("SIZE", size);
		row.set("SCORE", score);
		row.set("TOTAL", total);
		data.addRow(row);
		return row;
	}

	private static Column col(String name) {
		return Column.getColumn("PrtUser", name);
	}

	/** The UPNs the criteria selects in SQL, checked against the same criteria on all rows in memory. */
	private static List<String> upns(Criteria criteria) throws Exception {
		List<String> inSql = upns(PERSISTENCE.get("PrtUser", criteria).getRows("PrtUser"));
		assertEquals(inSql, upns(PERSISTENCE.get("PrtUser", (Criteria) null).getRows("PrtUser", criteria)), criteria.toString());
		return inSql;
	}

	/**
	 * Natural String order puts capitals first, hence the capitalised UPN leading expected lists.
	 */
	private static List<String> upns(Iterator<Row> rows) {
		List<String> upns = upnsInOrder(rows);
		upns.sort(null);
		return upns;
	}

	private static List<String> upnsInOrder(Iterator<Row> rows) {
		List<String> upns = new ArrayList<>();
		rows.forEachRemaining(row -> upns.add((String) row.get("UPN")));
		return upns;
	}
}
