// Stand-in for a PowerShell runspace with the Microsoft 365 modules loaded, written from the
// product's callers: it signs the user in to the Microsoft 365 stand-in and runs the cmdlets the
// product uses (Get-MsolCompanyInformation, Get-MsolAccountSku, Get-Team, Set-MsolUser,
// Set-AzureADUser) against that tenant through its HTTP API.
package standin.powershell;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Runspace {

	/**
	 * The public client the PowerShell modules sign in with.
	 */
	static final String CLIENT_ID = "1b730954-1685-4b74-9bfd-dac224a7b894";

	private static final HttpClient HTTP = HttpClient.newHttpClient();

	/**
	 * The product's script that lists the directory roles of a user, in its MSOnline or AzureAD
	 * form: "$userID = Get-MsolUser -UserPrincipalName 'upn'|select ObjectID; $Allroles =
	 * Get-MsolRole; … Get-MsolRoleMember … @{Role=$role.Name} … $roles;".
	 */
	private static final Pattern ROLE_SCRIPT = Pattern.compile("^\\$userID = Get-(?:MsolUser -UserPrincipalName|AzureADUser -ObjectId)\\s+'((?:[^']|'')*)'.*Get-(?:MsolRoleMember|AzureADDirectoryRoleMember)",
			Pattern.DOTALL);

	private final String module;
	private final String tenant;
	private final String userName;
	private final String password;
	private final String loginUrl;
	private final String graphUrl;
	private String accessToken;

	private Runspace(String module, String tenant, String userName, String password, String loginUrl, String graphUrl) {
		this.module = module;
		this.tenant = tenant;
		this.userName = userName;
		this.password = password == null ? "" : password;
		this.loginUrl = loginUrl;
		this.graphUrl = graphUrl;
	}

	/**
	 * Connects the module (MSOnline, AzureAD, ExchangeOnline, Teams, Skype) as the user; a
	 * refused sign-in throws with the service's message.
	 */
	public static Runspace open(String module, String tenant, String userName, String password, String loginUrl, String graphUrl) throws RunspaceException {
		Runspace runspace = new Runspace(module, tenant, userName, password, loginUrl, graphUrl);
		runspace.signIn();
		return runspace;
	}

	/**
	 * Signs the user in again, as a session does when its token runs out.
	 */
	private void signIn() throws RunspaceException {
		String form = form(Map.of("grant_type", "password", "client_id", CLIENT_ID, "username", userName, "password", password, "scope", graphUrl.replaceAll("/+$", "") + "/.default"));
		JSONObject answer = send(HttpRequest.newBuilder(URI.create(loginUrl + tenant + "/oauth2/v2.0/token")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)));
		if (!answer.has("access_token")) {
			throw new RunspaceException(answer.optString("error_description", answer.toString()));
		}
		accessToken = answer.getString("access_token");
	}

	/**
	 * Runs "Cmdlet [| select A,B]", or the role script, and returns its objects.
	 */
	public List<JSONObject> invoke(String command) throws RunspaceException {
		if (module.equals("ExchangeOnline")) {
			return ExchangeShell.run(this, command);
		}
		Matcher roleScript = ROLE_SCRIPT.matcher(command);
		if (roleScript.find()) {
			List<JSONObject> roles = new ArrayList<>();
			String user = URLEncoder.encode(roleScript.group(1).replace("''", "'"), StandardCharsets.UTF_8);
			for (Object role : get("v1.0/users/" + user + "/memberOf/microsoft.graph.directoryRole").getJSONArray("value")) {
				roles.add(new JSONObject().put("Role", ((JSONObject) role).getString("displayName")));
			}
			return roles;
		}
		String[] pipeline = command.split("\\|");
		String cmdlet = pipeline[0].trim();
		String name = cmdlet.split("\\s")[0];
		List<JSONObject> rows = new ArrayList<>();
		switch (name) {
			case "Get-MsolCompanyInformation":
				JSONObject organization = get("v1.0/organization").getJSONArray("value").getJSONObject(0);
				rows.add(new JSONObject().put("ObjectId", organization.getString("id")).put("DisplayName", organization.optString("displayName")));
				break;
			case "Get-Team":
				for (Object group : get("v1.0/groups?$top=999").getJSONArray("value")) {
					if (((JSONObject) group).optJSONArray("resourceProvisioningOptions", new JSONArray()).toList().contains("Team")) {
						rows.add(new JSONObject().put("GroupId", ((JSONObject) group).getString("id")).put("DisplayName", ((JSONObject) group).optString("displayName")));
					}
				}
				break;
			case "Get-MsolAccountSku":
				for (Object sku : get("v1.0/subscribedSkus").getJSONArray("value")) {
					String partNumber = ((JSONObject) sku).getString("skuPartNumber");
					rows.add(new JSONObject().put("SkuId", ((JSONObject) sku).getString("skuId")).put("SkuPartNumber", partNumber)
							.put("AccountSkuId", tenant.split("\\.")[0] + ":" + partNumber).put("ConsumedUnits", ((JSONObject) sku).optInt("consumedUnits")));
				}
				break;
			case "Set-MsolUser", "Set-AzureADUser":
				if (module.equals(name.equals("Set-MsolUser") ? "MSOnline" : "AzureAD")) {
					setUser(cmdlet);
					break;
				}
			default:
				throw new RunspaceException("The term '" + name + "' is not recognized as the name of a cmdlet, function, script file, or operable program in the " + module + " session.");
		}
		// Only the stage right after the cmdlet is looked at, and only when it is "select";
		// further pipeline stages, or any other stage, are ignored rather than run as PowerShell
		// would.
		if (pipeline.length > 1 && pipeline[1].trim().toLowerCase().startsWith("select ")) {
			List<String> properties = Arrays.asList(pipeline[1].trim().substring(7).split("\\s*,\\s*"));
			rows.replaceAll(row -> new JSONObject(row, properties.toArray(new String[0])));
		}
		return rows;
	}

	/**
	 * Runs an Exchange cmdlet through the admin API's InvokeCommand (graphUrl is then the Exchange
	 * endpoint), all pages; an error answer throws with its message.
	 */
	List<JSONObject> cmdlet(String name, JSONObject parameters) throws RunspaceException {
		String body = new JSONObject().put("CmdletInput", new JSONObject().put("CmdletName", name).put("Parameters", parameters)).toString();
		List<JSONObject> rows = new ArrayList<>();
		String url = graphUrl + "adminapi/beta/" + tenant + "/InvokeCommand";
		while (url != null) {
			JSONObject answer = send(HttpRequest.newBuilder(URI.create(url)).header("Authorization", "Bearer " + accessToken).header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(body)));
			if (answer.has("error") && answer.getJSONObject("error").optString("message").contains("expired")) {
				signIn();
				continue;
			}
			if (answer.has("error")) {
				throw new RunspaceException(answer.getJSONObject("error").optString("message"));
			}
			answer.getJSONArray("value").forEach(row -> rows.add((JSONObject) row));
			url = answer.optString("@odata.nextLink", null);
		}
		return rows;
	}

	public void close() {
	}

	/**
	 * Set-MsolUser and Set-AzureADUser: "-Name 'text'" or "-Name $true/$false"; the user is named by
	 * -UserPrincipalName or -ObjectId, the other parameters are the properties to set. Gives no
	 * output.
	 */
	private void setUser(String cmdlet) throws RunspaceException {
		Matcher parameter = Pattern.compile("-(\\w+)\\s+(?:'((?:[^']|'')*)'|\\$(true|false))").matcher(cmdlet);
		String user = null;
		JSONObject changes = new JSONObject();
		while (parameter.find()) {
			Object value = parameter.group(2) != null ? parameter.group(2).replace("''", "'") : Boolean.valueOf(parameter.group(3));
			if (parameter.group(1).equals("UserPrincipalName") || parameter.group(1).equals("ObjectId")) {
				user = value.toString();
			} else {
				changes.put(Character.toLowerCase(parameter.group(1).charAt(0)) + parameter.group(1).substring(1), value);
			}
		}
		if (user == null) {
			throw new RunspaceException("Cannot bind argument to parameter 'ObjectId' because it is null.");
		}
		call("PATCH", "v1.0/users/" + URLEncoder.encode(user, StandardCharsets.UTF_8), changes.toString());
	}

	private JSONObject get(String path) throws RunspaceException {
		return call("GET", path, null);
	}

	private JSONObject call(String method, String path, String body) throws RunspaceException {
		HttpRequest.BodyPublisher content = body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body);
		JSONObject answer = send(HttpRequest.newBuilder(URI.create(graphUrl + path)).header("Authorization", "Bearer " + accessToken).header("Content-Type", "application/json")
				.method(method, content));
		if (answer.has("error") && "InvalidAuthenticationToken".equals(answer.getJSONObject("error").optString("code"))) {
			signIn();
			answer = send(HttpRequest.newBuilder(URI.create(graphUrl + path)).header("Authorization", "Bearer " + accessToken).header("Content-Type", "application/json")
					.method(method, content));
		}
		if (answer.has("error")) {
			throw new RunspaceException(answer.getJSONObject("error").optString("message"));
		}
		return answer;
	}

	private static JSONObject send(HttpRequest.Builder request) throws RunspaceException {
		try {
			String body = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
			return body.isBlank() ? new JSONObject() : new JSONObject(body);
		} catch (IOException | InterruptedException e) {
			throw new RunspaceException("Connecting to the remote server failed: " + e);
		}
	}

	private static String form(Map<String, String> fields) {
		StringBuilder form = new StringBuilder();
		fields.forEach((name, value) -> form.append(form.length() == 0 ? "" : "&").append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8)));
		return form.toString();
	}
}
