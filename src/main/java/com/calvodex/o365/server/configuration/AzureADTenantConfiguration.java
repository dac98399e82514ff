package com.calvodex.o365.server.configuration;

import com.calvodex.o365.server.admin.CustomOptionsHandler.CustomOptionFiles;
import com.calvodex.o365.server.common.CertificateUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.TokenVendor;
import com.calvodex.o365.server.msrestapi.token.UserCredential;
import com.calvodex.o365.server.restapi.RestAPIException;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Azure AD side of the product's setup: the cloud endpoints and app settings files, and the
 * Microsoft Graph calls that manage the product's app, its service principal and directory roles.
 */
public class AzureADTenantConfiguration {

	private static JSONObject configProps = null;

	/**
	 * The public client the PowerShell modules sign users in with.
	 */
	static final String POWERSHELL_CLIENT_ID = "1b730954-1685-4b74-9bfd-dac224a7b894";

	/**
	 * ${server.home}/conf/AzureEnvironmentsCustom.json as {cloud: {KEY: url}}; null without it or
	 * when it is empty.
	 */
	public static JSONObject loadAzureEnvironments() {
		String file = CustomOptionFiles.AZURE_ENVIRONMENTS.getCustomizableFilePath();
		return new File(file).length() > 0 ? read(file) : null;
	}

	/**
	 * The app settings: ${server.home}/conf/AADConfigurationCustom.json, or the shipped
	 * AADConfiguration.json until an administrator saves one that is not empty.
	 */
	public static synchronized JSONObject getConfigProps() {
		if (configProps == null) {
			String file = CustomOptionFiles.AAD_CONFIGURATION.getCustomizableFilePath();
			configProps = read(new File(file).length() > 0 ? file : CustomOptionFiles.AAD_CONFIGURATION.getDefaultFilePath());
		}
		return configProps;
	}

	public static synchronized void resetConfigProps() {
		configProps = null;
	}

	/**
	 * This server's reply URLs; they are the same for every cloud.
	 */
	public static JSONArray getReplyURLs(String environment) {
		return MSRestAPIHandler.getReplyURLs();
	}

	public static JSONObject patchReplyURLS(Environment environment, String token, String appObjectId, JSONArray replyURLs) throws Exception {
		JSONObject body = new JSONObject().put("web", new JSONObject().put("redirectUris", replyURLs));
		return call(environment.msGraph() + "v1.0/applications/" + appObjectId, token, "PATCH", body);
	}

	/**
	 * The id of the app's service principal; null when it has none.
	 */
	public static String getServicePrincipalID(String appId, String token, String graphBase) throws Exception {
		JSONArray principals = call(graphBase + "v1.0/servicePrincipals?$select=id&$filter=appId%20eq%20'" + appId + "'", token, "GET", null).getJSONArray("value");
		return principals.isEmpty() ? null : principals.getJSONObject(0).getString("id");
	}

	/**
	 * Adds the object (odataId) to the directory role of each template, activating roles not yet
	 * in use, and returns the templates it was added to.
	 */
	public static JSONArray updateRolesByTemplates(String token, String base, String odataId, JSONArray roleTemplates) throws Exception {
		JSONArray assigned = new JSONArray();
		for (int i = 0; i < roleTemplates.length(); i++) {
			String template = roleTemplates.getString(i);
			try {
				call(base + "v1.0/directoryRoles/" + warmUpRole(token, base, template) + "/members/$ref", token, "POST", new JSONObject().put("@odata.id", odataId));
				assigned.put(template);
			} catch (Exception e) {
				CommonConstants.logger.log(Level.INFO, "Role of template " + template + " not assigned", e);
			}
		}
		return assigned;
	}

	/**
	 * The tenant's activated directory roles: id, roleTemplateId, displayName, description.
	 */
	public static JSONArray getDirectoryRoles(String token, String endpoint) throws Exception {
		return call(endpoint + "v1.0/directoryRoles", token, "GET", null).getJSONArray("value");
	}

	/**
	 * Activates the directory role of the template unless it is active already, and returns the
	 * role's id: the listed role's, else the activation answer's (null when the answer has none).
	 */
	public static String warmUpRole(String token, String endpoint, String roleTemplateId) throws Exception {
		JSONArray roles = call(endpoint + "v1.0/directoryRoles?$filter=roleTemplateId%20eq%20'" + roleTemplateId + "'", token, "GET", null).getJSONArray("value");
		JSONObject role = roles.isEmpty() ? call(endpoint + "v1.0/directoryRoles", token, "POST", new JSONObject().put("roleTemplateId", roleTemplateId)) : roles.getJSONObject(0);
		return role.optString("id", null);
	}

	/**
	 * Checks the product's app in its tenant: a Graph token by the app's certificate (by its
	 * secret when it has no certificate or bySecret is true) as GRAPH_TOKEN, then the app as
	 * APP_DETAILS. A refused token gives the sign-in's ERROR_CODE and ERROR_MSG (and
	 * HAS_CLIENT_SECRET_ERROR for a refused secret); an object id of no app or of another app
	 * ERROR_CODE -90004, an app that cannot be read -90003.
	 */
	public static JSONObject validateAzureApp(String tenant, String appId, String appObjectId, String secret, String environment, String certificate, String certificatePwd,
			boolean bySecret) throws Exception {
		Environment env = Environment.getEnvironmentName(environment);
		JSONObject status = new JSONObject();
		boolean useSecret = certificate == null || bySecret;
		JSONObject token = useSecret ? TokenVendor.getAppToken(tenant, appId, secret, env.msGraph(), environment)
				: TokenVendor.getAzureADAppCertToken(tenant, appId, CertificateUtil.getClientAssertion(env.loginUrl() + tenant + "/oauth2/v2.0/token", appId, certificatePwd, certificate),
						environment, env.msGraph(), null);
		if (!token.has("access_token")) {
			return status.put("ERROR_CODE", token.getInt("ERROR_CODE")).put("ERROR_MSG", token.getString("ERROR_MSG")).put("HAS_CLIENT_SECRET_ERROR", useSecret);
		}
		status.put("GRAPH_TOKEN", new JSONObject().put("access_token", token.getString("access_token")));
		HttpResponse response = RequestHandler.makeRequest(env.msGraph() + "v1.0/applications/" + appObjectId, token.getString("access_token"), "GET");
		int code = response.getStatusLine().getStatusCode();
		JSONObject app = code == 200 ? new JSONObject(EntityUtils.toString(response.getEntity())) : null;
		if (code == 404 || app != null && !app.optString("appId").equalsIgnoreCase(appId)) {
			return status.put("ERROR_CODE", -90004).put("ERROR_MSG", "o365.ts.permissions.invalid_app_object_id");
		}
		if (app == null) {
			return status.put("ERROR_CODE", -90003).put("ERROR_MSG", "o365.ts.permissions.unable_to_check_app");
		}
		return status.put("APP_DETAILS", app);
	}

	/**
	 * The application permissions granted to the app (APP_ID in ENVIRONMENT): its service
	 * principal's app role assignments, page by page; null when they cannot be read.
	 */
	public static JSONArray getAdminConsentStatus(JSONObject appStatus, String token) {
		try {
			String graph = Environment.getEnvironmentName(appStatus.getString("ENVIRONMENT")).msGraph();
			String principal = getServicePrincipalID(appStatus.getString("APP_ID"), token, graph);
			JSONArray assignments = new JSONArray();
			for (String page = graph + "v1.0/servicePrincipals/" + principal + "/appRoleAssignments"; principal != null && page != null;) {
				JSONObject answer = call(page, token, "GET", null);
				answer.getJSONArray("value").forEach(assignments::put);
				page = answer.optString("@odata.nextLink", null);
			}
			return principal == null ? null : assignments;
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "App role assignments not read", e);
			return null;
		}
	}

	/**
	 * Whether every Role of the required resource access has an assignment of that app role.
	 */
	public static boolean checkAppRoleAssignments(JSONArray assignments, JSONArray requiredResourceAccess) {
		for (int i = 0; i < requiredResourceAccess.length(); i++) {
			JSONArray access = requiredResourceAccess.getJSONObject(i).getJSONArray("resourceAccess");
			for (int j = 0; j < access.length(); j++) {
				boolean assigned = !"Role".equals(access.getJSONObject(j).optString("type"));
				for (int k = 0; k < assignments.length(); k++) {
					assigned |= access.getJSONObject(j).getString("id").equalsIgnoreCase(assignments.getJSONObject(k).optString("appRoleId"));
				}
				if (!assigned) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Signs the user in by password: ERROR_CODE -99 when it is accepted, else the AADSTS number
	 * with ERROR_MSG its i18n key. A token endpoint that cannot be reached throws.
	 */
	public static JSONObject authenticateUser(String userName, String password, String environment, String tenant) throws Exception {
		JSONObject details = new JSONObject().put("USER_NAME", userName).put("PASSWORD", password).put("O365_ACCOUNT", tenant).put("AZURE_ENVIRONMENT", environment);
		try {
			new UserCredential(details, POWERSHELL_CLIENT_ID).getToken(Environment.getEnvironmentName(environment).msGraph());
			return new JSONObject().put("ERROR_CODE", -99);
		} catch (RestAPIException e) {
			int code = TokenVendor.getErrorCode(e.getMessage());
			if (code == -1) {
				throw e;
			}
			return new JSONObject().put("ERROR_CODE", code).put("ERROR_MSG", TokenVendor.getErrorKey(code));
		}
	}

	/**
	 * The answer's JSON (empty for no content); an error answer throws with the service's
	 * message.
	 */
	static JSONObject call(String url, String token, String method, JSONObject body) throws Exception {
		HttpResponse response = RequestHandler.makeRequest(url, token, method, body == null ? null : body.toString(), null, null);
		String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
		JSONObject answer = text.isBlank() ? new JSONObject() : new JSONObject(text);
		if (response.getStatusLine().getStatusCode() >= 400) {
			throw new Exception(answer.has("error") ? answer.getJSONObject("error").optString("message") : response.getStatusLine().toString());
		}
		return answer;
	}

	static JSONObject read(String file) {
		try {
			return new JSONObject(Files.readString(Paths.get(file)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
