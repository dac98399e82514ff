// Part of the Microsoft 365 stand-in: the Microsoft Graph calls the server makes (v1.0 and beta),
// over the tenant of the bearer token: users, groups, members, memberships, domains, organization,
// me, users and groups delta, users' calendar delta and event deletes, apps, service principals
// (their app role assignments), directory roles, licences (subscribedSkus) and subscriptions, teams'
// members and channels (their members), the root site and its subsites, their lists and the lists'
// items, with $select, $filter (eq), $top and paging links; the writes to users, groups and
// invitations in GraphWrites.
package standin.m365;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Graph {
	/** The properties Graph returns for a user when no $select is given. */
	private static final List<String> USER_DEFAULTS = List.of("businessPhones", "displayName", "givenName", "jobTitle", "mail", "mobilePhone",
			"officeLocation", "preferredLanguage", "surname", "userPrincipalName", "id");
	private static final Pattern FILTER_CLAUSE = Pattern.compile("\\G\\s*([A-Za-z0-9_]+)\\s+eq\\s+('(?:[^']|'')*'|true|false|null|-?[0-9.]+)\\s*(and\\s+|$)");
	private final M365StandIn standIn;
	private final Jwt jwt;
	/** Where a $skiptoken or a $deltatoken this stand-in issued goes on. */
	private final Map<String, Page> pages = new ConcurrentHashMap<>();
	private final Events events = new Events();

	/** A paging position: offset in the result, the change count it lists changes after (-1 all),
	 *  the change count at the first page, and the $select of the first page. */
	record Page(int offset, long since, long snapshot, String select) {
	}

	Graph(M365StandIn standIn, Jwt jwt) {
		this.standIn = standIn;
		this.jwt = jwt;
	}

	void handle(Request r) throws IOException {
		try {
			List<String> s = r.segments.subList(1, r.segments.size());
			if (s.isEmpty() || !(s.get(0).equals("v1.0") || s.get(0).equals("beta"))) {
				throw new GraphError(400, "BadRequest", "Invalid version: " + (s.isEmpty() ? "" : s.get(0)));
			}
			JSONObject token = authenticate(r);
			Tenant tenant = standIn.tenant(token.getString("tid"));
			throttle(r, tenant, "/graph", "Too many requests. Retry after the time given in the Retry-After header.");
			String context = r.base + "/graph/" + s.get(0) + "/$metadata#";
			s = s.subList(1, s.size());
			String first = s.isEmpty() ? "" : s.get(0);
			String second = s.size() > 1 ? s.get(1) : null;
			boolean write = r.method().equals("PATCH") && s.size() == 2 && first.equals("applications")
					|| r.method().equals("POST") && first.equals("directoryRoles") && (s.size() == 1 || s.size() == 4 && s.get(2).equals("members") && s.get(3).equals("$ref"))
					|| r.method().equals("DELETE") && first.equals("users") && s.size() == 4 && s.get(2).equals("events");
			if (!r.method().equals("GET") && !write) {
				GraphWrites.handle(r, tenant, s);
				return;
			}
			if (first.equals("users") && s.size() == 1) {
				collection(r, tenant, objects(tenant, "users"), context + "users", false);
			} else if (first.equals("users") && s.size() == 2 && second.equals("delta")) {
				delta(r, tenant, "users", context + "users");
			} else if (first.equals("users") && s.size() == 4 && s.get(2).equals("calendarView") && s.get(3).equals("delta")) {
				events.delta(r, tenant, Events.user(tenant, second));
			} else if (first.equals("users") && s.size() == 4 && s.get(2).equals("events") && write) {
				events.delete(r, tenant, Events.user(tenant, second), s.get(3));
			} else if (first.equals("users") && s.size() == 2) {
				single(r, user(tenant, second), context + "users/$entity");
			} else if (first.equals("users") && s.size() == 3 && s.get(2).equals("memberOf")) {
				collection(r, tenant, memberOf(tenant, user(tenant, second).getString("id")), context + "directoryObjects", true);
			} else if (first.equals("groups") && s.size() == 1) {
				collection(r, tenant, objects(tenant, "groups"), context + "groups", false);
			} else if (first.equals("groups") && s.size() == 2 && second.equals("delta")) {
				delta(r, tenant, "groups", context + "groups");
			} else if (first.equals("groups") && s.size() == 2) {
				single(r, group(tenant, second), context + "groups/$entity");
			} else if (first.equals("groups") && s.size() == 3 && s.get(2).equals("members")) {
				collection(r, tenant, members(tenant, group(tenant, second)), context + "directoryObjects", true);
			} else if (first.equals("subscribedSkus") && s.size() == 1) {
				collection(r, tenant, tenant.list("subscribedSkus"), context + "subscribedSkus", false);
			} else if (first.equals("directory") && s.size() == 2 && second.equals("subscriptions")) {
				collection(r, tenant, tenant.list("subscriptions"), context + "directory/subscriptions", false);
			} else if (first.equals("domains") && s.size() == 1) {
				collection(r, tenant, tenant.list("domains"), context + "domains", false);
			} else if (first.equals("organization") && s.size() == 1) {
				collection(r, tenant, List.of(organization(tenant)), context + "organization", false);
			} else if (first.equals("teams") && s.size() == 3 && s.get(2).equals("members")) {
				collection(r, tenant, conversationMembers(tenant, team(tenant, second)), context + "teams('" + second + "')/members", true);
			} else if (first.equals("teams") && s.size() == 3 && s.get(2).equals("channels")) {
				collection(r, tenant, parts(team(tenant, second), "channels", "members", "owners"), context + "teams('" + second + "')/channels", false);
			} else if (first.equals("teams") && s.size() == 5 && s.get(2).equals("channels") && s.get(4).equals("members")) {
				// A standard channel's members are its team's; a private one lists its own.
				JSONObject channel = part(team(tenant, second), "channels", s.get(3), new GraphError(404, "NotFound", "Channel " + s.get(3) + " was not found."));
				collection(r, tenant, conversationMembers(tenant, channel.has("members") ? channel : team(tenant, second)), context + "teams('" + second + "')/channels('"
						+ s.get(3) + "')/members", true);
			} else if (first.equals("sites") && s.size() == 2) {
				JSONObject site = site(r, tenant, second);
				site.remove("sites");
				site.remove("lists");
				single(r, site, context + "sites/$entity");
			} else if (first.equals("sites") && s.size() == 3 && s.get(2).equals("sites")) {
				collection(r, tenant, within(site(r, tenant, second), "sites", "sites", "lists"), context + "sites", false);
			} else if (first.equals("sites") && s.size() == 3 && s.get(2).equals("lists")) {
				collection(r, tenant, within(site(r, tenant, second), "lists", "items"), context + "sites('" + second + "')/lists", false);
			} else if (first.equals("sites") && s.size() == 5 && s.get(2).equals("lists") && s.get(4).equals("items")) {
				// An item's fields come with $expand=fields only.
				JSONObject list = part(site(r, tenant, second), "lists", s.get(3), new GraphError(404, "itemNotFound", "List not found"));
				collection(r, tenant, String.valueOf(r.param("$expand")).contains("fields") ? parts(list, "items") : parts(list, "items", "fields"),
						context + "sites('" + second + "')/lists('" + s.get(3) + "')/items", false);
			} else if (first.equals("me") && s.size() == 1) {
				if (!token.has("upn")) {
					throw new GraphError(400, "BadRequest", "/me request is only valid with delegated authentication flow.");
				}
				single(r, user(tenant, token.getString("oid")), context + "users/$entity");
			} else if (first.equals("applications") && s.size() == 2) {
				JSONObject app = tenant.require("apps", second);
				if (write) {
					JSONObject changes = r.json();
					JSONObject web = changes.optJSONObject("web");
					if (web != null && web.has("redirectUris")) {
						changes.put("replyUrls", web.get("redirectUris"));
					}
					changes.remove("web");
					tenant.patchApp(app, changes);
					r.send(204, null);
				} else {
					single(r, application(app), context + "applications/$entity");
				}
			} else if (first.equals("servicePrincipals") && s.size() == 1) {
				collection(r, tenant, typed(tenant.list("servicePrincipals"), "servicePrincipal"), context + "servicePrincipals", false);
			} else if (first.equals("servicePrincipals") && s.size() == 2) {
				single(r, typed(List.of(tenant.require("servicePrincipals", second)), "servicePrincipal").get(0), context + "servicePrincipals/$entity");
			} else if (first.equals("servicePrincipals") && s.size() == 3 && s.get(2).equals("memberOf")) {
				collection(r, tenant, memberOf(tenant, tenant.require("servicePrincipals", second).getString("id")), context + "directoryObjects", true);
			} else if ((first.equals("users") || first.equals("servicePrincipals")) && s.size() == 4 && s.get(2).equals("memberOf") && s.get(3).equals("microsoft.graph.directoryRole")) {
				String id = (first.equals("users") ? user(tenant, second) : tenant.require("servicePrincipals", second)).getString("id");
				collection(r, tenant, memberOf(tenant, id).stream().filter(object -> object.has("roleTemplateId")).toList(), context + "directoryRoles", false);
			} else if (first.equals("servicePrincipals") && s.size() == 3 && s.get(2).equals("appRoleAssignments")) {
				collection(r, tenant, appRoleAssignments(tenant, tenant.require("servicePrincipals", second)), context + "servicePrincipals('" + second + "')/appRoleAssignments", false);
			} else if (first.equals("directoryRoles") && s.size() == 1 && write) {
				r.send(201, typed(List.of(activate(tenant, r.json().optString("roleTemplateId"))), "directoryRole").get(0).put("@odata.context", context + "directoryRoles/$entity"));
			} else if (first.equals("directoryRoles") && s.size() == 1) {
				// Graph lists the few directory roles in one answer, without paging.
				r.send(200, new JSONObject().put("@odata.context", context + "directoryRoles")
						.put("value", selectAll(filter(typed(tenant.list("directoryRoles"), "directoryRole"), r.param("$filter")), r.param("$select"), false)));
			} else if (first.equals("directoryRoles") && write) {
				JSONObject role = tenant.directoryRole(second);
				if (role == null) {
					throw notFound(second);
				}
				addMember(tenant, role, r.json().optString("@odata.id"));
				r.send(204, null);
			} else {
				throw new GraphError(400, "BadRequest", "Resource not found for the segment '" + (s.isEmpty() ? "" : s.get(s.size() - 1)) + "'.");
			}
		} catch (GraphError e) {
			JSONObject error = new JSONObject().put("code", e.code).put("message", e.getMessage())
					.put("innerError", new JSONObject().put("date", Instant.now().toString().replaceAll("\\.\\d+Z$", "Z"))
							.put("request-id", UUID.randomUUID().toString()));
			if (e.retryAfter != null) {
				r.send(e.status, new JSONObject().put("error", error), "Retry-After", e.retryAfter);
			} else {
				r.send(e.status, new JSONObject().put("error", error));
			}
		}
	}

	/** Activates the directory role of a template (400 when it is unknown or active already). */
	private static JSONObject activate(Tenant tenant, String templateId) throws GraphError {
		JSONObject template = tenant.byId("directoryRoleTemplates", templateId);
		if (template == null) {
			throw new GraphError(400, "Request_BadRequest", "Invalid value specified for property 'roleTemplateId' of resource 'DirectoryRole'.");
		}
		if (tenant.directoryRole("roleTemplateId=" + templateId) != null) {
			throw new GraphError(400, "Request_BadRequest", "A conflicting object with one or more of the specified property values is present in the directory.");
		}
		return tenant.add("directoryRoles", new JSONObject().put("id", UUID.randomUUID().toString()).put("roleTemplateId", template.getString("id"))
				.put("displayName", template.getString("displayName")).put("description", template.optString("description")).put("members", new JSONArray()));
	}

	/** Adds the object an @odata.id names (a user, group or service principal) to a directory role or a group. */
	static void addMember(Tenant tenant, JSONObject target, String odataId) throws GraphError {
		String id = odataId.substring(odataId.lastIndexOf('/') + 1);
		if (tenant.user(id) == null && tenant.group(id) == null && tenant.byId("servicePrincipals", id) == null) {
			throw notFound(id);
		}
		if (target.getJSONArray("members").toList().contains(id)) {
			throw new GraphError(400, "Request_BadRequest", "One or more added object references already exist for the following modified properties: 'members'.");
		}
		target.getJSONArray("members").put(id);
	}

	/** The application permissions of the principal's app, each as an assignment of the Microsoft
	 *  Graph app role of that name (the appRoles of Graph's service principal in the tenant file). */
	private static List<JSONObject> appRoleAssignments(Tenant tenant, JSONObject principal) {
		List<JSONObject> list = new ArrayList<>();
		JSONObject app = tenant.app(principal.getString("appId"));
		for (JSONObject resource : tenant.list("servicePrincipals")) {
			for (Object role : resource.optJSONArray("appRoles", new JSONArray())) {
				if (app != null && app.optJSONArray("applicationPermissions", new JSONArray()).toList().contains(((JSONObject) role).getString("value"))) {
					list.add(new JSONObject().put("id", principal.getString("id") + "-" + list.size()).put("appRoleId", ((JSONObject) role).getString("id"))
							.put("principalId", principal.getString("id")).put("principalType", "ServicePrincipal").put("principalDisplayName", principal.optString("displayName"))
							.put("resourceId", resource.getString("id")).put("resourceDisplayName", resource.optString("displayName")));
				}
			}
		}
		return list;
	}

	/** An app as Graph serves it: its reply URLs are web.redirectUris, its secrets never shown. */
	private static JSONObject application(JSONObject app) {
		JSONObject out = Tenant.appView(app);
		out.put("web", new JSONObject().put("redirectUris", out.remove("replyUrls")));
		return out;
	}

	/** The claims of the request's bearer token, checked: signed here, in its lifetime, of a known tenant. */
	JSONObject authenticate(Request r) throws GraphError {
		String header = r.header("Authorization");
		if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7) || header.substring(7).isBlank()) {
			throw new GraphError(401, "InvalidAuthenticationToken", "Access token is empty.");
		}
		String token = header.substring(7).trim();
		if (token.split("\\.").length != 3) {
			throw new GraphError(401, "InvalidAuthenticationToken", "CompactToken parsing failed with error code: 80049217");
		}
		JSONObject claims = jwt.verify(token);
		if (claims == null) {
			throw new GraphError(401, "InvalidAuthenticationToken", "Access token validation failure. Invalid signature.");
		}
		long now = System.currentTimeMillis() / 1000;
		if (claims.optLong("exp") <= now || claims.optLong("nbf") > now) {
			throw new GraphError(401, "InvalidAuthenticationToken", "Access token has expired or is not yet valid.");
		}
		if (standIn.tenant(claims.optString("tid")) == null) {
			throw new GraphError(401, "InvalidAuthenticationToken", "Access token validation failure. Invalid tenant.");
		}
		return claims;
	}

	/** Answers 429 while a throttling rule of the tenant file that matches the path below the prefix has answers left;
	 *  the message may hold the wait in milliseconds (%d). */
	static void throttle(Request r, Tenant tenant, String prefix, String message) throws GraphError {
		String path = r.path.substring(prefix.length());
		for (JSONObject rule : tenant.list("throttle")) {
			synchronized (rule) {
				if (path.startsWith(rule.getString("path")) && rule.optInt("times") > 0 && r.path.startsWith(prefix)) {
					rule.put("times", rule.getInt("times") - 1);
					GraphError error = new GraphError(429, "TooManyRequests", String.format(message, rule.optInt("retryAfter", 1) * 1000));
					error.retryAfter = String.valueOf(rule.optInt("retryAfter", 1));
					throw error;
				}
			}
		}
	}

	private void single(Request r, JSONObject object, String context) throws IOException {
		JSONObject out = select(object, r.param("$select"));
		out.remove("@odata.type");
		out.put("@odata.context", context);
		r.send(200, out);
	}

	/** A collection with $filter, a page of $top (or the preferred or tenant page size), and $select. */
	private void collection(Request r, Tenant tenant, List<JSONObject> objects, String context, boolean typed) throws IOException, GraphError {
		JSONObject out = new JSONObject().put("@odata.context", context);
		List<JSONObject> page = page(r, tenant, true, pages, filter(objects, r.param("$filter")),
				new GraphError(400, "Directory_ExpiredPageToken", "The specified page token value has expired and can no longer be included in your request."), out);
		r.send(200, out.put("value", selectAll(page, r.param("$select"), typed)));
	}

	/** The page of the list that the request's $skiptoken (of pages; the error given when it is unknown) starts, else the first:
	 *  as long as pageSize when preferred says the request may choose it, else the tenant's page size. When more follow, out gets
	 *  an @odata.nextLink with a new token for the next page. */
	static List<JSONObject> page(Request r, Tenant tenant, boolean preferred, Map<String, Page> pages, List<JSONObject> list, GraphError expired, JSONObject out)
			throws GraphError {
		int offset = 0;
		String skipToken = r.param("$skiptoken");
		if (skipToken != null) {
			Page page = pages.get(skipToken);
			if (page == null) {
				throw expired;
			}
			offset = page.offset();
		}
		int end = Math.min(list.size(), offset + (preferred ? pageSize(r, tenant) : tenant.pageSize()));
		if (end < list.size()) {
			String token = UUID.randomUUID().toString().replace("-", "");
			pages.put(token, new Page(end, -1, -1, null));
			out.put("@odata.nextLink", r.linkWith("$skiptoken", token));
		}
		return list.subList(Math.min(offset, end), end);
	}

	/** users/delta and groups/delta: all objects page by page, then a delta link; on a delta link, the objects changed since
	 *  and those removed since (id and @removed only). */
	private void delta(Request r, Tenant tenant, String kind, String context) throws IOException, GraphError {
		Page page;
		String deltaToken = r.param("$deltatoken");
		String skipToken = r.param("$skiptoken");
		if (deltaToken != null || skipToken != null) {
			// "latest" lists nothing and links to the changes from now on.
			page = "latest".equalsIgnoreCase(deltaToken) ? new Page(0, tenant.changes, tenant.changes, null) : pages.get(deltaToken != null ? deltaToken : skipToken);
			if (page == null) {
				throw new GraphError(410, "syncStateNotFound", "The delta token is expired and data must be synchronized again.");
			}
		} else {
			page = new Page(0, -1, tenant.changes, null);
		}
		if (deltaToken != null) {
			page = new Page(0, page.since(), tenant.changes, page.select());
		}
		String select = r.param("$select") != null ? r.param("$select") : page.select();
		List<JSONObject> changed = new ArrayList<>();
		for (JSONObject object : objects(tenant, kind)) {
			if (tenant.changedAt.getOrDefault(object.getString("id"), 0L) > page.since()) {
				changed.add(object);
			}
		}
		for (Map.Entry<String, Long> removed : tenant.removedAt.getOrDefault(kind, Map.of()).entrySet()) {
			if (page.since() >= 0 && removed.getValue() > page.since()) {
				changed.add(new JSONObject().put("id", removed.getKey()).put("@removed", new JSONObject().put("reason", "changed")));
			}
		}
		int end = Math.min(changed.size(), page.offset() + pageSize(r, tenant));
		JSONObject out = new JSONObject().put("@odata.context", context).put("value", selectAll(changed.subList(Math.min(page.offset(), end), end), select, false));
		String token = UUID.randomUUID().toString().replace("-", "");
		if (end < changed.size()) {
			pages.put(token, new Page(end, page.since(), page.snapshot(), select));
			out.put("@odata.nextLink", r.linkWith("$skiptoken", token, "$deltatoken"));
		} else {
			pages.put(token, new Page(0, page.snapshot(), page.snapshot(), select));
			out.put("@odata.deltaLink", r.base + r.path + "?$deltatoken=" + token);
		}
		r.send(200, out);
	}

	private static int pageSize(Request r, Tenant tenant) throws GraphError {
		String top = r.param("$top");
		try {
			if (top != null) {
				return Integer.parseInt(top.trim());
			}
			String prefer = r.header("Prefer");
			Matcher m = Pattern.compile("odata\\.maxpagesize=(\\d+)").matcher(prefer == null ? "" : prefer);
			return m.find() ? Integer.parseInt(m.group(1)) : tenant.pageSize();
		} catch (NumberFormatException e) {
			throw new GraphError(400, "BadRequest", "Invalid page size specified: '" + top + "'.");
		}
	}

	/** Keeps the objects that match every "property eq value" clause of the filter. */
	private static List<JSONObject> filter(List<JSONObject> objects, String filter) throws GraphError {
		if (filter == null) {
			return objects;
		}
		List<String[]> clauses = new ArrayList<>();
		Matcher m = FILTER_CLAUSE.matcher(filter);
		int at = 0;
		while (at < filter.length() && m.find()) {
			clauses.add(new String[] {m.group(1), m.group(2)});
			at = m.end();
		}
		if (at < filter.length() || clauses.isEmpty()) {
			throw new GraphError(400, "Request_UnsupportedQuery", "Unsupported or invalid query filter clause specified: '" + filter + "'.");
		}
		List<JSONObject> kept = new ArrayList<>();
		for (JSONObject object : objects) {
			boolean all = true;
			for (String[] clause : clauses) {
				String key = key(object, clause[0]);
				Object value = key == null ? null : object.opt(key);
				String literal = clause[1];
				if (literal.equals("null")) {
					all &= value == null || value == JSONObject.NULL;
				} else if (literal.startsWith("'")) {
					all &= value instanceof String && ((String) value).equalsIgnoreCase(literal.substring(1, literal.length() - 1).replace("''", "'"));
				} else {
					all &= value != null && value.toString().equals(literal);
				}
			}
			if (all) {
				kept.add(object);
			}
		}
		return kept;
	}

	private static JSONArray selectAll(List<JSONObject> objects, String select, boolean typed) {
		JSONArray array = new JSONArray();
		for (JSONObject object : objects) {
			JSONObject selected = select(object, select);
			if (!typed) {
				selected.remove("@odata.type");
			}
			array.put(selected);
		}
		return array;
	}

	/** The object with only the selected properties (unset ones as null), plus id and @odata.type;
	 *  without $select, a user gets Graph's default properties and any other object all of its own. */
	private static JSONObject select(JSONObject object, String select) {
		if (object.has("@removed")) {
			return new JSONObject(object.toMap());
		}
		List<String> names = null;
		if (select != null) {
			names = new ArrayList<>();
			for (String name : select.split(",")) {
				names.add(name.trim());
			}
		} else if ("#microsoft.graph.user".equals(object.optString("@odata.type"))) {
			names = USER_DEFAULTS;
		}
		if (names == null) {
			return new JSONObject(object.toMap());
		}
		JSONObject out = new JSONObject();
		for (String name : names) {
			String key = key(object, name);
			out.put(key != null ? key : name, key != null ? object.get(key) : JSONObject.NULL);
		}
		out.put("id", object.get("id"));
		if (object.has("@odata.type")) {
			out.put("@odata.type", object.get("@odata.type"));
		}
		return out;
	}

	/** The object's property name that matches the name ignoring case, or null. */
	private static String key(JSONObject object, String name) {
		for (String key : object.keySet()) {
			if (key.equalsIgnoreCase(name)) {
				return key;
			}
		}
		return null;
	}

	/** The tenant's users or groups as Graph serves them (no password, members apart). */
	private static List<JSONObject> objects(Tenant tenant, String kind) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject object : tenant.list(kind)) {
			list.add(shape(object, kind.equals("users")));
		}
		return list;
	}

	private static JSONObject shape(JSONObject object, boolean user) {
		JSONObject out = new JSONObject(object.toMap());
		out.remove("password");
		out.remove("mfaRequired");
		out.remove("members");
		out.remove("owners");
		out.remove("channels");
		out.remove("events");
		out.put("@odata.type", user ? "#microsoft.graph.user" : "#microsoft.graph.group");
		return out;
	}

	private static JSONObject user(Tenant tenant, String idOrName) throws GraphError {
		JSONObject user = tenant.user(idOrName);
		if (user == null) {
			throw notFound(idOrName);
		}
		return shape(user, true);
	}

	private static JSONObject group(Tenant tenant, String id) throws GraphError {
		return shape(tenant.require("groups", id), false);
	}

	/** The groups and directory roles of an object. */
	private static List<JSONObject> memberOf(Tenant tenant, String id) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject object : tenant.memberOf(id)) {
			list.add(object.has("roleTemplateId") ? typed(List.of(object), "directoryRole").get(0) : shape(object, false));
		}
		return list;
	}

	/** Copies of the objects without members, of the Graph type given. */
	private static List<JSONObject> typed(List<JSONObject> objects, String type) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject object : objects) {
			JSONObject out = new JSONObject(object.toMap()).put("@odata.type", "#microsoft.graph." + type);
			out.remove("members");
			list.add(out);
		}
		return list;
	}

	private static List<JSONObject> members(Tenant tenant, JSONObject group) {
		List<JSONObject> list = new ArrayList<>();
		for (Object id : tenant.group(group.getString("id")).optJSONArray("members", new JSONArray())) {
			JSONObject user = tenant.user(id.toString());
			JSONObject member = user != null ? user : tenant.group(id.toString());
			if (member != null) {
				list.add(shape(member, user != null));
			}
		}
		return list;
	}

	/** The tenant's organization, with its id and verified domains from the tenant. */
	private static JSONObject organization(Tenant tenant) {
		JSONObject org = new JSONObject(tenant.data.optJSONObject("organization", new JSONObject()).toMap()).put("id", tenant.id);
		JSONArray verified = new JSONArray();
		for (JSONObject domain : tenant.list("domains")) {
			if (domain.optBoolean("isVerified")) {
				verified.put(new JSONObject().put("name", domain.getString("id")).put("isDefault", domain.optBoolean("isDefault"))
						.put("isInitial", domain.optBoolean("isInitial")).put("type", domain.optString("authenticationType", "Managed")));
			}
		}
		return org.put("verifiedDomains", verified);
	}

	/** The root site; its address is this stand-in's SharePoint path for the tenant's SharePoint name. */
	private static JSONObject rootSite(Request r, Tenant tenant) throws GraphError {
		JSONObject site = tenant.data.optJSONObject("rootSite");
		if (site == null) {
			throw notFound("root");
		}
		String host = r.base.substring("https://".length()).replaceAll(":\\d+$", "");
		return new JSONObject(site.toMap()).put("webUrl", r.base + "/sharepoint/" + tenant.data.getString("sharePointName"))
				.put("siteCollection", new JSONObject().put("hostname", host));
	}

	/** A team: the group of that id, if it is a team; Graph's 404 when there is none. */
	private static JSONObject team(Tenant tenant, String id) throws GraphError {
		JSONObject group = tenant.group(id);
		if (group == null || !group.optJSONArray("resourceProvisioningOptions", new JSONArray()).toList().contains("Team")) {
			throw new GraphError(404, "NotFound", "No team found with Group Id " + id);
		}
		return group;
	}

	/** The users of a team or private channel (its members and owners) as conversation members:
	 *  roles owner for an owner, guest for a guest user. */
	private static List<JSONObject> conversationMembers(Tenant tenant, JSONObject container) {
		List<JSONObject> list = new ArrayList<>();
		List<Object> owners = container.optJSONArray("owners", new JSONArray()).toList();
		List<Object> ids = new ArrayList<>(owners);
		ids.addAll(container.optJSONArray("members", new JSONArray()).toList());
		for (Object id : ids.stream().distinct().toList()) {
			JSONObject user = tenant.user(id.toString());
			if (user != null) {
				JSONArray roles = new JSONArray();
				if (owners.contains(id)) {
					roles.put("owner");
				} else if ("Guest".equals(user.optString("userType"))) {
					roles.put("guest");
				}
				list.add(new JSONObject().put("@odata.type", "#microsoft.graph.aadUserConversationMember").put("roles", roles)
						.put("id", Base64.getEncoder().encodeToString((container.getString("id") + "##" + id).getBytes(StandardCharsets.UTF_8)))
						.put("displayName", user.optString("displayName")).put("userId", user.getString("id")).put("email", user.opt("mail"))
						.put("tenantId", tenant.id).put("visibleHistoryStartDateTime", "0001-01-01T00:00:00Z"));
			}
		}
		return list;
	}

	/** The site of that id (root: the root site), with its address; Graph's 404 when there is none. */
	private static JSONObject site(Request r, Tenant tenant, String id) throws GraphError {
		JSONObject site = id.equals("root") ? rootSite(r, tenant) : find(rootSite(r, tenant), id);
		if (site == null) {
			throw new GraphError(404, "itemNotFound", "Requested site could not be found");
		}
		return site;
	}

	private static JSONObject find(JSONObject site, String id) {
		if (site.getString("id").equalsIgnoreCase(id)) {
			return site;
		}
		for (JSONObject sub : within(site, "sites")) {
			JSONObject found = find(sub, id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A site's subsites or lists (key), each with its address below the site's; a list with the
	 *  site as its parent. */
	private static List<JSONObject> within(JSONObject site, String key, String... dropped) {
		List<JSONObject> list = parts(site, key, dropped);
		for (JSONObject out : list) {
			out.put("webUrl", site.getString("webUrl") + "/" + out.getString("name").replace(" ", "%20"));
			if (key.equals("sites")) {
				out.put("siteCollection", site.get("siteCollection"));
			} else {
				out.put("parentReference", new JSONObject().put("siteId", site.getString("id")));
			}
		}
		return list;
	}

	/** The object's part (a team's channel, a site's list) of that id, else the error. */
	private static JSONObject part(JSONObject parent, String key, String id, GraphError notFound) throws GraphError {
		for (JSONObject object : parts(parent, key)) {
			if (object.getString("id").equalsIgnoreCase(id)) {
				return object;
			}
		}
		throw notFound;
	}

	/** Copies of the parent's objects under the key, without the keys Graph serves apart. */
	private static List<JSONObject> parts(JSONObject parent, String key, String... dropped) {
		List<JSONObject> list = new ArrayList<>();
		for (Object object : parent.optJSONArray(key, new JSONArray())) {
			JSONObject out = new JSONObject(((JSONObject) object).toMap());
			for (String name : dropped) {
				out.remove(name);
			}
			list.add(out);
		}
		return list;
	}

	static GraphError notFound(String id) {
		return new GraphError(404, "Request_ResourceNotFound", "Resource '" + id + "' does not exist or one of its queried reference-property objects are not present.");
	}

	static final class GraphError extends Exception {
		final int status;
		final String code;
		String retryAfter;

		GraphError(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}
}
