/*
 * Signs in to Azure AD for the product's Office 365 accounts and caches the resulting credentials.
 * Class initialisation maps each cloud name to the Azure SDK environment, copies sign-in and Graph
 * URLs from Environment via loadEndpoints, and keeps a JSON table of per-cloud REST endpoints
 * without trailing slashes. App credentials and app tokens are cached per account id, and user
 * token credentials per lower-cased user name; each is rebuilt when the caller asks for a new
 * token. For interactive sign-in, getAADLoginURL stores a nonce and state (and for older versions
 * an AES key) in the HTTP session, decryptState reverses encryptState with that key, and
 * getLoginUserData trades the returned authorization code for the user's Graph profile.
 */
package com.calvodex.o365.server.msrestapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.client.admin.AADConfigurationHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.msrestapi.token.AppCredential;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.microsoft.azure.AzureEnvironment;
import com.microsoft.azure.credentials.ApplicationTokenCredentials;
import com.microsoft.azure.credentials.UserTokenCredentials;
import com.nimbusds.openid.connect.sdk.AuthenticationResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.security.Key;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MSRestAPIAuthentication
{
	private static Logger logger = Logger.getLogger("O365Logger");
	private static final ConcurrentHashMap<String, UserTokenCredentials> USER_TOKENS = new ConcurrentHashMap<String, UserTokenCredentials>();
	/**
	 * Holds the password each cached user credential was built with, so getToken can tell when a
	 * stored credential no longer matches the caller's password.
	 */
	private static final ConcurrentHashMap<String, String> PASSWORD_MAP = new ConcurrentHashMap<String, String>();
	private static final ConcurrentHashMap<Long, ApplicationTokenCredentials> APP_TOKENS = new ConcurrentHashMap<Long, ApplicationTokenCredentials>();
	private static final ConcurrentHashMap<Long,AppCredential> APP_CREDENTIALS = new ConcurrentHashMap<Long,AppCredential>();
	public static HashMap<String,AzureEnvironment> azureEnvironmentList = new HashMap<String,AzureEnvironment>();
	private static String environmentVsEndpoints ="{\"AzureCloud\":{\"AZURE_ENDPOINT\":\"https://graph.windows.net\",\"GRAPH_ENDPOINT\":\"https://graph.microsoft.com\",\"PORTAL_ENDPOINT\":\"https://portal.office.com\",\"MANAGEMENT_ENDPOINT\":\"https://manage.office.com\",\"SHAREPOINT_ENDPOINT\":\"https://{0}/\"},\"AzureChinaCloud\":{\"AZURE_ENDPOINT\":\"https://graph.chinacloudapi.cn\",\"GRAPH_ENDPOINT\":\"https://microsoftgraph.chinacloudapi.cn\",\"PORTAL_ENDPOINT\":\"https://portal.azure.cn\",\"MANAGEMENT_ENDPOINT\":\"https://manage.office365.cn\",\"SHAREPOINT_ENDPOINT\":\"https://{0}/\"},\"AzureGermanyCloud\":{\"AZURE_ENDPOINT\":\"https://graph.cloudapi.de\",\"GRAPH_ENDPOINT\":\"https://graph.microsoft.de\",\"PORTAL_ENDPOINT\":\"https://portal.office.de\",\"MANAGEMENT_ENDPOINT\":\"https://manage.office.de\",\"SHAREPOINT_ENDPOINT\":\"https://{0}/\"},\"AzureUSGovernment\":{\"AZURE_ENDPOINT\":\"https://graph.windows.net\",\"GRAPH_ENDPOINT\":\"https://graph.microsoft.us\",\"PORTAL_ENDPOINT\":\"https://portal.office365.us\",\"MANAGEMENT_ENDPOINT\":\"https://manage.office.us\",\"SHAREPOINT_ENDPOINT\":\"https://{0}/\"}}";
	public static JSONObject environmnetVsEndpointsMap = null;
	static
	{
		azureEnvironmentList.put("AzureCloud", AzureEnvironment.AZURE);
		azureEnvironmentList.put("AzureChinaCloud", AzureEnvironment.AZURE_CHINA);
		azureEnvironmentList.put("AzureGermanyCloud", AzureEnvironment.AZURE_GERMANY);
		azureEnvironmentList.put("AzureUSGovernment", AzureEnvironment.AZURE_US_GOVERNMENT);
		
		try 
		{
			environmnetVsEndpointsMap =  new JSONObject(environmentVsEndpoints);
			loadEndpoints();
		}
		catch(Exception e)
		{
			// If parsing or loadEndpoints fails, the failure is only logged, leaving
			// environmnetVsEndpointsMap null or partly updated.
			logger.log(Level.SEVERE, "Exception -"+e);
		}
	}
	
	/**
	 * The SDK's clouds and environmnetVsEndpointsMap take the sign-in and Graph endpoints of each
	 * cloud from the product's cloud settings, so that a custom endpoint reaches every caller;
	 * again after the settings are reloaded.
	 */
	public static void loadEndpoints()
	{
		// The first call into Environment runs its class initialisation, so the configured
		// overrides are in place before they are copied here.
		for (Map.Entry<String, AzureEnvironment> cloud : azureEnvironmentList.entrySet()) {
			Environment environment = Environment.getEnvironmentName(cloud.getKey());
			cloud.getValue().endpoints().put("activeDirectoryEndpointUrl", environment.loginUrl());
			cloud.getValue().endpoints().put("activeDirectoryGraphResourceId", environment.azureAD());
			environmnetVsEndpointsMap.getJSONObject(cloud.getKey()).put("AZURE_ENDPOINT", environment.azureAD().replaceAll("/+$", ""))
					.put("GRAPH_ENDPOINT", environment.msGraph().replaceAll("/+$", "")).put("PORTAL_ENDPOINT", environment.portalEndpoint().replaceAll("/+$", ""))
					.put("MANAGEMENT_ENDPOINT", environment.managementEndpoint().replaceAll("/+$", ""));
		}
	}

	public static AppCredential getAppCredential(Long accountId,Environment environment, boolean acquireNewToken)throws Exception
	{
		AppCredential appCredential;
		
		// A cached entry is reused unless acquireNewToken is set; otherwise a credential is built
		// from the account's cached REST API details and replaces the entry, so later calls
		// without the flag get the new one.
		if(!acquireNewToken && APP_CREDENTIALS.containsKey(accountId))
		{
			appCredential = APP_CREDENTIALS.get(accountId);
		}
		
		else
		{					
			appCredential = CredentialManager.getAppCredentialFor(MSRestAPIHandler.getRestApiCache(accountId));
			
			APP_CREDENTIALS.put(accountId, appCredential);
		}
		
		return appCredential;
	}

	public static ApplicationTokenCredentials getAppToken(Long accountId,AzureEnvironment environment, boolean acquireNewToken) throws Exception
	{
		ApplicationTokenCredentials applicationTokenCredentials;
		
		// Same cache rule as getAppCredential, keyed by account id; a rebuilt token credential
		// replaces the cached one.
		if(!acquireNewToken && APP_TOKENS.containsKey(accountId))
		{
			applicationTokenCredentials = APP_TOKENS.get(accountId);
		}
		else
		{
			JSONObject credential = MSRestAPIHandler.getRestAPIDetailsByAccoundId(accountId, true);
			String clientId = credential.optString("APPLICATION_ID", null);
			String secret = credential.optString("APPLICATION_SECRET", null);
			credential.optString("APPLICATION_OBJECT_ID", null);
			String tenant = credential.optString("O365_ACCOUNT", null);			
			if(environment==null)
			{
				// With no environment given, the cloud comes from the account's stored cloud
				// setting.
				environment = azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(credential));
			}
			applicationTokenCredentials = new ApplicationTokenCredentials(clientId, tenant, secret, environment);
			// Proxy host and port are read from the product settings at build time, so a cached
			// credential keeps the proxy it was built with; a missing PORT makes getInt throw.
			if(PSNativeHandler.proxyConfigured)
	        {
				JSONObject proxySettings = ProductHandler.getProxySetting();
				applicationTokenCredentials.withProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.optString("SERVER_NAME", null),proxySettings.getInt("PORT"))));
	        }
			APP_TOKENS.put(accountId, applicationTokenCredentials);
		}
		return applicationTokenCredentials;

	}
	
	public static UserTokenCredentials getToken(JSONObject credential,AzureEnvironment environment, boolean acquireNewToken) throws Exception
	{
		UserTokenCredentials userTokenCredentials;		
		// USER_NAME must be present, since toLowerCase fails on null; lower-casing lets "Admin@x"
		// and "admin@x" share one cache entry.
		String userName = credential.optString("USER_NAME", null).toLowerCase();
		if(environment==null)
		{
			environment = azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(credential));
		}
		// A cached credential is reused only when no new token is requested and the password it
		// was built with equals the one passed now; a changed password forces a rebuild.
		if (!acquireNewToken && USER_TOKENS.containsKey(userName) && PASSWORD_MAP.containsKey(userName) && PASSWORD_MAP.get(userName).equals(credential.optString("PASSWORD", null)))
		{
			userTokenCredentials = USER_TOKENS.get(userName);
		}

		else
		{

			// Without DOMAIN, the tenant is the text after the first '@' of USER_NAME, so
			// "user@tenantdomain" gives "tenantdomain"; a name with no '@' gives indexOf -1, so
			// substring(0) keeps the whole name.
			userTokenCredentials = new UserTokenCredentials(credential.optString("CLIENT_ID", "00000000-0000-0000-0000-000000000000"), credential.optString("DOMAIN", credential.optString("USER_NAME", null).substring(credential.optString("USER_NAME", null).indexOf("@") + 1)), credential.optString("USER_NAME", null), credential.optString("PASSWORD", null),	environment);
			if(PSNativeHandler.proxyConfigured)
	        {
				JSONObject proxySettings = ProductHandler.getProxySetting();
				userTokenCredentials.withProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.optString("SERVER_NAME", null),proxySettings.getInt("PORT"))));
	        }
			USER_TOKENS.put(userName, userTokenCredentials);
			PASSWORD_MAP.put(userName, credential.optString("PASSWORD", null));
		}	
		return userTokenCredentials;
	}
	
	 public static boolean authenticateUser(JSONObject credential,AzureEnvironment environment) throws MSRestAPIException
	{
		boolean isAuthenticated = false;
		
		try
		{
			if(environment==null)
			{
				environment = azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(credential));
			}
			// A fresh credential is forced so a cached sign-in cannot vouch for the given
			// password; requesting a Graph token is what performs the sign-in.
			UserTokenCredentials cred =getToken(credential,environment,true);
			cred.getToken(environment.graphEndpoint());
			
			isAuthenticated = true;
		}
		
		catch(Exception e)
		{
			 logger.log(Level.INFO, e.getMessage() , e);
			 // Every failure surfaces as an MSRestAPIException with code 0, so the method either
			 // returns true or throws.
			 throw new MSRestAPIException(0, e.getMessage() , e);
		}
		
		return isAuthenticated;
	}
	
	 public static boolean authenticateApp(JSONObject accountDetails) throws MSRestAPIException
	 {
		 boolean isAuthenticated = false;
		 try
		{
			 Long accountId = accountDetails.getLong("O365_ACCOUNT_ID");
			 JSONObject account =  Office365Handler.getAccountDetails(accountId);
				
			 // The Graph endpoint comes from the account's stored cloud, not from accountDetails.
			 String graphEndpoint = azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(account)).graphEndpoint();
			 
			 DataObject dataObject = CommonUtil.getPersistence().get("O365RestAPIDetails", new Criteria(Column.getColumn("O365RestAPIDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			 Row restApiRow = dataObject.getRow("O365RestAPIDetails");
			 
			 // The account record gets a USER_NAME from ACCOUNT_NAME before its cloud is looked up
			 // again for the credential.
			 account.put("USER_NAME", account.get("ACCOUNT_NAME"));
			 
			 // This credential is built fresh on each call and not cached; a missing
			 // O365RestAPIDetails row or column makes the lookup throw, which is reported like any
			 // other failure.
			 ApplicationTokenCredentials credentials = new ApplicationTokenCredentials(restApiRow.get("APPLICATION_ID").toString(), account.optString("O365_ACCOUNT", null)
					 ,restApiRow.get("APPLICATION_SECRET").toString(), azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(account)));
			 
			 String token = credentials.getToken(graphEndpoint);
			 // The token is written into the caller's accountDetails object, which is how the
			 // caller receives it.
			 accountDetails.put("AUTH_TOKEN", token);
			 isAuthenticated = true;
		}
		
		catch(Exception e)
		{
			 logger.log(Level.INFO, e.getMessage() , e);
			 throw new MSRestAPIException(0, e.getMessage() , e);
		}
		
		return isAuthenticated;
	 }
	 
	 public static boolean containsAuthenticationData( HttpServletRequest httpRequest )
		{
			httpRequest.getParameterMap();
			// True when the request carries any parameter a sign-in redirect can return: an error,
			// an id_token or an authorization code.
			return httpRequest.getParameterMap().containsKey( "error" ) || httpRequest.getParameterMap().containsKey( "id_token" ) || httpRequest.getParameterMap().containsKey( "code" );
		}
	 
		public static boolean isAuthenticationSuccessful( AuthenticationResponse authResponse )
		{
			// A null response is not an instance and yields false.
			return authResponse instanceof AuthenticationSuccessResponse;
		}
		
		public static String getAADLoginURL(HttpServletRequest httpServletRequest,String userName,JSONObject restDetails,String currentURL)
		{
			String loginURL = null;
			try
			{
				
				// Nonce and state are kept in the session so that what sign-in returns can be
				// compared with them later.
				String nonce = UUID.randomUUID().toString();
				httpServletRequest.getSession().setAttribute( "NONCE", nonce );
				
				String state = UUID.randomUUID().toString();
				httpServletRequest.getSession().setAttribute( "STATE", state );
				
				String azureEnvironment = Office365Handler.getOptAzureEnvironment(restDetails);
				int version = restDetails.getInt("VERSION");
				Environment environment = Environment.getEnvironmentName(azureEnvironment);
				// Versions below 3 encrypt the state with a fresh 128-bit AES key kept in the
				// session as STATEKEY, for decryptState to reverse; from version 3 on, any key
				// left from an earlier login is removed, so decryptState then returns its input
				// unchanged.
				if (version < 3) 
				{
					KeyGenerator keyGen = KeyGenerator.getInstance("AES");
					keyGen.init(128);
					Key key = keyGen.generateKey();
					httpServletRequest.getSession().setAttribute("STATEKEY", key);
					state = encryptState(state, key);
				} else {
					httpServletRequest.getSession().removeAttribute("STATEKEY");
				}
				// Version 1 uses the v1 authorize endpoint, asking for a code and id_token posted
				// back in a form, and names the Graph URL as the resource; every other version,
				// including 0 and negatives, takes the v2.0 branch.
				if (version == 1) {
					loginURL = environment.loginUrl() + restDetails.optString("O365_ACCOUNT", null) + "/oauth2/authorize?response_type=code%20id_token&scope=openid&response_mode=form_post"
						+ "&redirect_uri="+URLEncoder.encode(currentURL,"UTF-8")
					+ "&client_id="
					+ restDetails.optString("APPLICATION_ID", null) + "&nonce="
					+ nonce + "&state=" + state + "&site_id=omp&login_hint=" + URLEncoder.encode(userName,"UTF-8");
					loginURL = loginURL + "&resource="+URLEncoder.encode(environment.msGraph());;
				} else {
					StringBuilder sb = new StringBuilder();
					sb.append(environment.loginUrl());
					sb.append(restDetails.optString("O365_ACCOUNT", null));
					sb.append("/oauth2/v2.0/authorize?client_id=");
					sb.append(restDetails.optString("APPLICATION_ID", null));
					sb.append("&response_type=code&response_mode=query&scope=offline_access%20user.read");
					sb.append("&state=");
					JSONObject requestObj = AADConfigurationHandler.checkAndGetReverseProxyRequestDetails(httpServletRequest);
					String scheme = requestObj.optString("SCHEME");
					String server = requestObj.optString("HOST");
					// When the request, as seen through any reverse proxy, is plain http on a host
					// other than localhost, the original URL travels inside the state as "<url>
					// <state>" and the redirect goes to the preferred reply URL instead; versions
					// 3 and up encrypt that combined state, while version 2 sends the URL readable
					// beside its already AES-encrypted state.
					if(!"localhost".equalsIgnoreCase(server) && (scheme.equalsIgnoreCase("http") ))
					{
						state = currentURL + " " + state;
						if(version != 2)
						{
							state = AADConfigurationHandler.getEncryptedState(state);
						}
						currentURL = AADConfigurationHandler.getPreferredReplyURL(httpServletRequest, version);
					}
					sb.append(URLEncoder.encode(state,"UTF-8"));
					sb.append("&redirect_uri=");
					sb.append(URLEncoder.encode(currentURL,"UTF-8"));
					sb.append("&login_hint=");
					sb.append(URLEncoder.encode(userName,"UTF-8"));
					loginURL = sb.toString();
				}
			}
			catch(Exception e)
			{
				// Any failure is only logged, and the caller receives null instead of a URL.
				logger.log(Level.INFO, e.getMessage() , e);
			}
			return loginURL;
		}
		
		public static String encryptState(String strClearText, Key key) throws Exception 
		{
			String strData = "";
			try 
			{
				// Plain "AES" takes the provider's default mode and padding; decryptState uses the
				// same transformation.
				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.ENCRYPT_MODE, key);
				byte[] cipherText = cipher.doFinal(strClearText.getBytes("UTF8"));
				// The URL-safe, unpadded Base64 form lets the state go into a query string;
				// decodeBase64 in decryptState accepts this alphabet.
				strData = Base64.encodeBase64URLSafeString(cipherText);
			} catch (Exception e) 
			{
				logger.log(Level.INFO, e.getMessage(), e);
				throw new Exception(e);
			}
			return strData;
		}
		
		public static String decryptState(String strEncrypted, Key key) throws Exception
		{
			try
			{
				// With no key, as in the version 3 and up flow, the input is returned as it is.
				if(key != null) 
				{
					Cipher cipher = Cipher.getInstance("AES");
					cipher.init(Cipher.DECRYPT_MODE, key);
					byte[] newPlainText = cipher.doFinal(Base64.decodeBase64(strEncrypted));
					strEncrypted = new String (newPlainText, "UTF8");	    	
				}
			}
			catch(Exception e)
			{
				logger.log(Level.INFO, e.getMessage() , e);
				throw new Exception(e) ;
			}

			return strEncrypted;
		}

		public static JSONObject getLoginUserData(String authCode, String currentUri,JSONObject restDetails) throws Exception{
			JSONObject user  = null;
			AppCredential credential = null;
			try {
				Environment environment = Environment.getEnvironmentName(restDetails.optString("AZURE_ENVIRONMENT", null));
				credential = CredentialManager.getAppCredentialFor(restDetails);
				// The authorization code and redirect URI are set before getToken so the token
				// request can redeem that code.
				credential.SetAuthorizationCode(authCode, currentUri, "null");

				// Step - 2 : Use the authorization_code for getting the acceesstoken
				String accessToken = credential.getToken("openid");

				// Step - 3 : Using accesstoken - get the required user'/s profile information
				HttpResponse httpResponse = RequestHandler.makeRequest(environment.msGraph() + "/v1.0/me", accessToken, "GET");
				String response = EntityUtils.toString(httpResponse.getEntity());
				user = new JSONObject(response);
				
			}catch(RestAPIException restAPIException) {
				throw new MSRestAPIException(restAPIException);
			}catch (Exception e) {
				// Other failures are rethrown with only their message; the original cause is not
				// attached.
				throw new Exception(e.getMessage());
			}finally {
				// Clearing the code in finally keeps the one-time code from staying on the
				// credential after the call, whether it succeeded or failed.
				if(credential != null) {
					credential.SetAuthorizationCode(null, null, null);
				}
			}
			
			return user;
		}
}
