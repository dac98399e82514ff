/*
 * Obtains app-only access tokens by building a certificate-signed client assertion and exchanging
 * it at the tenant's Azure AD v2.0 token endpoint through TokenVendor. The authorization-code
 * grant is used when a code is set; otherwise the grant type comes from the grantType field. Valid
 * tokens are cached per resource only outside the authorization-code flow. Failures surface as
 * RestAPIException with code -1, which AppCredential catches so it can fall back to its secret.
 */
package com.calvodex.o365.server.msrestapi.token;

import com.calvodex.o365.server.common.CertificateUtil;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.restapi.RestAPIException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CBAAppCredential extends TokenCredentials{
	private String certificate;
	private String securityKey;
	static final Logger 		LOGGER = Logger.getLogger("O365Logger");

	public CBAAppCredential(JSONObject appDetails){
		// A missing certificate or password becomes null, so construction succeeds and getToken
		// later fails with CERTIFICATE_IS_MISSING.
		this(appDetails.optString("APPLICATION_ID", appDetails.optString("CLIENT_ID")), 
				appDetails.optString("APPLICATION_CERTIFICATE", null), 
				appDetails.optString("APPLICATION_CERTIFICATE_PWD", null), appDetails.optString("O365_ACCOUNT"), 
				Environment.getEnvironmentName(appDetails.optString("AZURE_ENVIRONMENT", "DEFAULT_AZURE_ENVIRONMENT")));
	}

	public CBAAppCredential(String clientId, String certificate, String securityKey, String tenant, Environment environment) {
		super(clientId, tenant, environment);
		this.certificate = certificate;
		this.securityKey = securityKey;
	}

	/**
	 * @see com.calvodex.o365.server.msrestapi.token.TokenCredentials#getToken(java.lang.String)
	 */
	@Override
	public String getToken(String resource) throws Exception {
		Token token = null;
		if(tokens.containsKey(resource) && code == null) {
			token = tokens.get(resource);
			if(token.isValid()) {
				return token.getAccessToken();
			}
		}
		if(certificate != null) { 
			LOGGER.log(Level.FINEST, "Getting APP token using certificate");
			// The tenant sits between the login URL and "/oauth2/v2.0/token", and the same URL is
			// passed to CertificateUtil when building the assertion.
			String authURL = super.getEnvironment().loginUrl()+super.getTenant()+"/oauth2/v2.0/token";
			String clientAssertion=CertificateUtil.getClientAssertion(authURL,clientId,securityKey,certificate);
			// When a code is present, the exchange sends the code, redirect_uri and the fixed
			// "authorization_code" grant instead of grantType.
			JSONObject azureADAppToken = code != null ? TokenVendor.getAzureADAppCertTokenByAuthCode(super.getTenant(), clientId, clientAssertion, super.getEnvironment().getEnvironmentName(), resource, code, redirect_uri, "authorization_code"):
				TokenVendor.getAzureADAppCertToken(super.getTenant(), clientId, clientAssertion, super.getEnvironment().getEnvironmentName(), resource, grantType);
			if(azureADAppToken.has("access_token")) {
				token = new Token(azureADAppToken);
			} else if (azureADAppToken.has("error_description")) {
				// Azure AD's error_description becomes the exception message.
				throw new RestAPIException(-1, azureADAppToken.optString("error_description"), new Exception());
			}
			if(token != null) {
				// Authorization-code tokens are returned but never cached.
				if(code == null) {
					tokens.put(resource, token);
				}
				return token.getAccessToken();
			} else { 
				throw new RestAPIException(-1, "UNABLE_TO_PARSE_ACCESS_TOKEN",new Exception());
			} 
		}else{
			throw new RestAPIException(-1, "CERTIFICATE_IS_MISSING",new Exception());
		}
	}
}
