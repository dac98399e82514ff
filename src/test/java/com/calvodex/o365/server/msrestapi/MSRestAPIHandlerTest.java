/*
 * Checks MSRestAPIHandler's tenant lookups, its reads of a user's attribute and relationships, and
 * its immutable-id refresh, all against the account StandIns.account() registers. Each test gets
 * that account id first and passes it to the static handler methods, either as a long or wrapped
 * in a JSONObject under O365_ACCOUNT_ID. The refresh test empties O365DeltaQueryDetails first,
 * because the second refresh depends on the delta link the first one stores there.
 */
package com.calvodex.o365.server.msrestapi;

import static com.calvodex.o365.server.StandIns.ALICE;
import static com.calvodex.o365.server.StandIns.DOMAIN;
import static com.calvodex.o365.server.StandIns.TENANT_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.o365.server.StandIns;
import com.calvodex.o365.server.TestDatabase;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.microsoft.azure.AzureEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MSRestAPIHandlerTest {

	@Test
	void tenantFactsComeFromGraphAndTheTenantIdAlsoFromPowerShell() throws Exception {
		long accountId = StandIns.account();
		JSONObject account = new JSONObject().put("O365_ACCOUNT_ID", accountId);
		// The same account is queried with both flag values: false yields both of the tenant's
		// domains, while true yields a list whose first entry has DOMAIN as its id.
		assertEquals(2, MSRestAPIHandler.getDomains(account, false).length());
		assertEquals(DOMAIN, MSRestAPIHandler.getDomains(account, true).getJSONObject(0).getString("id"));
		assertEquals(TENANT_ID, MSRestAPIHandler.getTenantId(AzureEnvironment.AZURE, DOMAIN, accountId));
		// An unknown name fails the OpenID lookup, so the id comes from Get-MsolCompanyInformation.
		assertEquals(TENANT_ID, MSRestAPIHandler.getTenantId(AzureEnvironment.AZURE, "unknown.example", accountId));
		// The SharePoint endpoint is derived from the Graph base URL by swapping its /graph/
		// segment for /sharepoint/brightfield/, so both must point at the same server.
		assertEquals(StandIns.graph().replace("/graph/", "/sharepoint/brightfield/"), MSRestAPIHandler.getSharePointEndPoint(accountId));
	}

	@Test
	void objectLookupsReadAnAttributeAndEveryPageOfARelationship() throws Exception {
		long accountId = StandIns.account();
		// For a single attribute, getExistingDataForUser returns a Gson JsonElement behind its
		// Object return type, hence the cast.
		assertEquals("Alice Moreno", ((JsonElement) MSRestAPIHandler.getExistingDataForUser(ALICE, accountId, StandIns.graph(), "displayName")).getAsString());
		// Every page of the relationship is read, so the set must hold all three groups and not
		// only the first page's.
		JsonArray groups = (JsonArray) MSRestAPIHandler.getExistingRelationShip(ALICE, accountId, StandIns.graph(), "memberOf");
		assertEquals(Set.of("All Staff", "Engineering", "Sales"),
				StreamSupport.stream(groups.spliterator(), false).map(group -> group.getAsJsonObject().get("displayName").getAsString()).collect(Collectors.toSet()));
		// A guest's name holds #, which must not end the path.
		JsonArray guestGroups = (JsonArray) MSRestAPIHandler.getExistingRelationShip("dave_partner.example#EXT#@" + DOMAIN, accountId, StandIns.graph(), "memberOf");
		assertEquals("Sales", guestGroups.get(0).getAsJsonObject().get("displayName").getAsString());
	}

	@Test
	void immutableIdRefreshHandsOnEveryUserThenOnlyChangesThroughTheStoredDeltaLink() throws Exception {
		long accountId = StandIns.account();
		TestDatabase.sql("DELETE FROM \"O365DeltaQueryDetails\"");
		JSONObject details = new JSONObject().put("USER_NAME", StandIns.ADMIN).put("PASSWORD", "Admin-pass-1").put("O365_ACCOUNT_ID", accountId).put("REPORT_ID", 1).put("OBJECT_CLASS", "User");
		List<Object> users = new ArrayList<>();
		MSRestAPIHandler.refreshImmutableIds(details, new ArrayList<>(List.of("id", "onPremisesImmutableId")), users::add);
		// The first run has no stored delta link, so all five users are handed to the consumer,
		// each cut down to the two requested attributes.
		assertEquals(5, users.size());
		assertEquals(Set.of("id", "onPremisesImmutableId"), ((JSONObject) users.get(0)).keySet());
		// The first refresh stores the link that the next refresh will follow.
		String deltaLink = (String) TestDatabase.rows("SELECT \"DELTALINK_URL\" FROM \"O365DeltaQueryDetails\"").get(0).get(0);
		assertEquals(true, deltaLink.contains("$deltatoken="));

		users.clear();
		// The second run follows the stored link, finds no change and hands on nothing, and it
		// still leaves exactly one row.
		MSRestAPIHandler.refreshImmutableIds(details, new ArrayList<>(List.of("id", "onPremisesImmutableId")), users::add);
		assertEquals(0, users.size());
		assertEquals(1, TestDatabase.rows("SELECT * FROM \"O365DeltaQueryDetails\"").size());
	}
}
