// Part of the Microsoft 365 stand-in (Azure AD sign-in and Microsoft Graph): one Microsoft 365
// tenant as loaded from the tenant file, held in memory.
package standin.m365;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Tenant {
	final JSONObject data;
	final String id;
	/** Counts the changes made to the directory; a delta token remembers the count it was issued at. */
	long changes;
	/** The change count at which each object (by id) last changed; objects not here are as loaded. */
	final Map<String, Long> changedAt = new ConcurrentHashMap<>();
	/** Per list (users, groups), the ids of the objects removed from it, each with the change count of its removal. */
	final Map<String, Map<String, Long>> removedAt = new ConcurrentHashMap<>();

	private Tenant(JSONObject data) {
		this.data = data;
		this.id = data.getString("id");
	}

	static List<Tenant> load(Path file) throws IOException {
		JSONArray tenants = new JSONObject(Files.readString(file)).getJSONArray("tenants");
		List<Tenant> list = new ArrayList<>();
		for (int i = 0; i < tenants.length(); i++) {
			list.add(new Tenant(tenants.getJSONObject(i)));
		}
		return list;
	}

	/** Whether the name is this tenant's id or one of its domains. */
	boolean isNamed(String name) {
		if (id.equalsIgnoreCase(name)) {
			return true;
		}
		for (JSONObject domain : list("domains")) {
			if (domain.getString("id").equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/** The name of the tenant's initial domain (or its id when it has none). */
	String initialDomain() {
		for (JSONObject domain : list("domains")) {
			if (domain.optBoolean("isInitial")) {
				return domain.getString("id");
			}
		}
		return id;
	}

	List<JSONObject> list(String key) {
		List<JSONObject> list = new ArrayList<>();
		JSONArray array = data.optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	JSONObject app(String appId) {
		for (JSONObject app : list("apps")) {
			if (app.getString("appId").equalsIgnoreCase(appId)) {
				return app;
			}
		}
		return null;
	}

	/** A user by object id or user principal name. */
	JSONObject user(String idOrName) {
		for (JSONObject user : list("users")) {
			if (user.getString("id").equalsIgnoreCase(idOrName) || user.getString("userPrincipalName").equalsIgnoreCase(idOrName)) {
				return user;
			}
		}
		return null;
	}

	JSONObject group(String id) {
		return byId("groups", id);
	}

	/** An object of the list (apps, servicePrincipals, directoryRoles…) by its object id, or null. */
	JSONObject byId(String key, String id) {
		for (JSONObject object : list(key)) {
			if (object.optString("id").equalsIgnoreCase(id)) {
				return object;
			}
		}
		return null;
	}

	/** An object of the list by its object id; Graph's 404 when there is none. */
	JSONObject require(String key, String id) throws Graph.GraphError {
		JSONObject object = byId(key, id);
		if (object == null) {
			throw Graph.notFound(id);
		}
		return object;
	}

	/** Adds an object to the list, which is made when the tenant has none. */
	synchronized JSONObject add(String key, JSONObject object) {
		if (!data.has(key)) {
			data.put(key, new JSONArray());
		}
		data.getJSONArray(key).put(object);
		return object;
	}

	/** Sets what the changes send on an app; the values of password credentials become its
	 *  secrets, and the credentials are kept without them. */
	synchronized void patchApp(JSONObject app, JSONObject changes) {
		for (String key : changes.keySet()) {
			app.put(key, changes.get(key));
		}
		for (Object credential : app.optJSONArray("passwordCredentials", new JSONArray())) {
			Object value = ((JSONObject) credential).remove("value");
			if (value != null && value != JSONObject.NULL) {
				app.append("secrets", value);
			}
		}
	}

	/** A copy of an app as the Graph APIs show it: its lists always, even empty, without what only
	 *  the stand-in keeps (secrets, certificate, permissions). */
	static JSONObject appView(JSONObject app) {
		JSONObject view = new JSONObject(app.toMap());
		for (String key : new String[] {"secrets", "certificate", "applicationPermissions", "delegatedPermissions", "publicClient"}) {
			view.remove(key);
		}
		for (String key : new String[] {"replyUrls", "identifierUris", "requiredResourceAccess", "passwordCredentials"}) {
			if (!view.has(key)) {
				view.put(key, new JSONArray());
			}
		}
		return view;
	}

	/** A directory role by its id or as "roleTemplateId=<its template id>". */
	JSONObject directoryRole(String key) {
		for (JSONObject role : list("directoryRoles")) {
			if (key.equalsIgnoreCase("roleTemplateId=" + role.getString("roleTemplateId"))) {
				return role;
			}
		}
		return byId("directoryRoles", key);
	}

	/** Records that the object changed, for delta queries. */
	synchronized void changed(String id) {
		changedAt.put(id, ++changes);
	}

	/** Removes a user or group (key users or groups) from the tenant and from every member list, as a change. */
	synchronized void remove(String key, String id) {
		JSONArray list = data.getJSONArray(key);
		for (int i = list.length() - 1; i >= 0; i--) {
			if (list.getJSONObject(i).getString("id").equals(id)) {
				list.remove(i);
			}
		}
		for (JSONObject object : memberOf(id)) {
			JSONArray members = object.getJSONArray("members");
			members.remove(members.toList().indexOf(id));
			changed(object.getString("id"));
		}
		removedAt.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(id, ++changes);
	}

	/** The groups and directory roles that list the object among their members. */
	List<JSONObject> memberOf(String id) {
		List<JSONObject> list = new ArrayList<>();
		for (String key : new String[] {"groups", "directoryRoles"}) {
			for (JSONObject object : list(key)) {
				if (object.optJSONArray("members", new JSONArray()).toList().contains(id)) {
					list.add(object);
				}
			}
		}
		return list;
	}

	int tokenLifetimeSeconds() {
		return data.optInt("tokenLifetimeSeconds", 3600);
	}

	int pageSize() {
		return data.optInt("pageSize", 100);
	}
}
