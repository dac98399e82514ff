// Part of the PowerShell stand-in: an Exchange Online session. It is no PowerShell: it knows each
// script the product's per-mailbox reports run by the cmdlets in it, runs those cmdlets through the
// Exchange admin API of the Microsoft 365 stand-in and builds the script's output from theirs (the
// properties it adds, -Join, the quota percentage, "| select"); a plain "Cmdlet -Name value …" runs
// as it is. Times come back as milliseconds since 1970.
package standin.powershell;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ExchangeShell {
	/** A double-quoted PowerShell string: group 1 its text, backtick escapes and all. */
	private static final String QUOTED = "\"((?:`.|[^\"`])*)\"";
	private static final Pattern TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?Z");
	private static final DateTimeFormatter RULE_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");
	private static final List<String> RULE_DATES = List.of("ReceivedBeforeDate", "ReceivedAfterDate", "ExceptIfReceivedAfterDate", "ExceptIfReceivedBeforeDate");

	static List<JSONObject> run(Runspace session, String command) throws RunspaceException {
		String c = command.toLowerCase();
		List<JSONObject> rows = new ArrayList<>();
		String upn = value(command, "\\$userPrincipalName=" + QUOTED);
		String identity = value(command, "-(?:Identity|Mailbox) " + QUOTED);
		String exchangeGuid = value(command, "ExchangeGuid'?\\)?\\s*\\(" + QUOTED);
		if (c.contains("get-mailboxfolderpermission")) {
			JSONObject scope = c.contains("-folderscope calendar") ? new JSONObject().put("FolderScope", "Calendar") : new JSONObject();
			for (JSONObject folder : cmdlet(session, "Get-MailboxFolderStatistics", scope.put("Identity", upn))) {
				List<JSONObject> permissions;
				try {
					permissions = cmdlet(session, "Get-MailboxFolderPermission", new JSONObject().put("Identity", upn + ":" + folder.getString("FolderPath").replace('/', '\\')));
				} catch (RunspaceException ignored) {
					continue;
				}
				for (JSONObject permission : permissions) {
					permission.put("FolderId", folder.get("FolderId")).put("UserPrincipalName", upn);
					if (c.contains("$_.accessrights -join ','")) {
						permission.put("AccessRights", join(permission.opt("AccessRights")));
					}
					rows.add(permission);
				}
			}
		} else if (c.contains("get-inboxrule") || c.contains("get-sweeprule")) {
			for (JSONObject rule : cmdlet(session, c.contains("get-inboxrule") ? "Get-InboxRule" : "Get-SweepRule", new JSONObject().put("Mailbox", identity))) {
				rule.put("ExchangeGuid", exchangeGuid);
				for (String date : RULE_DATES) {
					if (rule.optString(date, "").length() > 0) {
						rule.put(date, LocalDateTime.parse(rule.getString(date), RULE_DATE).toInstant(ZoneOffset.UTC).toEpochMilli());
					}
				}
				rows.add(rule);
			}
		} else if (c.contains("get-clutter")) {
			List<JSONObject> settings = cmdlet(session, "Get-Clutter", new JSONObject().put("Identity", identity));
			boolean enabled = !settings.isEmpty() && settings.get(0).optBoolean("IsEnabled");
			JSONObject clutter = new JSONObject().put("ExchangeGuid", exchangeGuid).put("IsClutterEnabled", settings.isEmpty() ? JSONObject.NULL : enabled).put("ItemsInFolder", 0);
			if (enabled) {
				List<JSONObject> folder = cmdlet(session, "Get-MailboxFolderStatistics", new JSONObject().put("FolderScope", "Clutter").put("Identity", identity));
				clutter.put("ItemsInFolder", folder.isEmpty() ? JSONObject.NULL : folder.get(0).opt("ItemsInFolder")).put("FolderSize", folder.isEmpty() ? null : folder.get(0).opt("FolderSize"));
			}
			rows.add(clutter);
		} else if (c.contains("get-mailboxpermission")) {
			rows.add(new JSONObject().put("ExchangeGuid", exchangeGuid).put("FullAccessMembers", members(cmdlet(session, "Get-MailboxPermission", params(identity)), "User", "FullAccess"))
					.put("SendAsMembers", members(cmdlet(session, "Get-RecipientPermission", params(identity)), "Trustee", "SendAs")));
		} else if (c.matches("(?s).*get-mailbox(autoreply|message|junkemail)configuration.*")) {
			String name = c.contains("autoreply") ? "Get-MailboxAutoReplyConfiguration" : c.contains("junkemail") ? "Get-MailboxJunkEmailConfiguration" : "Get-MailboxMessageConfiguration";
			for (JSONObject configuration : cmdlet(session, name, new JSONObject().put("Identity", identity))) {
				for (String list : new String[] {"TrustedSendersAndDomains", "BlockedSendersAndDomains", "TrustedRecipientsAndDomains"}) {
					if (c.contains("$msgconfig." + list.toLowerCase() + " -join ','")) {
						configuration.put(list, join(configuration.opt(list)));
					}
				}
				rows.add(configuration.put("ExchangeGuid", exchangeGuid));
			}
		} else if (c.contains("get-mailboxstatistics -archive")) {
			for (JSONObject stats : cmdlet(session, "Get-MailboxStatistics", new JSONObject().put("Archive", true).put("Identity", identity))) {
				rows.add(stats.put("MailboxGuid", value(command, "MailboxGuid " + "\\(" + QUOTED)).put("ArchiveSize", stats.opt("TotalItemSize")).put("ArchiveCount", stats.opt("ItemCount")));
			}
		} else if (c.contains("get-mailboxstatistics")) {
			String quota = command.replaceAll("(?s).*\\$ProhibitSendReceiveQuota=(.*?);.*", "$1");
			for (JSONObject stats : cmdlet(session, "Get-MailboxStatistics", new JSONObject().put("Identity", identity))) {
				Object percentage = -1;
				if (quota.matches("\\d+") && Long.parseLong(quota) > 0) {
					double used = Long.parseLong(stats.getString("TotalItemSize").replaceAll("^.+\\((.+\\))", "$1").replaceAll("\\D", "")) * 100.0 / Long.parseLong(quota);
					percentage = used == Math.rint(used) ? (Object) (long) used : used;
				}
				rows.add(stats.put("PercentageQuotaUsed", percentage).put("ProhibitSendReceiveQuota", quota.matches("\\d+") ? Long.parseLong(quota) : "UNKNOWN"));
			}
		} else if (c.contains("get-mailboxfolderstatistics")) {
			String mailbox = upn != null ? upn : identity;
			JSONObject scope = c.contains("-folderscope calendar") ? new JSONObject().put("FolderScope", "Calendar") : new JSONObject();
			for (JSONObject folder : cmdlet(session, "Get-MailboxFolderStatistics", scope.put("Identity", mailbox))) {
				rows.add(c.contains("-name 'userprincipalname'") ? folder.put("UserPrincipalName", mailbox) : folder);
			}
		} else if (!c.matches("(?s).*[;${}].*")) {
			String[] words = command.split("\\|")[0].trim().split("\\s+(?=-)");
			JSONObject parameters = new JSONObject();
			for (int i = 1; i < words.length; i++) {
				String[] parameter = words[i].substring(1).split("\\s+", 2);
				parameters.put(parameter[0], parameter.length > 1 ? parameter[1].replaceAll("^[\"']|[\"']$", "") : true);
			}
			rows.addAll(cmdlet(session, words[0], parameters));
		} else {
			// Only the scripts recognised above, and plain cmdlet calls without ";", "$", "{" or
			// "}", run in this session; any other script throws here, where a real PowerShell
			// session would evaluate it.
			throw new RunspaceException("The script is not one this Exchange session knows: " + command);
		}
		// The script's output is what its last "| select" keeps.
		Matcher select = Pattern.compile("(?i)\\|\\s*select ([\\w, ]+)").matcher(command);
		String columns = null;
		while (select.find()) {
			columns = select.group(1).trim();
		}
		if (columns != null) {
			String[] names = columns.split("\\s*,\\s*");
			rows.replaceAll(row -> new JSONObject(row, names));
		}
		return rows;
	}

	/** The cmdlet's rows with their times in milliseconds. */
	private static List<JSONObject> cmdlet(Runspace session, String name, JSONObject parameters) throws RunspaceException {
		List<JSONObject> rows = session.cmdlet(name, parameters);
		for (JSONObject row : rows) {
			for (String key : row.keySet()) {
				if (row.get(key) instanceof String && TIME.matcher(row.getString(key)).matches()) {
					row.put(key, Instant.parse(row.getString(key)).toEpochMilli());
				}
			}
		}
		return rows;
	}

	private static JSONObject params(String identity) {
		return new JSONObject().put("Identity", identity).put("ResultSize", "Unlimited");
	}

	/** The users (after a domain\ part) of the entries whose AccessRights hold the right, each once, joined by commas. */
	private static String members(List<JSONObject> entries, String userKey, String right) {
		Set<String> members = new LinkedHashSet<>();
		for (JSONObject entry : entries) {
			if (Arrays.asList(join(entry.opt("AccessRights")).split(",")).contains(right)) {
				String user = entry.getString(userKey);
				members.add(user.contains("\\") ? user.split("\\\\")[1] : user);
			}
		}
		return String.join(",", members);
	}

	private static String join(Object values) {
		if (values instanceof JSONArray) {
			List<String> texts = new ArrayList<>();
			((JSONArray) values).forEach(value -> texts.add(value.toString()));
			return String.join(",", texts);
		}
		return values == null || values == JSONObject.NULL ? "" : values.toString();
	}

	/** Group 1 of the first match, its backtick escapes undone; null when none. */
	private static String value(String command, String regex) {
		Matcher m = Pattern.compile(regex).matcher(command);
		return m.find() ? m.group(1).replaceAll("`(.)", "$1") : null;
	}
}
