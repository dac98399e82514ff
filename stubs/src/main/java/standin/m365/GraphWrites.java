// Part of the Microsoft 365 stand-in: the Microsoft Graph writes the server makes to users and
// groups, applied to the tenant: removals of users and groups, group members added and removed
// ($ref), user updates and guest invitations.
package standin.m365;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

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
		if (method.equals("POST") && s.size() == 4 && s.get(0).equals("groups") && s.get(2).equals("members") && s.get(3).equals("$ref")) {
			Graph.addMember(tenant, tenant.require("groups", s.get(1)), r.json().optString("@odata.id"));
			tenant.changed(s.get(1));
		} else if (method.equals("DELETE") && s.size() == 5 && s.get(0).equals("groups") && s.get(2).equals("members") && s.get(4).equals("$ref")) {
			JSONArray members = tenant.require("groups", s.get(1)).getJSONArray("members");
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
			// Every key of the body is copied onto the user, including read-only ones such as id
			// and names Graph does not know. Microsoft Graph rejects such properties with 400
			// instead.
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
			tenant.remove("groups", tenant.require("groups", s.get(1)).getString("id"));
		} else if (method.equals("POST") && s.size() == 1 && s.get(0).equals("invitations")) {
			r.send(201, invite(tenant, r.json()));
			return;
		} else {
			throw new Graph.GraphError(405, "Request_BadRequest", "Specified HTTP method is not allowed for the request target.");
		}
		r.send(204, null);
	}

	/** Invites a guest: the user already at that mail address, else a new Guest user. */
	private static JSONObject invite(Tenant tenant, JSONObject body) throws Graph.GraphError {
		String mail = body.optString("invitedUserEmailAddress");
		if (!mail.matches("[^@\\s]+@[^@\\s]+")) {
			throw new Graph.GraphError(400, "BadRequest", "The invited user's email address is not valid.");
		}
		JSONObject user = null;
		for (JSONObject existing : tenant.list("users")) {
			if (mail.equalsIgnoreCase(existing.optString("mail"))) {
				user = existing;
			}
		}
		if (user == null) {
			String displayName = body.optString("invitedUserDisplayName");
			user = tenant.add("users", new JSONObject().put("id", UUID.randomUUID().toString()).put("userPrincipalName", mail.replace('@', '_') + "#EXT#@" + tenant.initialDomain())
					.put("displayName", displayName.isEmpty() ? mail : displayName).put("mail", mail).put("businessPhones", new JSONArray()).put("accountEnabled", true)
					.put("userType", "Guest").put("externalUserState", "PendingAcceptance"));
			tenant.changed(user.getString("id"));
		}
		// A missing inviteRedirectUrl comes back as an empty string here, where Graph requires it
		// and answers 400. The response also carries no inviteRedeemUrl, which Graph returns.
		return new JSONObject().put("id", UUID.randomUUID().toString()).put("invitedUserEmailAddress", mail).put("inviteRedirectUrl", body.optString("inviteRedirectUrl"))
				.put("status", "PendingAcceptance").put("invitedUser", new JSONObject().put("id", user.getString("id")));
	}
}
