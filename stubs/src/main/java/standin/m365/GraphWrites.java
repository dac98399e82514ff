// Part of the Microsoft 365 stand-in: the Microsoft Graph writes the server makes to users and
// groups, applied to the tenant: removals of users, groups and group members ($ref) and user
// updates.
package standin.m365;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class GraphWrites {

	private GraphWrites() {
	}

	/** Applies the write the request asks for (s: the path below the version) and answers it. */
	static void handle(Request r, Tenant tenant, List<String> s) throws IOException, Graph.GraphError {
		synchronized (tenant) {
			write(r, tenant, s);
		}
	}

	private static void write(Request r, Tenant tenant, List<String> s) throws IOException, Graph.GraphError {
		String method = r.method();
		if (method.equals("DELETE") && s.size() == 5 && s.get(0).equals("groups") && s.get(2).equals("members") && s.get(4).equals("$ref")) {
			JSONArray members = group(tenant, s.get(1)).getJSONArray("members");
			int at = members.toList().indexOf(s.get(3));
			if (at < 0) {
				throw Graph.notFound(s.get(3));
			}
			members.remove(at);
			tenant.changed(s.get(1));
		} else if (method.equals("PATCH") && s.size() == 2 && s.get(0).equals("users")) {
			JSONObject user = tenant.user(s.get(1));
			if (user == null) {
				throw Graph.notFound(s.get(1));
			}
			JSONObject changes = r.json();
			for (String key : changes.keySet()) {
				user.put(key, changes.get(key));
			}
			tenant.changed(user.getString("id"));
		} else if (method.equals("DELETE") && s.size() == 2 && s.get(0).equals("users")) {
			JSONObject user = tenant.user(s.get(1));
			if (user == null) {
				throw Graph.notFound(s.get(1));
			}
			tenant.remove("users", user.getString("id"));
		} else if (method.equals("DELETE") && s.size() == 2 && s.get(0).equals("groups")) {
			tenant.remove("groups", group(tenant, s.get(1)).getString("id"));
		} else {
			throw new Graph.GraphError(405, "Request_BadRequest", "Specified HTTP method is not allowed for the request target.");
		}
		r.send(204, null);
	}

	private static JSONObject group(Tenant tenant, String id) throws Graph.GraphError {
		JSONObject group = tenant.group(id);
		if (group == null) {
			throw Graph.notFound(id);
		}
		return group;
	}
}
