/*
 * Tests the virtual-tenant handler against a real database reset before each test, with users,
 * domains and groups of account 1. Static helpers build filter and tenant JSON, add tenants and
 * read back member addresses and columns, so each test states its result as sorted address strings
 * or row lists. Several assertions rely on identity counters restarting at each reset, and on
 * licence support being cached in the handler until resetVTSupport is called.
 */
package com.calvodex.o365.server.virtualtenants;

import static com.calvodex.o365.server.TestDatabase.rows;
import static com.calvodex.o365.server.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.O365Server;
import com.calvodex.o365.server.TestDatabase;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.reports.ReportsActionHandler;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Account 1 (brightfield.onmicrosoft.com, domain 1; contoso.example, domain 2) with alice, bob,
 * carol (managed), dave (not managed), erin (deleted) and gus (a guest); groups g1 {alice, carol}
 * and g2 {bob}.
 */
class VirtualTenantsHandlerTest {

	/**
	 * Serves both as the account name and as domain 1 in the seeded data.
	 */
	static final String DOMAIN = "brightfield.onmicrosoft.com";

	/**
	 * The schema is built once for the class; each test then only empties and reloads the rows.
	 */
	@BeforeAll
	static void schema() throws Exception {
		TestDatabase.reset();
	}

	/**
	 * Empties the tables the tests write, keeping the table definitions read, and loads the
	 * definition rows again.
	 */
	@BeforeEach
	void reset() throws Exception {
		// Clears cached delegation objects so that one test's technician rights do not carry into
		// the next.
		HDTAuthObject.clearAuthObject();
		// RESTART IDENTITY makes ids start again, which is what lets tests expect a new tenant at
		// id 2 or a copy at id + 1. data.sql is run after the truncate, because CASCADE can empty
		// tables that refer to the truncated ones.
		sql("TRUNCATE \"O365AccountConfiguration\", \"O365Users\", \"O365GroupMembers\", \"O365Groups\", \"O365Mailboxes\", \"O365VirtualTenantDetails\", \"O365DelegatedVTenants\","
				+ " \"ADSTechnicianDelegatedObjects\", \"O365DelegationAudit\", \"ADSProductParams\", \"AaaUser\", \"AaaRole\" RESTART IDENTITY CASCADE",
				new String(O365Server.class.getResourceAsStream("/data.sql").readAllBytes()),
				"INSERT INTO \"O365AccountConfiguration\" (\"O365_ACCOUNT\", \"ACCOUNT_NAME\", \"PASSWORD\") VALUES ('" + DOMAIN + "', 'admin@" + DOMAIN + "', 'p')",
				"INSERT INTO \"O365Domains\" (\"O365_ACCOUNT_ID\", \"DOMAIN_NAME\") VALUES (1, '" + DOMAIN + "'), (1, 'contoso.example')",
				"INSERT INTO \"O365Users\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"OBJECT_ID\", \"USER_PRINCIPAL_NAME\", \"MANAGED\", \"IS_DELETED\", \"O365_USER_TYPE\") VALUES"
						+ " ('u1', 1, 'alice', 'alice@" + DOMAIN + "', true, false, 'Member'), ('u2', 1, 'bob', 'bob@" + DOMAIN + "', true, false, 'Member'),"
						+ " ('u3', 1, 'carol', 'carol@contoso.example', true, false, 'Member'), ('u4', 1, 'dave', 'dave@" + DOMAIN + "', false, false, 'Member'),"
						+ " ('u5', 1, 'erin', 'erin@" + DOMAIN + "', true, true, 'Member'), ('u6', 1, 'gus', 'gus_ext@" + DOMAIN + "', false, false, 'Guest')",
				"INSERT INTO \"O365GroupMembers\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"GROUP_ID\", \"OBJECT_ID\") VALUES ('m1', 1, 'g1', 'alice'), ('m2', 1, 'g1', 'carol'), ('m3', 1, 'g2', 'bob')");
	}

	/**
	 * Builds one filter on O365Users. Types below 2501 carry a single FILTER_VALUE. Higher types
	 * take an Object[] and turn each item into a SELECTED_OBJECTS entry, with a display value of
	 * "name of " plus the item; any other value type fails the cast.
	 */
	static JSONObject filter(String column, int type, int comparator, Object value) {
		JSONObject filter = new JSONObject().put("TABLE_NAME", "O365Users").put("COLUMN_NAME", column).put("COLUMN_TYPE", type).put("QUERY_CONSTANT", comparator);
		if (type < 2501) {
			return filter.put("FILTER_VALUE", value);
		}
		JSONArray selected = new JSONArray();
		for (Object item : (Object[]) value) {
			selected.put(new JSONObject().put("SERVER_VALUE", item).put("CLIENT_VALUE", "name of " + item));
		}
		return filter.put("SELECTED_OBJECTS", selected);
	}

	/**
	 * Builds a tenant on account 1 with precedence 1; the filters keep their argument order, which
	 * CUSTOM_CRITERIA numbers refer to.
	 */
	static JSONObject vTenant(String name, String report, JSONObject... filters) {
		return new JSONObject().put("VIRTUAL_TENANT_NAME", name).put("O365_ACCOUNT_ID", 1).put("PRECEDENCE", 1).put("REPORT_NAME", report).put("FILTER_DETAILS", new JSONArray(filters));
	}

	/**
	 * Adds the virtual tenant and gives its id.
	 */
	static long add(JSONObject vTenant) throws Exception {
		// Fails the test when the add is refused. The id is then looked up by name, so names must
		// be unique within a test.
		assertTrue(VirtualTenantsHandler.addUpdateVTenants(vTenant));
		return (Long) rows("SELECT \"VIRTUAL_TENANT_ID\" FROM \"O365VirtualTenantDetails\" WHERE \"VIRTUAL_TENANT_NAME\" = '" + vTenant.getString("VIRTUAL_TENANT_NAME") + "'").get(0).get(0);
	}

	/**
	 * Returns the tenant's member addresses sorted and joined by single spaces. string_agg gives
	 * null when there are no members, and the concatenation turns that into the string "null".
	 */
	static String members(long vTenantId) throws Exception {
		return rows("SELECT string_agg(\"USER_PRINCIPAL_NAME\", ' ' ORDER BY \"USER_PRINCIPAL_NAME\") FROM \"O365VTenantsUsers\" WHERE \"VIRTUAL_TENANT_ID\" = " + vTenantId).get(0).get(0) + "";
	}

	static String members(JSONObject... filters) throws Exception {
		// System.nanoTime gives each throwaway tenant its own name, so several calls in one test
		// do not collide.
		return members(add(vTenant("T" + System.nanoTime(), "CUSTOM_ALL_USERS_VT", filters)));
	}

	static List<Object> column(String query) throws Exception {
		List<Object> values = new ArrayList<>();
		rows(query).forEach(row -> values.add(row.get(0)));
		return values;
	}

	@Test
	void j51AddThroughTheFrontComputesMembersAndAuditsAndRefusesADuplicateName() throws Exception {
		Server server = O365Server.startHttp(0);
		try {
			// Port 0 lets the server pick a free port, which is read back from its URI.
			String url = "http://127.0.0.1:" + server.getURI().getPort() + "/api/VirtualTenantsHandler/addUpdateVTenants";
			// The request body is a JSON array that wraps the single tenant object.
			String body = new JSONArray().put(vTenant("Alice team", "CUSTOM_ALL_USERS_VT", filter("USER_PRINCIPAL_NAME", 2201, 12, "ALI"))).toString();
			assertEquals("true", post(url, body));
			// The handler must have worked out the members during the add: only alice's address
			// contains "ALI" when case is ignored.
			assertEquals("alice@" + DOMAIN, members(2));
			// Only alice's domain is recorded for the tenant, not contoso.example.
			assertEquals(List.of(DOMAIN), column("SELECT \"DOMAIN_NAME\" FROM \"O365VTenantsDomains\""));
			assertEquals(List.of(List.of(1L, 1, 1, "Alice team", DOMAIN)), rows("SELECT \"USER_ID\", \"CATEGORY_ID\", \"ACTIVITY_TYPE_ID\", \"TARGET\", \"O365_ACCOUNT_NAME\" FROM \"O365DelegationAudit\""));
			// A name that differs only in case is refused, so the name check ignores case.
			assertTrue(post(url, body.replace("Alice team", "alice TEAM")).contains("o365.admin.virtual_tenants.duplicate_name_failed"));
		} finally {
			server.stop();
		}
		// Passing VIRTUAL_TENANT_ID 2 turns the add into an update of that tenant. The next lines
		// show that the old filter row is replaced, not kept alongside the new one.
		VirtualTenantsHandler.addUpdateVTenants(vTenant("Alice team", "CUSTOM_ALL_USERS_VT", filter("USER_PRINCIPAL_NAME", 2201, 10, "bob")).put("VIRTUAL_TENANT_ID", 2));
		assertEquals("bob@" + DOMAIN, members(2));
		assertEquals(List.of("bob"), column("SELECT \"FILTER_VALUE\" FROM \"O365VTFilterDetails\""));
		// The add and the update each leave one audit row, with different activity ids.
		assertEquals(List.of(1, 2), column("SELECT \"ACTIVITY_TYPE_ID\" FROM \"O365DelegationAudit\" ORDER BY \"AUDIT_ID\""));
	}

	@Test
	void j52CopyToggleOrderAndDeleteAndTheDefaultTenantStaysAsItIs() throws Exception {
		long id = add(vTenant("Alice team", "CUSTOM_ALL_USERS_VT", filter("USER_PRINCIPAL_NAME", 2201, 12, "alice")));
		assertTrue(VirtualTenantsHandler.copyVTenants(id, "Alice copy"));
		// This relies on the copy taking the next identity value after the original.
		long copy = id + 1;
		assertEquals("alice@" + DOMAIN, members(copy));
		assertEquals(List.of("alice"), column("SELECT \"FILTER_VALUE\" FROM \"O365VTFilterDetails\" WHERE \"VIRTUAL_TENANT_ID\" = " + copy));
		VirtualTenantsHandler.toggleEnable(id, true);
		VirtualTenantsHandler.updateVTenantsPrecedence(new JSONObject().put(id + "", 3), 1L);
		// After the toggle the tenant reads disabled, and the precedence map keyed by id string
		// sets precedence 3.
		assertEquals(List.of(List.of(false, 3)), rows("SELECT \"IS_ENABLED\", \"PRECEDENCE\" FROM \"O365VirtualTenantDetails\" WHERE \"VIRTUAL_TENANT_ID\" = " + id));
		VirtualTenantsHandler.deleteVTenants(copy);
		// Deleting the copy also removes its member rows.
		assertEquals(List.of(), rows("SELECT * FROM \"O365VTenantsUsers\" WHERE \"VIRTUAL_TENANT_ID\" = " + copy));
		// Five handler calls leave four audit rows, listed in the order they were written.
		assertEquals(List.of(1, 1, 5, 3), column("SELECT \"ACTIVITY_TYPE_ID\" FROM \"O365DelegationAudit\" ORDER BY \"AUDIT_ID\""));
		long defaultId = VirtualTenantsHandler.getDefaultVTenantId();
		// Copy, edit and delete of the default tenant each fail with the same message.
		for (Exception e : List.of(assertThrows(Exception.class, () -> VirtualTenantsHandler.copyVTenants(defaultId, "x")),
				assertThrows(Exception.class, () -> VirtualTenantsHandler.editVTenants(defaultId)), assertThrows(Exception.class, () -> VirtualTenantsHandler.deleteVTenants(defaultId)))) {
			assertEquals("permission denied", e.getMessage());
		}
	}

	@Test
	void j53ReadsListTheTenantsTheirTechniciansAndColumnsAndADelegatedTenantStays() throws Exception {
		long id = add(vTenant("Alice team", "CUSTOM_ALL_USERS_VT", filter("USER_PRINCIPAL_NAME", 2201, 12, "alice")));
		// Shown: a product user of the product's own logins, and a user of another role from a directory.
		sql("INSERT INTO \"AaaUser\" (\"USER_ID\") VALUES (2), (3), (4)",
				"INSERT INTO \"AaaLogin\" (\"LOGIN_ID\", \"USER_ID\", \"NAME\", \"DOMAINNAME\") VALUES (2, 2, 'tina', 'LOCAL'), (3, 3, 'tom', 'corp.example'), (4, 4, 'ted', 'corp.example')",
				"INSERT INTO \"AaaAccount\" (\"ACCOUNT_ID\", \"LOGIN_ID\") VALUES (2, 2), (3, 3), (4, 4)", "INSERT INTO \"AaaRole\" (\"ROLE_ID\", \"NAME\") VALUES (1, 'PRODUCT_USER'), (2, 'OPERATOR')",
				"INSERT INTO \"AaaAuthorizedRole\" (\"ACCOUNT_ID\", \"ROLE_ID\") VALUES (2, 1), (3, 2), (4, 1)",
				"INSERT INTO \"O365DelegatedVTenants\" (\"USER_ID\", \"VIRTUAL_TENANT_ID\") VALUES (2, " + id + "), (3, " + id + "), (4, " + id + ")");
		JSONObject page = VirtualTenantsHandler.getVTenants(1L, new JSONObject().put("RECORDS_PER_PAGE", 1));
		// The added tenant and the default tenant make two in total, so one record per page leaves
		// a second page.
		assertEquals(2, page.getJSONObject("NAVIGATION").getInt("TOTAL_COUNT"));
		JSONObject first = page.getJSONArray("VIRTUAL_TENANTS").getJSONObject(0);
		// tina, whose domain is LOCAL, is listed by bare name and tom as name@domain. ted is left
		// out even though he is delegated to the tenant.
		assertEquals(Set.of("tina", "tom@corp.example"), new HashSet<>(first.getJSONArray("ASSOCIATED_TECHNICIANS").toList()));
		assertEquals(DOMAIN, first.getString("O365_TENANT_NAME"));
		// PAGE_NAVIGATION -1 reaches the other page, which holds the default tenant; it is shown
		// for all accounts, not one.
		JSONObject second = VirtualTenantsHandler.getVTenants(1L, new JSONObject().put("RECORDS_PER_PAGE", 1).put("PAGE_NAVIGATION", -1)).getJSONArray("VIRTUAL_TENANTS").getJSONObject(0);
		assertTrue(second.getBoolean("IS_DEFAULT"));
		assertEquals("All accounts", second.getString("O365_TENANT_NAME"));
		assertEquals(DOMAIN, page.getJSONArray("ACCOUNTS").getJSONObject(0).getString("CLIENT_VALUE"));
		// This list counts one tenant, while the paged list above counts two.
		assertEquals(1, VirtualTenantsHandler.getAllVTenants(1L).length());
		assertEquals("alice", VirtualTenantsHandler.editVTenants(id).getJSONArray("FILTER_DETAILS").getJSONObject(0).getString("FILTER_VALUE"));
		assertTrue(VirtualTenantsHandler.getColumnParams(601L, 1L).toString().contains("\"COLUMN_DISPLAY_NAME\":\"Domains\""));
		// The delegation to tenant id gives technician 2 account 1 under the VIRTUAL_TENANTS menu.
		assertEquals(Set.of(1L), HDTAuthObject.getHDTAuthObject(2L).getMenuVsAccounts().get("VIRTUAL_TENANTS"));
		// While a technician is delegated to the tenant, both deleting and toggling it are
		// refused.
		assertEquals("o365.delegation.virtual_tenants.associate_vt_delete_failed", assertThrows(Exception.class, () -> VirtualTenantsHandler.deleteVTenants(id)).getMessage());
		assertEquals("o365.delegation.virtual_tenants.associate_vt_modify_failed", assertThrows(Exception.class, () -> VirtualTenantsHandler.toggleEnable(id, true)).getMessage());
	}

	@Test
	void j54SwitchingOnTurnsDomainDelegationsIntoTenantsInTheFreeEditionToo() throws Exception {
		// A null switch leaves the product parameter unset.
		VirtualTenantsHandler.toggleVTenants(null);
		assertNull(CommonUtil.getProductParamValue("VIRTUAL_TENANT_ENABLED"));
		// Technician 2 holds a delegation of the whole domain, both as an object delegation and as
		// a delegated-tenant row naming the domain.
		sql("INSERT INTO \"ADSTechnicianDelegatedObjects\" (\"USER_ID\", \"DOMAIN_NAME\", \"OBJECT_TYPE\", \"OBJECT_VALUE\") VALUES (2, '" + DOMAIN + "', 'DOMAINS', '" + DOMAIN + "')",
				"INSERT INTO \"O365DelegatedVTenants\" (\"USER_ID\", \"DELEGATED_TENANT\") VALUES (2, '" + DOMAIN + "')");
		VirtualTenantsHandler.toggleVTenants(true);
		assertEquals("true", CommonUtil.getProductParamValue("VIRTUAL_TENANT_ENABLED"));
		// Switching on creates a tenant for that domain delegation, named with a counter starting
		// at 1.
		long id = (Long) rows("SELECT \"VIRTUAL_TENANT_ID\" FROM \"O365VirtualTenantDetails\" WHERE \"VIRTUAL_TENANT_NAME\" = 'Delegated Domains 1'").get(0).get(0);
		assertEquals(List.of(List.of(2501, 8)), rows("SELECT \"COLUMN_TYPE\", \"QUERY_CONSTANT\" FROM \"O365VTFilterDetails\" WHERE \"VIRTUAL_TENANT_ID\" = " + id));
		// Of the users on DOMAIN, alice and bob are managed and live, and gus is kept as a guest
		// although not managed. dave (not managed) and erin (deleted) are dropped, and carol is on
		// the other domain.
		assertEquals("alice@" + DOMAIN + " bob@" + DOMAIN + " gus_ext@" + DOMAIN, members(id));
		// The delegation row now points at the new tenant, and the next line shows the object
		// delegation has been removed.
		assertEquals(List.of(id), column("SELECT \"VIRTUAL_TENANT_ID\" FROM \"O365DelegatedVTenants\""));
		assertEquals(List.of(), rows("SELECT * FROM \"ADSTechnicianDelegatedObjects\""));
		assertEquals(List.of(List.of(4, "O365Server")), rows("SELECT \"ACTIVITY_TYPE_ID\", \"TARGET\" FROM \"O365DelegationAudit\""));
		// The product parameter is on, yet support stays false without the licence module.
		assertFalse(VirtualTenantsHandler.isVirtualTenantSupported());
	}

	@Test
	void j55TheTenantsOfAUserIgnoreCase() throws Exception {
		long id = add(vTenant("Alice team", "CUSTOM_ALL_USERS_VT", filter("USER_PRINCIPAL_NAME", 2201, 12, "alice")));
		assertEquals(List.of(id), VirtualTenantsHandler.getVTenantsForUser("ALICE@" + DOMAIN.toUpperCase()));
		assertEquals(List.of(), VirtualTenantsHandler.getVTenantsForUser("nobody@" + DOMAIN));
	}

	@Test
	void j56RefreshesAreRefusedInTheFreeEditionAndRunWithTheLicence() throws Exception {
		long id = add(vTenant("Group 2", "CUSTOM_ALL_USERS_VT", filter("OBJECT_ID", 2502, 8, new Object[]{"g2"})));
		sql("INSERT INTO \"O365GroupMembers\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"GROUP_ID\", \"OBJECT_ID\") VALUES ('m4', 1, 'g2', 'alice')");
		// Without licence support, none of the three refresh calls change the stored members:
		// alice, added to g2 above, stays out.
		VirtualTenantsHandler.updateVTenantUsersForVT(id);
		VirtualTenantsHandler.updateVTenantUsers(1L);
		VirtualTenantsHandler.updateVTenantUsers(1L, "O365Users");
		assertEquals("bob@" + DOMAIN, members(id));
		// No filters are given out without support either.
		assertEquals("{}", VirtualTenantsHandler.getVTenantUserFilters(1L, null).toString());

		// Adding the VIRTUAL_TENANTS menu to the DELEGATION module grants the licence. The cached
		// support value must be reset before it is noticed, as the next assertion shows it still
		// false until the switch.
		LicenseManager.getInstance().moduleVsMenu.put("DELEGATION", Set.of("VIRTUAL_TENANTS"));
		VirtualTenantsHandler.resetVTSupport();
		try {
			assertFalse(VirtualTenantsHandler.isVirtualTenantSupported());
			VirtualTenantsHandler.toggleVTenants(true);
			assertTrue(VirtualTenantsHandler.isVirtualTenantSupported());
			// With REPORT_NAME cleared, the refresh below still builds the members from the group
			// filter.
			sql("UPDATE \"O365VirtualTenantDetails\" SET \"REPORT_NAME\" = NULL WHERE \"VIRTUAL_TENANT_ID\" = " + id);
			VirtualTenantsHandler.updateVTenantUsersForVT(id);
			assertEquals("alice@" + DOMAIN + " bob@" + DOMAIN, members(id));
			// A group filter with type 2502 and comparator 8 is stored as group g2 marked
			// included.
			assertEquals(List.of(List.of("g2", true)), rows("SELECT \"GROUP_ID\", \"IS_INCLUDED\" FROM \"O365VTenantsGroups\""));
			sql("UPDATE \"O365Users\" SET \"IS_DELETED\" = true WHERE \"OBJECT_ID\" = 'bob'");
			VirtualTenantsHandler.updateVTenantUsers(1L);
			// The account-wide refresh drops bob once he is marked deleted.
			assertEquals("alice@" + DOMAIN, members(id));
			// Filters come back keyed by tenant id as a string, and each selected group appears as
			// a CONDITION_VALUE.
			JSONObject filter = VirtualTenantsHandler.getVTenantUserFilters(1L, null).getJSONObject(id + "").getJSONArray("FILTERS").getJSONObject(0);
			assertEquals("g2", filter.getJSONArray("FILTER_VALUE").getJSONObject(0).get("CONDITION_VALUE"));
		} finally {
			// Removing the module and resetting the cache restores the free edition for the tests
			// that follow.
			LicenseManager.getInstance().moduleVsMenu.remove("DELEGATION");
			VirtualTenantsHandler.resetVTSupport();
		}
	}

	@Test
	void filtersCompareJoinAndPickDomainsGroupsAndUsersOfManagedUsersAndGuests() throws Exception {
		// The first filter keeps bob alone, so "B" matches regardless of case. FILTER_CONDITION 1
		// adds carol's exact address to it, so the two are joined as alternatives.
		assertEquals("bob@" + DOMAIN + " carol@contoso.example", members(filter("USER_PRINCIPAL_NAME", 2201, 10, "B"), filter("USER_PRINCIPAL_NAME", 2201, 0, "carol@contoso.example").put("FILTER_CONDITION", 1)));
		// With no FILTER_CONDITION the filters narrow each other. The first keeps alice, bob and
		// gus on DOMAIN, and the second then removes bob.
		assertEquals("alice@" + DOMAIN + " gus_ext@" + DOMAIN, members(filter("USER_PRINCIPAL_NAME", 2201, 11, DOMAIN), filter("USER_PRINCIPAL_NAME", 2201, 1, "bob@" + DOMAIN)));
		// The domain id works whether given as the string "2" or, on the next line, as the number
		// 1 with the other comparator; both leave only carol.
		assertEquals("carol@contoso.example", members(filter("O365_DOMAIN_ID", 2501, 8, new Object[]{"2"})));
		assertEquals("carol@contoso.example", members(filter("O365_DOMAIN_ID", 2501, 9, new Object[]{1})));
		assertEquals("alice@" + DOMAIN + " carol@contoso.example", members(filter("OBJECT_ID", 2502, 8, new Object[]{"g1"})));
		// Of the users outside g1, dave is dropped as unmanaged and erin as deleted.
		assertEquals("bob@" + DOMAIN + " gus_ext@" + DOMAIN, members(filter("OBJECT_ID", 2502, 9, new Object[]{"g1"})));
		// Selected addresses match regardless of case; dave is listed but not managed, so he stays
		// out.
		assertEquals("bob@" + DOMAIN, members(filter("USER_PRINCIPAL_NAME", 2503, 8, new Object[]{"BOB@" + DOMAIN, "dave@" + DOMAIN})));
		// No user matches, so the member query yields null.
		assertEquals("null", members(filter("DISPLAY_NAME", 2201, 0, "x")));

		// In CUSTOM_CRITERIA the numbers refer to filters by position: addresses on DOMAIN that
		// match alice or gus.
		JSONObject pattern = vTenant("Pattern", "CUSTOM_ALL_USERS_VT", filter("USER_PRINCIPAL_NAME", 2201, 11, DOMAIN), filter("USER_PRINCIPAL_NAME", 2201, 10, "alice"),
				filter("USER_PRINCIPAL_NAME", 2201, 10, "gus")).put("CUSTOM_CRITERIA", "1 AND (2 OR 3)");
		assertEquals("alice@" + DOMAIN + " gus_ext@" + DOMAIN, members(add(pattern)));
		// Each pattern must be refused: a dangling operator, an unclosed bracket, filter 4 of
		// three, two numbers with no operator, and a word that is not a filter number.
		for (String wrong : new String[]{"1 AND", "(1 OR 2", "1 AND 4", "1 2", "1 AND x"}) {
			assertThrows(Exception.class, () -> ReportsActionHandler.formCriteria(601L, pattern.getJSONArray("FILTER_DETAILS"), ReportsActionHandler.getReportColumnsDO(601L), wrong), wrong);
		}
	}

	@Test
	void aMailboxTenantTakesManagedMailboxesThatAreNotDeleted() throws Exception {
		sql("INSERT INTO \"O365Mailboxes\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"EXT_OBJECT_ID\", \"USER_PRINCIPAL_NAME\", \"MANAGED\", \"DELETED\") VALUES"
				+ " ('x1', 1, 'alice', 'alice@" + DOMAIN + "', true, false), ('x2', 1, 'bob', 'bob@" + DOMAIN + "', true, true), ('x3', 1, 'carol', 'carol@contoso.example', false, false)");
		// Changing TABLE_NAME makes the filter apply to mailboxes instead of users.
		JSONObject domain = filter("O365_DOMAIN_ID", 2501, 9, new Object[]{2}).put("TABLE_NAME", "O365Mailboxes");
		// bob's mailbox is deleted and carol's is not managed, so only alice's mailbox remains.
		assertEquals("alice@" + DOMAIN, members(add(vTenant("Mailboxes", "CUSTOM_MAILBOXES", domain))));
	}

	@Test
	void criteriaScopeUsersDomainsAndIncludedOrExcludedGroups() throws Exception {
		long included = add(vTenant("Group 1", "CUSTOM_ALL_USERS_VT", filter("OBJECT_ID", 2502, 8, new Object[]{"g1"})));
		long excluded = add(vTenant("Not group 2", "CUSTOM_ALL_USERS_VT", filter("OBJECT_ID", 2502, 9, new Object[]{"g2"})));
		long plain = add(vTenant("Alice", "CUSTOM_ALL_USERS_VT", filter("USER_PRINCIPAL_NAME", 2201, 12, "alice")));
		sql("INSERT INTO \"O365Groups\" (\"HASH_ID\", \"O365_ACCOUNT_ID\", \"GROUP_ID\") VALUES ('h1', 1, 'g1'), ('h2', 1, 'g2'), ('h3', 1, 'g3')");
		// A tenant on group g1 limits the user criteria to g1's members.
		assertEquals(List.of("alice", "carol"), pick("O365Users", "OBJECT_ID", VirtualTenantsHandler.getVTUserCriteria(new HashSet<>(Set.of(included)), Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"))));
		// The domain criteria list the domains of those members: alice's and carol's.
		assertEquals(List.of(DOMAIN, "contoso.example"), pick("O365Domains", "DOMAIN_NAME", VirtualTenantsHandler.getVTDomainCriteria(new HashSet<>(Set.of(included)), Column.getColumn("O365Domains", "DOMAIN_NAME"))));
		Column groupId = Column.getColumn("O365Groups", "GROUP_ID");
		assertEquals(List.of("g1"), pick("O365Groups", "GROUP_ID", VirtualTenantsHandler.getVTGroupCriteria(new HashSet<>(Set.of(included)), groupId)));
		// An excluding group tenant gives every known group except g2, including g3, which has no
		// members.
		assertEquals(List.of("g1", "g3"), pick("O365Groups", "GROUP_ID", VirtualTenantsHandler.getVTGroupCriteria(new HashSet<>(Set.of(excluded)), groupId)));
		// A tenant without a group filter gives no group criteria. The next line shows that a set
		// also holding -1 gives none either, even alongside a group tenant.
		assertNull(VirtualTenantsHandler.getVTGroupCriteria(new HashSet<>(Set.of(plain)), groupId));
		assertNull(VirtualTenantsHandler.getVTGroupCriteria(new HashSet<>(Set.of(-1L, included)), groupId));
		assertTrue(VirtualTenantsHandler.isGroupVTenant(excluded));
		assertFalse(VirtualTenantsHandler.isGroupVTenant(plain));
	}

	static String post(String url, String body) throws Exception {
		// Sends the body as a POST and returns the response body as text.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	static List<Object> pick(String table, String column, Criteria criteria) throws Exception {
		List<Object> values = new ArrayList<>();
		CommonUtil.getPersistence().get(table, criteria).getRows(table).forEachRemaining((Row row) -> values.add(row.get(column)));
		// A null comparator sorts by natural order, so the values compared must be of one
		// comparable type.
		values.sort(null);
		return values;
	}
}
