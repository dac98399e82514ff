// Part of the Microsoft 365 stand-in: the Exchange Online admin API under /outlook/adminapi/beta/<tenant>/
// (POST InvokeCommand, which runs a cmdlet on the tenant's mailboxes, and GET Mailbox), for an app
// with the role Exchange.ManageAsApp or a signed-in user, paged by @odata.nextLink.
package standin.m365;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Exchange {
	/** How Exchange writes a time: seven fraction digits and Z. */
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'").withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter FILTER_TIME = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");
	/** The times a mailbox without them has: the stand-in's start. */
	private static final List<String> TIMES = List.of("WhenChangedUTC", "DesiredMailboxWorkloadsModified");
	/** Cmdlet → the parameter naming the mailbox, the mailbox's key holding what it returns, and whether that is one object. */
	private static final Map<String, String[]> CMDLETS = Map.ofEntries(Map.entry("get-mailboxfolderstatistics", new String[] {"Identity", "folders", ""}),
			Map.entry("get-mailboxfolderpermission", new String[] {"Identity", "permissions", ""}),
			Map.entry("get-mailboxpermission", new String[] {"Identity", "mailboxPermissions", ""}),
			Map.entry("get-recipientpermission", new String[] {"Identity", "recipientPermissions", ""}),
			Map.entry("get-mailboxstatistics", new String[] {"Identity", "statistics", "1"}),
			Map.entry("get-mailboxautoreplyconfiguration", new String[] {"Identity", "autoReplyConfiguration", "1"}),
			Map.entry("get-mailboxmessageconfiguration", new String[] {"Identity", "messageConfiguration", "1"}),
			Map.entry("get-mailboxjunkemailconfiguration", new String[] {"Identity", "junkEmailConfiguration", "1"}),
			Map.entry("get-clutter", new String[] {"Identity", "clutter", "1"}), Map.entry("get-inboxrule", new String[] {"Mailbox", "inboxRules", ""}),
			Map.entry("get-sweeprule", new String[] {"Mailbox", "sweepRules", ""}));
	/**
	 * Only -like, -eq and -gt clauses and OData startswith clauses, joined by and, are understood.
	 * Exchange filters also take operators such as -ne, -lt, -or and -not, and those clauses fail
	 * here with 400.
	 */
	private static final Pattern CLAUSE = Pattern.compile("(?i)\\(*\\s*(?:startswith\\((\\w+),\\s*'([^']*)'\\)|(\\w+)\\s+(-?like|-?eq|-?gt)\\s+('[^']*'|\\$?null))\\s*\\)*");
	private final M365StandIn standIn;
	private final Graph graph;
	private final Instant started = Instant.now();
	/** Where a $skiptoken this stand-in issued goes on. */
	private final Map<String, Graph.Page> pages = new ConcurrentHashMap<>();

	Exchange(M365StandIn standIn, Graph graph) {
		this.standIn = standIn;
		this.graph = graph;
	}

	void handle(Request r) throws IOException {
		List<String> s = r.segments;
		try {
			if (s.size() != 5 || !s.get(1).equals("adminapi") || !s.get(2).equals("beta")) {
				throw new Graph.GraphError(404, "NotFound", "The resource '" + r.path + "' was not found.");
			}
			JSONObject token = graph.authenticate(r);
			Tenant tenant = standIn.tenant(token.getString("tid"));
			if (!tenant.isNamed(s.get(3))) {
				throw new Graph.GraphError(401, "Unauthorized", "The token is not valid for the organization '" + s.get(3) + "'.");
			}
			// Any delegated token (one with a upn) passes here whatever its user's roles, while
			// Exchange Online also checks that user's own admin role assignments.
			if (!token.has("upn") && !token.optJSONArray("roles", new JSONArray()).toList().contains("Exchange.ManageAsApp")) {
				throw new Graph.GraphError(403, "Forbidden", "The role assigned to application " + token.optString("appid") + " isn't supported in this scenario.");
			}
			Graph.throttle(r, tenant, "/outlook", "The request was throttled. Suggested backoff time %d ms.");
			List<JSONObject> result;
			if (s.get(4).equals("InvokeCommand") && r.method().equals("POST")) {
				JSONObject input = r.json().getJSONObject("CmdletInput");
				result = invoke(tenant, input.getString("CmdletName"), input.optJSONObject("Parameters", new JSONObject()));
			} else if (s.get(4).equals("Mailbox") && r.method().equals("GET")) {
				result = filter(mailboxes(tenant, "true".equalsIgnoreCase(r.param("SoftDeletedMailbox")) ? "softDeletedMailboxes" : "mailboxes"), r.param("$filter"));
			} else {
				throw new Graph.GraphError(405, "MethodNotAllowed", "The requested resource does not support http method '" + r.method() + "'.");
			}
			JSONObject out = new JSONObject().put("@odata.context", r.base + "/outlook/adminapi/beta/" + s.get(3) + "/$metadata#Collection(Exchange.GenericHashTable)");
			List<JSONObject> page = Graph.page(r, tenant, false, pages, result, new Graph.GraphError(400, "BadRequest", "The skip token has expired."), out);
			r.send(200, out.put("value", new JSONArray(page)));
		} catch (Graph.GraphError e) {
			r.send(e.status, new JSONObject().put("error", new JSONObject().put("code", e.code).put("message", e.getMessage())), e.retryAfter == null ? new String[0]
					: new String[] {"Retry-After", e.retryAfter});
		}
	}

	/** Runs the cmdlet: Get-Mailbox (Identity, Filter), Get-Recipient (Filter: the mailboxes as recipients) or one of
	 *  CMDLETS on a mailbox. */
	private List<JSONObject> invoke(Tenant tenant, String cmdlet, JSONObject parameters) throws Graph.GraphError {
		if (cmdlet.equalsIgnoreCase("Get-Mailbox")) {
			List<JSONObject> all = filter(mailboxes(tenant, "mailboxes"), parameters.optString("Filter", null));
			return parameters.has("Identity") ? List.of(view(mailbox(tenant, parameters.getString("Identity")))) : all;
		}
		// Recipients here are only the mailboxes, each given RecipientType UserMailbox, while
		// Exchange's Get-Recipient also lists groups, contacts and other recipient types.
		if (cmdlet.equalsIgnoreCase("Get-Recipient")) {
			List<JSONObject> recipients = filter(mailboxes(tenant, "mailboxes"), parameters.optString("Filter", null));
			recipients.forEach(recipient -> recipient.put("RecipientType", "UserMailbox").put("Identity", recipient.optString("Name"))
					.put("EmailAddresses", new JSONArray().put("SMTP:" + recipient.optString("PrimarySmtpAddress"))));
			return recipients;
		}
		String[] cmdletData = CMDLETS.get(cmdlet.toLowerCase());
		if (cmdletData == null) {
			// Only Get-Mailbox, Get-Recipient and the cmdlets in CMDLETS run here; any other, even
			// one Exchange Online offers, gets this 400.
			throw new Graph.GraphError(400, "BadRequest", "The term '" + cmdlet + "' is not recognized as the name of a cmdlet, function, script file, or operable program.");
		}
		String identity = parameters.optString(cmdletData[0]);
		String[] folder = identity.split(":\\\\", 2);
		JSONObject mailbox = mailbox(tenant, folder[0]);
		List<JSONObject> found = new ArrayList<>();
		if (cmdlet.equalsIgnoreCase("Get-MailboxFolderPermission")) {
			for (JSONObject each : list(mailbox, "folders")) {
				if (folder.length > 1 && each.optString("FolderPath").replace('/', '\\').equalsIgnoreCase("\\" + folder[1])) {
					found.addAll(list(each, "permissions"));
				}
			}
			if (found.isEmpty()) {
				throw notFound(identity);
			}
			return found;
		}
		String key = parameters.optBoolean("Archive") ? "archiveStatistics" : cmdletData[1];
		if (!cmdletData[2].isEmpty()) {
			JSONObject one = mailbox.optJSONObject(key);
			return one == null ? List.of() : List.of(one);
		}
		for (JSONObject each : list(mailbox, key)) {
			if (!parameters.has("FolderScope") || parameters.getString("FolderScope").equalsIgnoreCase(each.optString("FolderType"))) {
				JSONObject copy = new JSONObject(each.toMap());
				copy.remove("permissions");
				found.add(copy);
			}
		}
		return found;
	}

	/** The mailbox by its UserPrincipalName, PrimarySmtpAddress, Guid or ExchangeGuid. */
	private static JSONObject mailbox(Tenant tenant, String identity) throws Graph.GraphError {
		// Only these four properties are matched, while Exchange also resolves an identity by
		// values such as the alias, name or distinguished name.
		for (JSONObject mailbox : tenant.list("mailboxes")) {
			for (String key : new String[] {"UserPrincipalName", "PrimarySmtpAddress", "Guid", "ExchangeGuid"}) {
				if (mailbox.optString(key).equalsIgnoreCase(identity)) {
					return mailbox;
				}
			}
		}
		throw notFound(identity);
	}

	private static Graph.GraphError notFound(String identity) {
		return new Graph.GraphError(404, "NotFound", "ManagementObjectNotFoundException: The operation couldn't be performed because object '" + identity + "' couldn't be found.");
	}

	private static List<JSONObject> list(JSONObject object, String key) {
		List<JSONObject> list = new ArrayList<>();
		object.optJSONArray(key, new JSONArray()).forEach(each -> list.add((JSONObject) each));
		return list;
	}

	private List<JSONObject> mailboxes(Tenant tenant, String key) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject mailbox : tenant.list(key)) {
			list.add(view(mailbox));
		}
		return list;
	}

	/** The mailbox as Get-Mailbox shows it: without what the other cmdlets return, with its times. */
	private JSONObject view(JSONObject mailbox) {
		JSONObject out = new JSONObject();
		for (String key : mailbox.keySet()) {
			if (Character.isUpperCase(key.charAt(0))) {
				out.put(key, mailbox.get(key));
			}
		}
		for (String time : TIMES) {
			if (!out.has(time)) {
				out.put(time, TIME.format(started));
			}
		}
		return out;
	}

	/** The objects that match each clause of the filter: PowerShell's P -like 'x*', P -eq 'v' or $null (none) and
	 *  P -gt 'MM/dd/yyyy HH:mm:ss' (UTC) joined by -and, or OData's startswith(P,'x'), P eq null and P gt '…' joined by and. */
	static List<JSONObject> filter(List<JSONObject> objects, String filter) throws Graph.GraphError {
		if (filter == null || filter.isBlank()) {
			return objects;
		}
		List<Matcher> clauses = new ArrayList<>();
		for (String clause : filter.trim().split("(?i)\\s+-?and\\s+")) {
			Matcher m = CLAUSE.matcher(clause.trim());
			if (!m.matches()) {
				throw new Graph.GraphError(400, "BadRequest", "Invalid filter clause '" + clause + "'.");
			}
			clauses.add(m);
		}
		List<JSONObject> kept = new ArrayList<>();
		for (JSONObject object : objects) {
			boolean all = true;
			for (Matcher m : clauses) {
				String value = m.group(1) != null ? object.optString(m.group(1), null) : object.optString(m.group(3), null);
				String literal = m.group(1) != null ? m.group(2) : m.group(5).replace("'", "");
				String op = m.group(1) != null ? "startswith" : m.group(4).toLowerCase().replace("-", "");
				if (op.equals("eq") && !m.group(5).startsWith("'")) {
					all &= value == null || value.isEmpty();
				} else if (value == null) {
					all = false;
				} else if (op.equals("startswith")) {
					all &= value.toLowerCase().startsWith(literal.toLowerCase());
				} else if (op.equals("like")) {
					all &= value.toLowerCase().matches(Pattern.quote(literal.toLowerCase()).replace("*", "\\E.*\\Q"));
				} else if (op.equals("gt")) {
					all &= Instant.parse(value).isAfter(LocalDateTime.parse(literal, FILTER_TIME).toInstant(ZoneOffset.UTC));
				} else {
					all &= value.equalsIgnoreCase(literal);
				}
			}
			if (all) {
				kept.add(object);
			}
		}
		return kept;
	}
}
