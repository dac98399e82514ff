// Part of the Microsoft 365 stand-in: Azure AD sign-in (the v1 and v2.0 token and authorize
// endpoints, admin consent, the user realm lookup and the OpenID configuration) over the tenants of
// the tenant file.
package standin.m365;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Login {
	private static final int REFRESH_TOKEN_LIFETIME_SECONDS = 90 * 24 * 3600;
	private final M365StandIn standIn;
	private final Jwt jwt;
	/** Refresh tokens issued: token to {tenant, user, expires}. */
	private final Map<String, JSONObject> refreshTokens = new ConcurrentHashMap<>();
	/** Authorization codes of the tenant file already redeemed. */
	private final Map<String, Boolean> redeemedCodes = new ConcurrentHashMap<>();

	Login(M365StandIn standIn, Jwt jwt) {
		this.standIn = standIn;
		this.jwt = jwt;
	}

	void handle(Request r) throws IOException {
		List<String> s = r.segments;
		String get = "GET", post = "POST";
		if (s.size() == 3 && s.get(0).equalsIgnoreCase("common") && s.get(1).equals("userrealm") && get.equals(r.method())) {
			userRealm(r, s.get(2));
		} else if (s.size() == 3 && s.get(1).equals(".well-known") && s.get(2).equals("openid-configuration") && get.equals(r.method())) {
			openIdConfiguration(r, s.get(0));
		} else if (s.size() == 3 && s.get(1).equals("oauth2") && s.get(2).equals("token") && post.equals(r.method())) {
			token(r, s.get(0), false);
		} else if (s.size() == 4 && s.get(1).equals("oauth2") && s.get(2).equals("v2.0") && s.get(3).equals("token") && post.equals(r.method())) {
			token(r, s.get(0), true);
		} else if ((s.size() == 3 && s.get(2).equals("authorize") || s.size() == 4 && s.get(2).equals("v2.0") && s.get(3).equals("authorize")) && s.get(1).equals("oauth2") && get.equals(r.method())) {
			authorize(r, s.get(0), s.size() == 4);
		} else if (s.size() == 2 && s.get(1).equals("adminconsent") && get.equals(r.method())) {
			adminConsent(r, s.get(0));
		} else if (s.size() >= 3 && s.get(1).equals("oauth2") && s.get(s.size() - 1).equals("token") && get.equals(r.method())) {
			// Tokens are POSTed; a GET only checks that the endpoint is reachable.
			r.send(200, null);
		} else {
			r.send(404, null);
		}
	}

	/** Whether the user's domain is managed by a tenant here (the library asks before a password grant). */
	private void userRealm(Request r, String user) throws IOException {
		String domain = user.substring(user.indexOf('@') + 1);
		JSONObject realm = new JSONObject().put("ver", "1.0");
		if (standIn.tenant(domain) != null) {
			realm.put("account_type", "Managed").put("domain_name", domain.toLowerCase());
		} else {
			realm.put("account_type", "Unknown");
		}
		r.send(200, realm);
	}

	private void openIdConfiguration(Request r, String name) throws IOException {
		Tenant tenant = standIn.tenant(name);
		if (tenant == null && !isShared(name)) {
			r.send(400, errorBody(r, "invalid_tenant", 90002, tenantNotFound(name)));
			return;
		}
		String segment = tenant != null ? tenant.id : name;
		// Only the issuer, the token endpoint and the client authentication methods are published.
		// Azure AD's OpenID configuration also lists the authorize endpoint, jwks_uri and more, so
		// a client looking here for signing keys finds none.
		r.send(200, new JSONObject()
				.put("issuer", r.base + "/" + segment + "/")
				.put("token_endpoint", r.base + "/" + segment + "/oauth2/token")
				.put("token_endpoint_auth_methods_supported", new JSONArray().put("client_secret_post").put("private_key_jwt")));
	}

	private void token(Request r, String name, boolean v2) throws IOException {
		try {
			Map<String, String> form = r.form();
			Tenant tenant = standIn.tenant(name);
			if (tenant == null && !isShared(name)) {
				throw new LoginError(400, "invalid_request", 90002, tenantNotFound(name));
			}
			String grant = form.getOrDefault("grant_type", "");
			JSONObject app;
			JSONObject user = null;
			switch (grant) {
				case "client_credentials":
					if (tenant == null) {
						throw new LoginError(400, "invalid_request", 50059, "No tenant-identifying information found in either the request or implied by any provided credentials.");
					}
					app = client(r, form, tenant, true);
					break;
				case "password": {
					String userName = form.getOrDefault("username", "");
					if (tenant == null) {
						tenant = standIn.tenant(userName.substring(userName.indexOf('@') + 1));
						if (tenant == null) {
							throw new LoginError(400, "invalid_grant", 50034, userNotFound(userName.substring(userName.indexOf('@') + 1)));
						}
					}
					app = client(r, form, tenant, false);
					user = tenant.user(userName);
					if (user == null) {
						throw new LoginError(400, "invalid_grant", 50034, userNotFound(tenant.id));
					}
					if (!user.optString("password").equals(form.get("password"))) {
						throw new LoginError(400, "invalid_grant", 50126, "Error validating credentials due to invalid username or password.");
					}
					if (user.optBoolean("mfaRequired")) {
						throw new LoginError(400, "invalid_grant", 50076, "Due to a configuration change made by your administrator, or because you moved to a new location, you must use multi-factor authentication to access '"
								+ form.getOrDefault("scope", form.get("resource")) + "'.");
					}
					break;
				}
				case "authorization_code": {
					String code = form.getOrDefault("code", "");
					JSONObject issued = null;
					Tenant issuer = null;
					for (Tenant t : standIn.tenants) {
						for (JSONObject c : t.list("authorizationCodes")) {
							if (c.getString("code").equals(code)) {
								issued = c;
								issuer = t;
							}
						}
					}
					// Codes are matched only by value. Unlike Azure AD's, they never expire and
					// are not tied to the client or redirect URI they were issued for, though each
					// can be redeemed once.
					if (issued == null || (tenant != null && tenant != issuer)) {
						throw new LoginError(400, "invalid_grant", 9002313, "Invalid request. Request is malformed or invalid.");
					}
					if (redeemedCodes.putIfAbsent(code, true) != null) {
						throw new LoginError(400, "invalid_grant", 54005, "OAuth2 Authorization code was already redeemed, please retry with a new valid code or use an existing refresh token.");
					}
					tenant = issuer;
					app = client(r, form, tenant, false);
					user = tenant.user(issued.getString("userPrincipalName"));
					break;
				}
				case "refresh_token": {
					JSONObject refresh = refreshTokens.get(form.getOrDefault("refresh_token", ""));
					Tenant issuer = refresh == null ? null : standIn.tenant(refresh.getString("tenant"));
					if (refresh == null || issuer == null || (tenant != null && tenant != issuer)) {
						throw new LoginError(400, "invalid_grant", 9002313, "Invalid request. Request is malformed or invalid.");
					}
					if (refresh.getLong("expires") < now()) {
						throw new LoginError(400, "invalid_grant", 70008, "The provided authorization code or refresh token has expired due to inactivity. Send a new interactive authorization request for this user and resource.");
					}
					tenant = issuer;
					app = client(r, form, tenant, false);
					user = tenant.user(refresh.getString("user"));
					if (user == null) {
						throw new LoginError(400, "invalid_grant", 50034, userNotFound(tenant.id));
					}
					break;
				}
				default:
					throw new LoginError(400, "unsupported_grant_type", 70003, "The app requested an unsupported grant type '" + grant + "'.");
			}
			if (user != null && !user.optBoolean("accountEnabled", true)) {
				throw new LoginError(400, "invalid_grant", 50057, "The user account is disabled.");
			}
			r.send(200, issue(r, form, tenant, app, user, v2));
		} catch (LoginError e) {
			r.send(e.status, errorBody(r, e.error, e.code, e.description));
		}
	}

	/** A browser sign-in: the user of login_hint counts as signed in to the app, and the browser goes
	 *  back to the app's reply URL with a one-time code (and an id token for form_post). */
	private void authorize(Request r, String name, boolean v2) throws IOException {
		try {
			String hint = r.param("login_hint");
			Tenant tenant = standIn.tenant(isShared(name) && hint != null ? hint.substring(hint.indexOf('@') + 1) : name);
			if (tenant == null) {
				throw new LoginError(400, "invalid_tenant", 90002, tenantNotFound(name));
			}
			Map<String, String> client = new HashMap<>();
			client.put("client_id", r.param("client_id"));
			JSONObject app = app(tenant, client);
			String redirect = r.param("redirect_uri");
			if (!app.optJSONArray("replyUrls", new JSONArray()).toList().contains(redirect)) {
				throw new LoginError(400, "invalid_request", 50011, "The redirect URI '" + redirect + "' specified in the request does not match the redirect URIs configured for the application '"
						+ app.getString("appId") + "'. Make sure the redirect URI sent in the request matches one added to your application in the Azure portal.");
			}
			// The user named by login_hint counts as signed in with no password, page or consent,
			// where Azure AD shows an interactive sign-in. code_challenge is never read, so no
			// PKCE verifier is checked when the code is redeemed.
			JSONObject user = hint == null ? null : tenant.user(hint);
			if (user == null) {
				throw new LoginError(400, "invalid_grant", 50058, "A silent sign-in request was sent but no user is signed in.");
			}
			String code = UUID.randomUUID().toString().replace("-", "");
			tenant.add("authorizationCodes", new JSONObject().put("code", code).put("userPrincipalName", user.getString("userPrincipalName")));
			String state = r.param("state");
			if (!"form_post".equals(r.param("response_mode"))) {
				r.send(302, null, "Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + (state != null ? "&state=" + encode(state) : ""));
				return;
			}
			long now = now();
			StringBuilder form = new StringBuilder("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"").append(html(redirect)).append("\">");
			Map<String, String> fields = new LinkedHashMap<>();
			fields.put("code", code);
			if (r.param("response_type") != null && r.param("response_type").contains("id_token")) {
				fields.put("id_token", jwt.sign(new JSONObject().put("aud", app.getString("appId")).put("iss", r.base + "/" + tenant.id + (v2 ? "/v2.0" : "/")).put("iat", now).put("nbf", now)
						.put("exp", now + tenant.tokenLifetimeSeconds()).put("nonce", r.param("nonce")).put("tid", tenant.id).put("oid", user.getString("id"))
						.put("upn", user.getString("userPrincipalName")).put("name", user.optString("displayName"))));
			}
			fields.put("state", state);
			fields.forEach((field, value) -> {
				if (value != null) {
					form.append("<input type=\"hidden\" name=\"").append(field).append("\" value=\"").append(html(value)).append("\"/>");
				}
			});
			byte[] page = form.append("</form></body></html>").toString().getBytes(StandardCharsets.UTF_8);
			r.exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			r.exchange.sendResponseHeaders(200, page.length);
			r.exchange.getResponseBody().write(page);
		} catch (LoginError e) {
			r.send(e.status, errorBody(r, e.error, e.code, e.description));
		}
	}

	/** An administrator's consent to an app: back to its reply URL ending in /AADAppGrantSuccess.do
	 *  (else its first) with admin_consent=True and the tenant id. */
	private void adminConsent(Request r, String name) throws IOException {
		try {
			Tenant tenant = standIn.tenant(name);
			if (tenant == null) {
				throw new LoginError(400, "invalid_tenant", 90002, tenantNotFound(name));
			}
			Map<String, String> client = new HashMap<>();
			client.put("client_id", r.param("client_id"));
			List<Object> urls = app(tenant, client).optJSONArray("replyUrls", new JSONArray()).toList();
			if (urls.isEmpty()) {
				throw new LoginError(400, "invalid_request", 500113, "No reply address is registered for the application.");
			}
			// The redirect_uri parameter is ignored and no consent page is shown: the
			// administrator goes straight to a registered reply URL. Azure AD would ask for
			// consent first, then use the requested redirect URI.
			String target = urls.stream().map(Object::toString).filter(url -> url.endsWith("/AADAppGrantSuccess.do")).findFirst().orElse(urls.get(0).toString());
			String state = r.param("state");
			r.send(302, null, "Location", target + "?admin_consent=True&tenant=" + tenant.id + (state != null ? "&state=" + encode(state) : ""));
		} catch (LoginError e) {
			r.send(e.status, errorBody(r, e.error, e.code, e.description));
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static String html(String value) {
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	/** The client app: client_id, or without it the subject of the client assertion. */
	private JSONObject app(Tenant tenant, Map<String, String> form) throws LoginError {
		String clientId = form.get("client_id");
		if (clientId == null && form.containsKey("client_assertion")) {
			JSONObject claims = Jwt.claims(form.get("client_assertion"));
			clientId = claims == null ? null : claims.optString("sub", null);
			form.put("client_id", clientId);
		}
		if (clientId == null) {
			throw new LoginError(400, "invalid_request", 900144, "The request body must contain the following parameter: 'client_id'.");
		}
		JSONObject app = tenant.app(clientId);
		if (app == null) {
			throw new LoginError(400, "unauthorized_client", 700016, "Application with identifier '" + clientId + "' was not found in the directory '" + tenant.initialDomain()
					+ "'. This can happen if the application has not been installed by the administrator of the tenant or consented to by any user in the tenant. You may have sent your authentication request to the wrong tenant.");
		}
		return app;
	}

	/** The client app, its secret or signed assertion checked; a public client may send neither, unless confidential says
	 *  the grant needs one. */
	private JSONObject client(Request r, Map<String, String> form, Tenant tenant, boolean confidential) throws LoginError {
		JSONObject app = app(tenant, form);
		String appId = app.getString("appId");
		String assertion = form.get("client_assertion");
		String secret = form.get("client_secret");
		if (assertion != null) {
			String certificate = app.optString("certificate", null);
			if (certificate == null) {
				throw new LoginError(401, "invalid_client", 700027, "Client assertion contains an invalid signature. [Reason - The key was not found.]");
			}
			if (!Jwt.signedBy(assertion, certificate)) {
				throw new LoginError(401, "invalid_client", 700027, "Client assertion contains an invalid signature. [Reason - The provided signature value did not match the expected signature value.]");
			}
			JSONObject claims = Jwt.claims(assertion);
			if (!appId.equalsIgnoreCase(claims.optString("iss")) || !appId.equalsIgnoreCase(claims.optString("sub"))) {
				throw new LoginError(401, "invalid_client", 700027, "Client assertion failed validation: its issuer and subject must both be the client id '" + appId + "'.");
			}
			if (!isTokenEndpointOf(r, claims.optString("aud"), tenant)) {
				throw new LoginError(401, "invalid_client", 700027, "Client assertion failed validation: its audience '" + claims.optString("aud") + "' is not a token endpoint of this tenant.");
			}
			if (claims.optLong("exp") < now()) {
				throw new LoginError(401, "invalid_client", 700024, "Client assertion is not within its valid time range. Current time: " + timestamp() + ", expiry time of assertion " + claims.optLong("exp") + ".");
			}
		} else if (secret != null) {
			if (!app.optJSONArray("secrets", new JSONArray()).toList().contains(secret)) {
				throw new LoginError(401, "invalid_client", 7000215, "Invalid client secret provided. Ensure the secret being sent in the request is the client secret value, not the client secret ID, for a secret added to app '" + appId + "'.");
			}
		} else if (confidential || !app.optBoolean("publicClient")) {
			throw new LoginError(401, "invalid_client", 7000218, "The request body must contain the following parameter: 'client_assertion' or 'client_secret'.");
		}
		return app;
	}

	private boolean isTokenEndpointOf(Request r, String url, Tenant tenant) {
		String prefix = r.base + "/";
		if (!url.startsWith(prefix)) {
			return false;
		}
		String rest = url.substring(prefix.length());
		int slash = rest.indexOf('/');
		if (slash < 0) {
			return false;
		}
		String path = rest.substring(slash);
		return standIn.tenant(rest.substring(0, slash)) == tenant && (path.equals("/oauth2/token") || path.equals("/oauth2/v2.0/token"));
	}

	/** The token response: an access token for the resource (v1) or the scope's resource (v2). */
	private JSONObject issue(Request r, Map<String, String> form, Tenant tenant, JSONObject app, JSONObject user, boolean v2) throws LoginError {
		String scope = form.getOrDefault("scope", "");
		String resource;
		if (v2) {
			if (scope.isBlank()) {
				throw new LoginError(400, "invalid_request", 900144, "The request body must contain the following parameter: 'scope'.");
			}
			resource = r.base + "/graph";
			for (String s : scope.trim().split("\\s+")) {
				if (s.contains("://")) {
					resource = s.substring(0, s.lastIndexOf('/'));
				}
			}
		} else {
			resource = form.get("resource");
			if (resource == null) {
				throw new LoginError(400, "invalid_request", 900144, "The request body must contain the following parameter: 'resource'.");
			}
		}
		long now = now();
		long lifetime = tenant.tokenLifetimeSeconds();
		JSONObject claims = new JSONObject()
				.put("aud", resource)
				.put("iss", r.base + "/" + tenant.id + (v2 ? "/v2.0" : "/"))
				.put("iat", now).put("nbf", now).put("exp", now + lifetime)
				.put("tid", tenant.id)
				.put("appid", app.getString("appId"))
				.put("app_displayname", app.optString("displayName"))
				.put("ver", v2 ? "2.0" : "1.0");
		String granted;
		if (user == null) {
			JSONArray roles = app.optJSONArray("applicationPermissions", new JSONArray());
			if (!roles.isEmpty()) {
				claims.put("roles", roles);
			}
			granted = String.join(" ", roles.toList().stream().map(Object::toString).toList());
		} else {
			granted = String.join(" ", app.optJSONArray("delegatedPermissions", new JSONArray()).toList().stream().map(Object::toString).toList());
			claims.put("scp", granted).put("oid", user.getString("id")).put("upn", user.getString("userPrincipalName")).put("name", user.optString("displayName"));
		}
		JSONObject response = new JSONObject().put("token_type", "Bearer").put("access_token", jwt.sign(claims));
		if (v2) {
			// The scope sent back is the one requested, not the permissions granted as in Azure
			// AD's v2 response.
			response.put("scope", scope).put("expires_in", lifetime).put("ext_expires_in", lifetime);
		} else {
			response.put("expires_in", String.valueOf(lifetime)).put("ext_expires_in", String.valueOf(lifetime))
					.put("expires_on", String.valueOf(now + lifetime)).put("not_before", String.valueOf(now)).put("resource", resource);
			if (user != null) {
				response.put("scope", granted);
			}
		}
		if (user != null && (!v2 || scope.contains("offline_access"))) {
			String refresh = UUID.randomUUID() + "." + UUID.randomUUID();
			refreshTokens.put(refresh, new JSONObject().put("tenant", tenant.id).put("user", user.getString("id")).put("expires", now + REFRESH_TOKEN_LIFETIME_SECONDS));
			response.put("refresh_token", refresh);
		}
		return response;
	}

	private static JSONObject errorBody(Request r, String error, int code, String description) {
		String trace = UUID.randomUUID().toString();
		String correlation = r.header("client-request-id") != null ? r.header("client-request-id") : UUID.randomUUID().toString();
		String timestamp = timestamp();
		return new JSONObject().put("error", error)
				.put("error_description", "AADSTS" + code + ": " + description + "\r\nTrace ID: " + trace + "\r\nCorrelation ID: " + correlation + "\r\nTimestamp: " + timestamp)
				.put("error_codes", new JSONArray().put(code))
				.put("timestamp", timestamp).put("trace_id", trace).put("correlation_id", correlation);
	}

	private static String tenantNotFound(String name) {
		return "Tenant '" + name + "' not found. Check to make sure you have the correct tenant ID and are signing into the correct cloud. Check with your subscription administrator, this may happen if there are no active subscriptions for the tenant.";
	}

	private static String userNotFound(String directory) {
		return "The user account {EmailHidden} does not exist in the " + directory + " directory. To sign into this application, the account must be added to the directory.";
	}

	private static boolean isShared(String name) {
		return name.equalsIgnoreCase("common") || name.equalsIgnoreCase("organizations");
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static String timestamp() {
		return ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss'Z'"));
	}

	private static final class LoginError extends Exception {
		final int status;
		final String error;
		final int code;
		final String description;

		LoginError(int status, String error, int code, String description) {
			super(description);
			this.status = status;
			this.error = error;
			this.code = code;
			this.description = description;
		}
	}
}
