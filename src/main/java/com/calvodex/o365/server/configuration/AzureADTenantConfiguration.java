package com.calvodex.o365.server.configuration;

import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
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
	 * ${server.home}/conf/AzureEnvironmentsCustom.json as {cloud: {KEY: url}}; null without it or
	 * when it is empty.
	 */
	public static JSONObject loadAzureEnvironments() {
		Path file = confFile("AzureEnvironmentsCustom.json");
		return file.toFile().length() > 0 ? read(file) : null;
	}

	/**
	 * The app settings: ${server.home}/conf/AADConfigurationCustom.json, or the shipped
	 * AADConfiguration.json until an administrator saves one that is not empty.
	 */
	public static synchronized JSONObject getConfigProps() {
		if (configProps == null) {
			Path file = confFile("AADConfigurationCustom.json");
			configProps = read(file.toFile().length() > 0 ? file : confFile("AADConfiguration.json"));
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
				warmUpRole(token, base, template);
				JSONArray roles = call(base + "v1.0/directoryRoles?$filter=roleTemplateId%20eq%20'" + template + "'", token, "GET", null).getJSONArray("value");
				call(base + "v1.0/directoryRoles/" + roles.getJSONObject(0).getString("id") + "/members/$ref", token, "POST", new JSONObject().put("@odata.id", odataId));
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
	 * Activates the directory role of the template unless it is active already.
	 */
	public static void warmUpRole(String token, String endpoint, String roleTemplateId) throws Exception {
		JSONArray roles = call(endpoint + "v1.0/directoryRoles?$filter=roleTemplateId%20eq%20'" + roleTemplateId + "'", token, "GET", null).getJSONArray("value");
		if (roles.isEmpty()) {
			call(endpoint + "v1.0/directoryRoles", token, "POST", new JSONObject().put("roleTemplateId", roleTemplateId));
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

	static Path confFile(String name) {
		return Paths.get(System.getProperty("server.home", ""), "conf", name);
	}

	static JSONObject read(Path file) {
		try {
			return new JSONObject(Files.readString(file));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
