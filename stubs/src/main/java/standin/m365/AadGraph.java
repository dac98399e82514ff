// Part of the Microsoft 365 stand-in: the Azure AD Graph calls the server makes (api-version 1.6)
// under /aadgraph/<tenant>/ (the token's tenant or myorganization): app registration and its
// service principal, and the groups and directory roles of a user.
package standin.m365;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AadGraph {
	private final M365StandIn standIn;
	private final Graph graph;

	AadGraph(M365StandIn standIn, Graph graph) {
		this.standIn = standIn;
		this.graph = graph;
	}

	void handle(Request r) throws IOException {
		try {
			JSONObject token = graph.authenticate(r);
			if (!token.optString("aud").startsWith(r.base + "/aadgraph")) {
				throw new Graph.GraphError(401, "Authentication_MissingOrMalformed", "Access Token missing or malformed.");
			}
			Tenant tenant = standIn.tenant(token.getString("tid"));
			List<String> s = r.segments.subList(1, r.segments.size());
			if (s.isEmpty() || !s.get(0).equalsIgnoreCase("myorganization") && standIn.tenant(s.get(0)) != tenant) {
				throw new Graph.GraphError(403, "Authorization_RequestDenied", "The access token is not valid for the tenant in the request.");
			}
			// Only api-version 1.6 is accepted here; Azure AD Graph also served other versions,
			// such as 1.5 and beta, which get this 400 here.
			if (!"1.6".equals(r.param("api-version"))) {
				throw new Graph.GraphError(400, "Request_BadRequest", "The specified api-version is invalid. The value must exactly match a supported version.");
			}
			String context = r.base + "/aadgraph/" + s.get(0) + "/$metadata#";
			List<String> rest = new ArrayList<>(s.subList(1, s.size()));
			if (rest.size() > 1 && !rest.get(0).equals("me")) {
				rest.set(1, "*");
			}
			String route = r.method() + " " + String.join("/", rest);
			String id = s.size() > 2 ? s.get(2) : null;
			synchronized (tenant) {
				switch (route) {
					case "POST applications" -> {
						JSONObject app = new JSONObject().put("id", UUID.randomUUID().toString()).put("appId", UUID.randomUUID().toString());
						tenant.patchApp(tenant.add("apps", app), writable(r));
						r.send(201, shape(Tenant.appView(app), "Application").put("odata.metadata", context + "directoryObjects/@Element"));
					}
					case "GET applications/*" -> r.send(200, shape(Tenant.appView(tenant.require("apps", id)), "Application").put("odata.metadata", context + "directoryObjects/@Element"));
					case "PATCH applications/*" -> {
						tenant.patchApp(tenant.require("apps", id), writable(r));
						r.send(204, null);
					}
					case "POST servicePrincipals" -> {
						String appId = r.json().optString("appId");
						JSONObject app = tenant.app(appId);
						if (app == null) {
							throw new Graph.GraphError(400, "Request_BadRequest", "The appId '" + appId + "' of the service principal does not reference a valid application object.");
						}
						for (JSONObject principal : tenant.list("servicePrincipals")) {
							if (principal.getString("appId").equalsIgnoreCase(appId)) {
								throw new Graph.GraphError(400, "Request_MultipleObjectsWithSameKeyValue", "Another object with the same value for property servicePrincipalNames already exists.");
							}
						}
						// The new principal carries only id, appId and displayName, whereas the
						// one Azure AD Graph creates also has properties such as
						// servicePrincipalNames and appRoles taken from the application.
						JSONObject principal = tenant.add("servicePrincipals", new JSONObject().put("id", UUID.randomUUID().toString()).put("appId", app.getString("appId"))
								.put("displayName", app.optString("displayName")));
						r.send(201, shape(principal, "ServicePrincipal").put("odata.metadata", context + "directoryObjects/@Element"));
					}
					case "PATCH servicePrincipals/*" -> {
						JSONObject principal = tenant.require("servicePrincipals", id);
						JSONObject changes = writable(r);
						changes.keySet().forEach(key -> principal.put(key, changes.get(key)));
						r.send(204, null);
					}
					case "GET me/memberOf", "GET users/*/memberOf" -> {
						String user = s.get(1).equals("me") ? token.optString("oid", null) : s.get(2);
						if (user == null || tenant.user(user) == null) {
							throw Graph.notFound(String.valueOf(user));
						}
						JSONArray value = new JSONArray();
						for (JSONObject object : tenant.memberOf(tenant.user(user).getString("id"))) {
							value.put(shape(object, object.has("roleTemplateId") ? "DirectoryRole" : "Group"));
						}
						r.send(200, new JSONObject().put("odata.metadata", context + "directoryObjects").put("value", value));
					}
					default -> throw new Graph.GraphError(400, "Request_BadRequest", "Invalid request: " + route);
				}
			}
		} catch (Graph.GraphError e) {
			r.send(e.status, new JSONObject().put("odata.error", new JSONObject().put("code", e.code).put("message", new JSONObject().put("lang", "en").put("value", e.getMessage()))));
		}
	}

	/** The request's changes without the object id, which no write changes. */
	private static JSONObject writable(Request r) throws IOException {
		JSONObject changes = r.json();
		changes.remove("objectId");
		return changes;
	}

	/** An object as Azure AD Graph serves it: objectId for id, its type, no members or secrets. */
	private static JSONObject shape(JSONObject object, String type) {
		JSONObject out = new JSONObject(object.toMap());
		for (String key : new String[] {"members", "password", "@odata.type"}) {
			out.remove(key);
		}
		return out.put("objectId", out.remove("id")).put("objectType", type.equals("DirectoryRole") ? "Role" : type).put("odata.type", "Microsoft.DirectoryServices." + type);
	}
}
