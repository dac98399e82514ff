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
		for (JSONObject group : list("groups")) {
			if (group.getString("id").equalsIgnoreCase(id)) {
				return group;
			}
		}
		return null;
	}

	/** A directory role by object id or as "roleTemplateId=…". */
	JSONObject directoryRole(String key) {
		for (JSONObject role : list("directoryRoles")) {
			if (role.getString("id").equalsIgnoreCase(key) || ("roleTemplateId=" + role.getString("roleTemplateId")).equalsIgnoreCase(key)) {
				return role;
			}
		}
		return null;
	}

	/** Records that the object changed, for delta queries. */
	synchronized void changed(String id) {
		changedAt.put(id, ++changes);
	}

	int tokenLifetimeSeconds() {
		return data.optInt("tokenLifetimeSeconds", 3600);
	}

	int pageSize() {
		return data.optInt("pageSize", 100);
	}
}
