/*
 * Registers, validates and queries Azure AD applications and Microsoft Graph data for the Office
 * 365 tenant accounts kept in the O365AccountConfiguration and O365RestAPIDetails tables. For
 * automatic setup, createAzureADApp calls registerApp, which creates the app, links its service
 * principal and adds a password credential before a row is stored. Apps entered by an admin go
 * through updateAzureADApp and its reply-URL check instead. Two lazily built static caches,
 * per-account REST details and directory-role ids, are shared by most lookups and can be cleared
 * from outside. createOkHttpClient and makeRestCall send traffic through the HTTP proxy when
 * PSNativeHandler.proxyConfigured is set.
 */
package com.calvodex.o365.server.msrestapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.msrestapi.token.AppCredential;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.msrestapi.token.TokenVendor;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.NativeListener;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIService;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import com.calvodex.o365.server.restapi.RestMethod;
import com.microsoft.azure.AzureEnvironment;
import com.microsoft.azure.credentials.ApplicationTokenCredentials;
import com.microsoft.azure.credentials.UserTokenCredentials;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.Route;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class MSRestAPIHandler {
    
    /**
     * Shared logger. Most failures in this class are logged here at INFO and then either swallowed
     * or rethrown, depending on the method.
     */
    private static Logger logger = Logger.getLogger("O365Logger");
    private static String[] redirectUris = new String[]{"/webclient/GrantAccess", "/webclient/VerifyUser", "/AADAppGrant.do"};
    
    /**
     * Maps account id to REST details, including the application secret and certificate fields.
     * Null means not loaded yet, and getRestApiCache fills it on demand; a failed load resets it
     * to null so the next read starts over.
     */
    private static ConcurrentHashMap<Long, JSONObject> restApiCache = null;
    
    /**
     * Maps account id to a JSONObject that maps each role template id to the tenant's directory
     * role object id. It is null until first use or after clearDirectoryRoleCache, and accounts
     * without stored roles have no entry.
     */
    private static ConcurrentHashMap<Long, JSONObject> directoryRoleCache = null;
    
    /**
     * Reads the "default" array under app_scope_and_roles from the tenant configuration
     * properties. getJSONObject and getJSONArray throw JSONException when either key is absent, so
     * a missing config entry fails the caller's app creation or permission update rather than
     * sending an empty list.
     */
    public static JSONArray getRequiredResourceAccess() throws Exception {
        JSONObject allAppScopeAndRoles = AzureADTenantConfiguration.getConfigProps().getJSONObject("app_scope_and_roles");
        JSONArray requiredResourceAccess = null;
        requiredResourceAccess = allAppScopeAndRoles.getJSONArray("default");        
        
        return requiredResourceAccess;
    }

    
        
    /**
     * Signs in with the account's delegated user token and lists that user's memberships through
     * the graph endpoint with api-version 1.6. Returns true when any entry is a DirectoryRole
     * whose displayName equals "Company Administrator", ignoring case. Every failure, including a
     * response with no value array, is rethrown as MSRestAPIException with code 0.
     */
    public static boolean isGlobalAdmin(JSONObject credential) throws Exception {
        boolean isGlobalAdmin = false;
        try {
            UserTokenCredentials cred = MSRestAPIAuthentication.getToken(credential, null, false);	
            String endPoint = MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(credential)).graphEndpoint();
            String token = cred.getToken(endPoint); 
        
            String url = endPoint + "/myorganization/me/memberOf?api-version=1.6";
            String response = makeRestCall(url, token, "GET", null);
            JSONObject obj = new JSONObject(response);
            JSONArray logs = obj.optJSONArray("value");
            for(int i = 0; i < logs.length(); i++) {
                JSONObject value = logs.getJSONObject(i);
                if(value.optString("odata.type").equalsIgnoreCase("Microsoft.DirectoryServices.DirectoryRole") && value.optString("displayName").equalsIgnoreCase("Company Administrator")) {
                    isGlobalAdmin = true;
                }
            }
        } catch (Exception e) {
            throw new MSRestAPIException(0, e.getMessage(), e);
        }
        return isGlobalAdmin;
    }

    /**
     * Does the same role check as isGlobalAdmin, but authenticates with the stored application id
     * and secret of the account's O365RestAPIDetails row, using client credentials for the tenant
     * in O365_ACCOUNT. It looks up the user named by the credential's ACCOUNT_NAME rather than the
     * signed-in user.
     */
    public static boolean checkGlobalAdminWithApp(JSONObject credential) throws Exception {
        boolean isGlobalAdmin = false;
        try {
            // The account record is reloaded by id, so the tenant name and Azure environment come
            // from storage rather than from the passed credential.
            Long accountId = credential.getLong("O365_ACCOUNT_ID");
            JSONObject account = Office365Handler.getAccountDetails(accountId);
            String graphEndpoint = MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(account)).graphEndpoint();
            
            // getRow returns null when the account has no app row. The following get calls then
            // throw, and that ends up as MSRestAPIException like any other failure.
            Row restApiRow = CommonUtil.getPersistence().get("O365RestAPIDetails", new Criteria(Column.getColumn("O365RestAPIDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)).getRow("O365RestAPIDetails");
            
            account.put("USER_NAME", account.get("ACCOUNT_NAME"));
            ApplicationTokenCredentials credentials = new ApplicationTokenCredentials(restApiRow.get("APPLICATION_ID").toString(), account.optString("O365_ACCOUNT", null), restApiRow.get("APPLICATION_SECRET").toString(), MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(account)));	
            
            String token = credentials.getToken(graphEndpoint); 
            
            String url = graphEndpoint + "myorganization/users/" + credential.optString("ACCOUNT_NAME", null) + "/memberOf?api-version=1.6";
            String response = makeRestCall(url, token, "GET", null);
            JSONObject obj = new JSONObject(response);
            JSONArray logs = obj.optJSONArray("value");
            for(int i = 0; i < logs.length(); i++) {
                JSONObject value = logs.getJSONObject(i);
                if(value.optString("odata.type").equalsIgnoreCase("Microsoft.DirectoryServices.DirectoryRole") && value.optString("displayName").equalsIgnoreCase("Company Administrator")) {
                    isGlobalAdmin = true;
                }
            }
        } catch (Exception e) {
            throw new MSRestAPIException(0, e.getMessage(), e);
        }
        return isGlobalAdmin;
    }
    
    /**
     * Checks whether a user is a direct member of any of the given group ids, using the delegated
     * user token against the v1.0 users/{upn}/memberOf endpoint. Unlike the admin checks, failures
     * are not wrapped and propagate as thrown. Example: groupIds [g1, g2] and a response listing
     * g3 and g2 yields true.
     */
    public static boolean isMemberOf(JSONObject credential, String userPrincipalName, ArrayList<String> groupIds) throws Exception {
        
        boolean isMemberOf = false;
        UserTokenCredentials cred = MSRestAPIAuthentication.getToken(credential, null, false);	
        String endPoint = MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject(Office365Handler.getOptAzureEnvironment(credential)).optString("GRAPH_ENDPOINT", null);
        String token = cred.getToken(endPoint); 
        
        // A null user falls back to the signed-in account's USER_NAME, so callers can pass null to
        // test the account itself.
        if(userPrincipalName == null) {
            userPrincipalName = credential.optString("USER_NAME", null);
        }
        
        // The user name is URL-encoded because it sits in the path. Only the entries of this one
        // response are compared with groupIds.
        String url = endPoint + "/v1.0/users/" + RestAPIUtil.encodeURL(userPrincipalName) + "/memberOf";
        String response = makeRestCall(url, token, "GET", null);
        JSONObject obj = new JSONObject(response);
        JSONArray logs = obj.optJSONArray("value");
        for(int i = 0; i < logs.length(); i++) {
            JSONObject value = logs.getJSONObject(i);
            if(groupIds.contains(value.optString("id"))) {
                isMemberOf = true;
            }
        }
        return isMemberOf;
    }

    /**
     * Lists tenant domains through Microsoft Graph v1.0 with an app-only token from
     * CredentialManager, built from the account's stored details including secrets. Each domain
     * object is returned as Graph sends it, plus a derived passwordPolicy. With verifiedOnly set,
     * domains whose isVerified is missing or false are dropped; for example [{isVerified:true},
     * {isVerified:false}, {}] keeps only the first.
     */
    public static JSONArray getDomains(JSONObject credential, boolean verifiedOnly) throws Exception {
        
        JSONArray customDomains;
        try {
            JSONObject restApiDetails = getRestAPIDetailsByAccoundId(credential.getLong("O365_ACCOUNT_ID"), true);
            AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);

            Environment environment = Environment.getEnvironmentName(Office365Handler.getOptAzureEnvironment(credential));
            
            String url = environment.msGraph() + "v1.0/domains";
            String response = makeRestCall(url, appCredential.getToken(environment.msGraph()), "GET", null);
                      
            JSONArray domains = new JSONObject(response).optJSONArray("value");
            customDomains = new JSONArray();
            for(int i = 0; i < domains.length(); i++) {
                JSONObject domain = domains.getJSONObject(i);
                domain.put("id", domain.optString("id", null));
                // Graph reports the password settings as two flat fields. They are folded into one
                // passwordPolicy object with validityPeriod and notificationDays, so consumers
                // read a single nested value.
                if (domain.has("passwordValidityPeriodInDays")) {
                    JSONObject pwdPolicy = new JSONObject();
                    pwdPolicy.put("validityPeriod", domain.get("passwordValidityPeriodInDays"));
                    pwdPolicy.put("notificationDays", domain.opt("passwordNotificationWindowInDays"));
                    domain.put("passwordPolicy", pwdPolicy);
                }
                
                Boolean isVerified = domain.optBoolean("isVerified");
                // optBoolean defaults to false, so a domain without isVerified counts as
                // unverified.
                if(!verifiedOnly || (isVerified)) {
                    customDomains.put(domain);
                }
            }
        } catch (Exception e) {
            throw new MSRestAPIException(0, e.getMessage(), e);
        }
        return customDomains;
    }

    /**
     * Resolves the tenant id for a tenant name by reading the OpenID configuration document under
     * the environment's Active Directory endpoint and cutting the id out of token_endpoint. If
     * that request fails or reports IS_ERROR, it falls back to an MSOnline PowerShell session
     * running Get-MsolCompanyInformation for ObjectId. If that also yields nothing, it returns
     * accountName unchanged.
     */
    public static String getTenantId(AzureEnvironment environment, String accountName, long o365AccountId) throws Exception {
        JSONObject result = new JSONObject();
        boolean isRESTCallSuccess = true;
        try{
            RestAPIRequest restAPIRequest = new RestAPIRequest(environment.activeDirectoryEndpoint(), environment.activeDirectoryEndpoint() + accountName + "/.well-known/openid-configuration");
            restAPIRequest.setType(RestMethod.GET);

            // RestAPIUtil.makeRequest fills result in place. An error is signalled through the
            // IS_ERROR flag rather than only by an exception, so both cases switch to the
            // fallback.
            RestAPIUtil.makeRequest(null, result, restAPIRequest, o365AccountId);
            if(result.optBoolean("IS_ERROR", false)){
                isRESTCallSuccess = false;
            }
            logger.log(Level.INFO, "Result String" + result);
        } catch (Exception e){
            isRESTCallSuccess = false;
            logger.log(Level.INFO, "Error while fetching tenant ID using API", e);
        }
        
        if(isRESTCallSuccess){
            String tokenEndpoint = result.optString("token_endpoint", null);
            // token_endpoint starts with the same Active Directory endpoint. Dropping that prefix
            // and keeping the first path segment gives the id; for example, a remainder of
            // "abc/oauth2/token" splits to "abc".
            String tokenEndpointSubStr = tokenEndpoint.substring(environment.activeDirectoryEndpoint().length());
            return tokenEndpointSubStr.split("/")[0];
        } else {
            O365CredentialProvider.O365Credential credentials = Office365Handler.getCredential(o365AccountId);
            NativeException nativeException = new NativeException();
            String[] columnList = new String[]{"ObjectId"};
            String command = "Get-MsolCompanyInformation|select ObjectId";
            // Acquires an MSOL-type session for the stored account credential. The command selects
            // only ObjectId, so each data entry is a JSON string with that one column.
            O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, true, O365SessionHandler.SessionType.MSOL);
            List data = PSNativeHandler.execMSOnlineCommandSyncList(command, columnList, sessionInfo, nativeException);
            // The first row is used only when the session reported no errors and returned at least
            // one row.
            if(nativeException.getErrors() == null && data != null && !data.isEmpty()){
                return new JSONObject(data.get(0).toString()).optString("ObjectId", null);
            } else {
                return accountName;
            }
        }
    }

    /**
     * Runs a Graph delta query for users or groups and hands every returned object to
     * listener.updateData, paging until the last page. One O365DeltaQueryDetails row per account
     * and report stores the delta link. Without it, a full initial delta query is made; with it,
     * only changes since the last run are fetched. Attribute names become a $select list, and
     * every failure is logged and rethrown as MSRestAPIException.
     */
    public static void refreshImmutableIds(JSONObject accountDetails, ArrayList<String> attributeNames,NativeListener listener) throws Exception { 
        Criteria deltaQueryCrit = null;
        try {
            
            UserTokenCredentials cred = MSRestAPIAuthentication.getToken(accountDetails, null, false);	
            String endPoint = MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject(Office365Handler.getOptAzureEnvironment(accountDetails)).optString("GRAPH_ENDPOINT", null);
            String selectToken = StringUtils.join(attributeNames, ",") ;
            selectToken = "$select=" + selectToken;
            // The token is taken once before paging, so all pages of one run use the same access
            // token.
            String token = cred.getToken(endPoint);
            String objectClass = accountDetails.optString("OBJECT_CLASS", null);
            Long accountId = accountDetails.getLong("O365_ACCOUNT_ID");
            Long reportId = accountDetails.getLong("REPORT_ID");
            Row deltaQueryRow = null;
            deltaQueryCrit = new Criteria(Column.getColumn("O365DeltaQueryDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            deltaQueryCrit = deltaQueryCrit.and(new Criteria(Column.getColumn("O365DeltaQueryDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            DataObject dataObj = CommonUtil.getPersistence().get("O365DeltaQueryDetails", deltaQueryCrit);
            // An empty result means this account and report have never completed a delta run.
            boolean isInitialQuery = dataObj.isEmpty();
            String url = "";
            if (isInitialQuery) {         
                // Only the "User" and "Group" object classes, matched ignoring case, get a delta
                // URL built here.
                if(objectClass.equalsIgnoreCase("User")){ 
                    url = endPoint + "/v1.0/users/delta?" + selectToken;
                } else if (objectClass.equalsIgnoreCase("Group")) {
                    url = endPoint + "/v1.0/groups/delta?" + selectToken;
                }
            } else {                        
                deltaQueryRow = dataObj.getRow("O365DeltaQueryDetails");
                url=(String)deltaQueryRow.get("DELTALINK_URL");
                // The $select list is spliced in right after the query mark because the stored
                // delta link does not carry it. For example, "L?$deltatoken=t" with attributes id
                // and mail becomes "L?$select=id,mail&$deltatoken=t".
                url = url.substring(0, url.indexOf("?")+1) + selectToken + "&" + url.substring(url.indexOf("?")+1);
            }
             boolean moreElements=true;
            String response = "";
            
            // Graph returns a nextLink on every page but the last and a deltaLink only on the last
            // page, which ends the loop.
            while (moreElements) {
                try{
                response = makeRestCall(url, token, "GET", null);
                } catch (MSRestAPIException ex) {
                    // Deleting the stored delta link when a page fails makes the next run start
                    // again with a full initial query, instead of reusing a link that just failed.
                    CommonUtil.getPersistence().delete(deltaQueryCrit);
                    throw new MSRestAPIException(0, ex.getMessage(), ex);
                }
                JSONObject obj = new JSONObject(response);
                JSONArray users = obj.getJSONArray("value");

                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = (JSONObject) users.get(i);    
                    listener.updateData(user);
                }
                // The next page URL replaces url completely, since Graph's nextLink already holds
                // the query and $select.
                if(obj.has("@odata.nextLink")) {
                    url=obj.optString("@odata.nextLink", null);
                }
                else {
                    // The delta link is saved only after every page was processed, so an
                    // interrupted run does not move the stored position forward.
                    if(obj.has("@odata.deltaLink")) {
                        // A first run adds a new row for the account and report. Later runs
                        // overwrite DELTALINK_URL on the row read earlier.
                        if (isInitialQuery) {
                            deltaQueryRow = new Row("O365DeltaQueryDetails");
                            deltaQueryRow.set("O365_ACCOUNT_ID", accountId);

                            deltaQueryRow.set("REPORT_ID", reportId);
                            deltaQueryRow.set("DELTALINK_URL", obj.optString("@odata.deltaLink", null));
                            dataObj.addRow(deltaQueryRow);
                        } else {
                            deltaQueryRow.set("DELTALINK_URL", obj.optString("@odata.deltaLink", null));
                            dataObj.updateRow(deltaQueryRow);
                        }
                        CommonUtil.getPersistence().update(dataObj);
                    }
                    moreElements=false;
                }
                }
        } catch(Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            throw new MSRestAPIException(0, e.getMessage(), e);
        }
        
       }

        
    /**
     * Creates and wires up a new multi-tenant application for the account. TENANT is set from
     * O365_ACCOUNT for the helpers, createNewApp creates the app, linkServicePrincipal adds its
     * service principal, and updateApp adds a new password credential. Returns the app JSON with
     * SECRET holding the generated secret in clear text, which createAzureADApp stores as
     * APPLICATION_SECRET.
     */
    public static JSONObject registerApp(JSONObject accountDetails) throws Exception {
        
        accountDetails.put("TENANT", accountDetails.optString("O365_ACCOUNT", null));
        
        JSONObject napp = createNewApp(accountDetails);
        linkServicePrincipal(napp, accountDetails);
        
        // update credential
        JSONObject key = new JSONObject("{\"endDate\":\"2299-12-30T18:30:00.000Z\"}");
        key.put("keyId", UUID.randomUUID().toString());
        key.remove("customKeyIdentifier");
        key.put("startDate", "2017-06-09T07:13:10.4881411Z");
        String keyValue = UUID.randomUUID().toString();
        napp.put("SECRET", keyValue);
        key.put("value", keyValue);                                        
                                
        JSONObject appDetails = new JSONObject();
        appDetails.put("objectId", napp.get("objectId"));
        // get throws if the app JSON has no passwordCredentials key. When credentials already
        // exist, the new key is appended so they are kept in the PATCH; otherwise a one-element
        // array is sent.
        if(napp.get("passwordCredentials") != null && napp.getJSONArray("passwordCredentials").length() != 0) {
            appDetails.put("passwordCredentials", napp.getJSONArray("passwordCredentials").put(key));
            napp.put("passwordCredentials", appDetails.getJSONArray("passwordCredentials"));
        } else {
            appDetails.put("passwordCredentials", new JSONArray().put(key));
            napp.put("passwordCredentials", new JSONArray().put(key));
        }
                 
        // Only objectId and passwordCredentials are sent, so the PATCH changes nothing else on the
        // app.
        updateApp(appDetails, accountDetails);
        
        return napp;
              
    }

    
    /**
     * Creates an application with the delegated credentials of the account's user and returns its
     * full JSON as read back from the graph endpoint. The POST carries a random display-name
     * suffix, one identifier URI built from the tenant and a random UUID, multi-tenant
     * availability and the reply URLs from getReplyURLs. After a 201, the required resource access
     * is PATCHed onto the new app, so the final GET reflects it.
     */
    public static JSONObject createNewApp(JSONObject accountDetails) throws Exception {	
        JSONObject app=null;
        String uuid=UUID.randomUUID().toString();
        // The name is the product display name plus "-" and the absolute value of a random int,
        // which keeps repeated registrations apart.
        String appName = ProductHandler.getProductDefaults().getProductDisplayName()+"-"+Math.abs((new SecureRandom()).nextInt());

        AzureEnvironment env= MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails));
        // The sign-in tenant is DOMAIN when present, otherwise the part of USER_NAME after "@";
        // for "name@tenant" that is "tenant".
        UserTokenCredentials credentials = new UserTokenCredentials("1b730954-1685-4b74-9bfd-dac224a7b894",accountDetails.optString("DOMAIN",accountDetails.optString("USER_NAME",null).substring(accountDetails.optString("USER_NAME",null).indexOf("@")+1)) , accountDetails.optString("USER_NAME",null), accountDetails.optString("PASSWORD",null), env);

        // Only the global Azure cloud is handled here. For any other environment the method
        // returns null without calling the graph endpoint.
        if(!AzureEnvironment.AZURE.graphEndpoint().equalsIgnoreCase(env.graphEndpoint()))
            return null;

        // The token request goes through its own proxy setting, separate from the OkHttp client
        // built below.
        if(PSNativeHandler.proxyConfigured){
            JSONObject proxySettings = ProductHandler.getProxySetting();
            Proxy proxyData = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.optString("SERVER_NAME",null), proxySettings.getInt("PORT")));

            credentials.withProxy(proxyData);
        }

        String authToken = credentials.getToken(MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails)).graphEndpoint());        
        // The Retrofit base URL is the tenant's applications collection. The service methods also
        // take the full URL, so later calls can target the created app beneath it.
        String urlString = MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails)).graphEndpoint()   + accountDetails.optString("TENANT", null) + "/applications/";
        Map<String, String> headers = new HashMap<>();
        headers.put("authorization", "Bearer " + authToken);          
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json"); 

        OkHttpClient httpClient = createOkHttpClient();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(urlString)
                .client(httpClient)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RestAPIService service = retrofit.create(RestAPIService.class);             
        Map<String, String> query = new HashMap<>();
        query.put("api-version", "1.6");   
        
        JSONObject newApp = new JSONObject();
        newApp.put("displayName", appName);
        JSONArray array = new JSONArray();
        array.put("http://" + accountDetails.optString("TENANT", null) + "/ManageEngineO365ManagerPlus"+uuid);
        newApp.put("identifierUris", array);
        
        JsonParser parser = new JsonParser();
        newApp.put("availableToOtherTenants", true);
        
        JSONArray replyUrls = getReplyURLs();
        newApp.put("replyUrls", replyUrls);

        JsonObject appDetails = parser.parse(newApp.toString()).getAsJsonObject();
        Call<ResponseBody> call = service.post(appDetails, urlString, query, headers);
        Response<ResponseBody> response = call.execute(); 
        String keyValue = null;
        // 201 Created is the only status treated as success. Any other result is logged with its
        // raw response and error body.
        if(response.code() == 201) {
            JsonObject appResponse = parser.parse(response.body().string()).getAsJsonObject();
            app = new JSONObject(appResponse.toString());
            String objectid = appResponse.get("objectId").getAsString();           
            
            // From here on, urlString addresses the created app, so the PATCH and the final GET go
            // to that object.
            urlString += objectid + "/";

            // add required resource access
            JSONObject tObject  = new JSONObject();
            tObject.put("requiredResourceAccess", getRequiredResourceAccess());
            tObject.put("objectId", objectid);
            JSONObject key = new JSONObject("{\"endDate\":\"2299-12-30T18:30:00.000Z\"}");
            key.put("keyId", UUID.randomUUID().toString());
            key.remove("customKeyIdentifier");
            key.put("startDate", "2017-06-09T07:13:10.4881411Z");
            keyValue = UUID.randomUUID().toString();
            key.put("value", keyValue);
                       
            call = service.patch(parser.parse(tObject.toString()).getAsJsonObject(), urlString, query, headers);
            call.execute(); 
        } else {
            logger.log(java.util.logging.Level.INFO, response.raw().toString());
            logger.log(java.util.logging.Level.INFO, response.errorBody().string());
        }
        
        // The app is read back so the caller sees server-set fields such as appId and
        // passwordCredentials together with the patched permissions.
        call = service.getRawjson(urlString, query, headers);
        Response<ResponseBody> response2 = call.execute(); 
        JSONObject napp = new JSONObject(response2.body().string());        
        return napp;
    }

    
    /**
     * Builds every reply URL at which this server can be reached, combining each distinct base of
     * scheme, host and port with each of three redirect paths. The scheme and port come from the
     * SSL flag of the connection settings. Bases include localhost, the local host name and, for
     * each IPv4 address of this host, its address, host name and canonical name, plus the HA
     * server names when HA is on. Example: two distinct bases give six URLs.
     */
    public static JSONArray getReplyURLs() {
        JSONArray replyUrls = new JSONArray();
        try {
        HashSet<String> uniqueUrls = new HashSet<>();
        
        JSONObject serverDetails = ProductHandler.getConnectionSettings();
        String port = serverDetails.optBoolean("SSL") ? serverDetails.optString("HTTPS", null) : serverDetails.optString("HTTP", null);
        String http = serverDetails.optBoolean("SSL") ? "https" : "http";
        uniqueUrls.add(http + "://localhost:" + port);
        // Every address registered for this host's name is tried. Non-IPv4 addresses are skipped,
        // and a failure on one address is logged without stopping the others.
        InetAddress[] myHost = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
        for (InetAddress host : myHost) {
            try {
                InetAddress address = InetAddress.getByName(host.getHostAddress());
                if (address instanceof Inet4Address) {
                    uniqueUrls.add(http + "://" + host.getHostAddress() + ":" + port);
                    uniqueUrls.add(http + "://" + host.getHostName() + ":" + port);
                    uniqueUrls.add(http + "://" + host.getCanonicalHostName() + ":" + port);
                }

            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }
        // A HashSet drops bases that produce the same text, so the output order follows the set
        // and is not stable.
        uniqueUrls.add(http + "://"+ InetAddress.getLocalHost().getHostName() + ":" + port);
        // In HA mode the master, slave and public IP are always added; the virtual host name is
        // added only when it is not blank.
        if (HAHandler.isHAEnabled()) {
            JSONObject haDetails = HAHandler.getSettings(CommonUtil.getProductName());
            uniqueUrls.add(http + "://"+ haDetails.optString("MASTER_SERVER_NAME") + ":" + port);
            uniqueUrls.add(http + "://"+ haDetails.optString("SLAVE_SERVER_NAME") + ":" + port);
            uniqueUrls.add(http + "://"+ haDetails.optString("PUBLIC_IP") + ":" + port);
            List<String> urls = new ArrayList();
            if (StringUtils.isNotBlank(haDetails.optString("VIRTUAL_HOST_NAME"))) {
                uniqueUrls.add(http + "://"+ haDetails.optString("VIRTUAL_HOST_NAME") + ":" + port);
            }
        }
        // The three paths are declared locally here, and the loop pairs each of them with every
        // base.
        String[] redirectUris = new String[]{"/webclient/GrantAccess", "/webclient/VerifyUser", "/AADAppGrantSuccess.do"};
        for (String redirectUri : redirectUris) {
            for (String uniqueUrl : uniqueUrls) {
                replyUrls.put(uniqueUrl + redirectUri);
            }
        }
        
        }catch(Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        logger.log(Level.INFO, "GetReplyURLs() : Reply Urls  : " + replyUrls);
        return replyUrls;
    }
    
    /**
     * Creates the service principal for an app using the delegated credentials of the account's
     * user. On a 201 it writes the new principal's objectId into appDetails as servicePrincipalId
     * and PATCHes that principal with just its objectId. It also adds a random UUID as KEY_VALUE
     * to the returned principal JSON.
     */
    public static JSONObject linkServicePrincipal(JSONObject appDetails, JSONObject accountDetails) throws Exception { 
        String graphEndpoint = MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails)).graphEndpoint();
        UserTokenCredentials credentials = new UserTokenCredentials("1b730954-1685-4b74-9bfd-dac224a7b894",accountDetails.optString("DOMAIN",accountDetails.optString("USER_NAME",null).substring(accountDetails.optString("USER_NAME",null).indexOf("@")+1)) , accountDetails.optString("USER_NAME",null), accountDetails.optString("PASSWORD",null), MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails)));
        
        String authToken = credentials.getToken(graphEndpoint);
        String baseUrl = graphEndpoint + accountDetails.optString("TENANT", null) + "/";
        String urlString = baseUrl + "servicePrincipals/";
        Map<String, String> headers = new HashMap<>();
        headers.put("authorization", "Bearer " + authToken);          
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json"); 

        OkHttpClient httpClient = createOkHttpClient();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(urlString)
                .client(httpClient)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        JsonParser parser = new JsonParser();
        RestAPIService service = retrofit.create(RestAPIService.class);             
        Map<String, String> query = new HashMap<>();
        query.put("api-version", "1.6");    

        // create the service principal for the app
        JSONObject tObject = new JSONObject();
        tObject.put("appId", appDetails.optString("appId", null));
        Call<ResponseBody> call3 = service.post(parser.parse(tObject.toString()).getAsJsonObject(), urlString, query, headers);
        Response<ResponseBody> response = call3.execute();
        
        JSONObject principal = null;
        // Retrofit provides a body only for successful responses, so on any error status principal
        // stays null and null is returned.
        if(response.body()!=null) {
            principal=new JSONObject(response.body().string());
        }
        String keyValue = UUID.randomUUID().toString();
        // A 2xx status other than 201 returns the parsed principal without servicePrincipalId or
        // KEY_VALUE.
        if(response.code() == 201) {
            String objectid = principal.optString("objectId", null);
            appDetails.put("servicePrincipalId", objectid);
            urlString = baseUrl + "servicePrincipals/" + objectid + "/";
            
            tObject = new JSONObject();
            tObject.put("objectId", objectid); 
            
            UUID uuid = UUID.randomUUID();
            String guid = uuid.toString();                    
            JSONObject key = new JSONObject("{\"endDate\":\"2299-12-30T18:30:00.000Z\"}");
            key.put("keyId", guid); 
            key.remove("customKeyIdentifier");
            key.put("startDate", "2017-06-09T07:13:10.4881411Z");   
            key.put("value", keyValue);
            
             call3 = service.patch(parser.parse(tObject.toString()).getAsJsonObject(), urlString, query, headers);
             call3.execute();
            tObject.put("objectId", appDetails.optString("objectId", null)); 
            query.put("api-version", "1.6");    

            principal.put("KEY_VALUE", keyValue);
        }
        return principal;
    }
           
    /**
     * PATCHes the app with appDetails as the body, which must contain objectId. When the patch
     * succeeded and carried replyUrls, the row with that object id gets the array's JSON text as
     * APPLICATION_REPLY_URLS; a failed patch answers its error body.
     */
    public static JSONObject updateApp(JSONObject appDetails, JSONObject accountDetails) throws Exception  {
            String objectid = appDetails.optString("objectId", null);
            AzureEnvironment env= MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails));
            
            // As in createNewApp, the sign-in tenant is DOMAIN or the domain part of USER_NAME.
            // accountDetails must also carry TENANT, which names the directory in the URL.
            UserTokenCredentials credentials = new UserTokenCredentials("1b730954-1685-4b74-9bfd-dac224a7b894",accountDetails.optString("DOMAIN",accountDetails.optString("USER_NAME",null).substring(accountDetails.optString("USER_NAME",null).indexOf("@")+1)) , accountDetails.optString("USER_NAME",null), accountDetails.optString("PASSWORD",null), env);

            String authToken = credentials.getToken(env.graphEndpoint());  
            
            String urlString = MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails)).graphEndpoint()  + accountDetails.optString("TENANT", null) + "/applications/";
            Map<String, String> headers = new HashMap<>();
            headers.put("authorization", "Bearer " + authToken);          
            headers.put("Accept", "application/json");
            headers.put("Content-Type", "application/json"); 

            OkHttpClient httpClient = createOkHttpClient();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(urlString)
                    .client(httpClient)
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            JsonParser parser = new JsonParser();
            RestAPIService service = retrofit.create(RestAPIService.class);             
            Map<String, String> query = new HashMap<>();
            query.put("api-version", "1.6");
        
            // The object id is appended to the applications collection so the PATCH targets this
            // one app.
            urlString += objectid + "/";
            Call<ResponseBody> call3;
            call3 = service.patch(parser.parse(appDetails.toString()).getAsJsonObject(), urlString, query, headers);
            Response<ResponseBody> response = call3.execute(); 
            JSONObject res = new JSONObject();
            // A non-null error body marks a failed PATCH, and its JSON is what the caller gets
            // back.
            if(response.errorBody() != null) {
            res = new JSONObject(response.errorBody().string());
            } else {
               if(appDetails.has("replyUrls")) {
                    UpdateQueryImpl update=new UpdateQueryImpl("O365RestAPIDetails");
                    update.setCriteria(new Criteria(Column.getColumn("O365RestAPIDetails","APPLICATION_OBJECT_ID"), objectid, QueryConstants.EQUAL));
                    update.setUpdateColumn("APPLICATION_REPLY_URLS",appDetails.optString("replyUrls"));
                    CommonUtil.getPersistence().update(update);
                }
            }        
            // An empty object means the PATCH succeeded.
            return res;
    }
        
    /**
     * Returns true when a GET of the application with this object id succeeds with a body, using
     * the delegated credentials of the account's ACCOUNT_NAME. The tenant is O365_ACCOUNT, falling
     * back to the domain part of ACCOUNT_NAME for sign-in. Token or network failures are thrown,
     * while any non-2xx status yields false.
     */
    public static boolean isAzureAppPresent(String objectId, JSONObject accountDetails) throws Exception {
        boolean isAppPresent=false;
        String graphEndpoint =  MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails)).graphEndpoint();
            UserTokenCredentials credentials = new UserTokenCredentials("1b730954-1685-4b74-9bfd-dac224a7b894",accountDetails.optString("O365_ACCOUNT",accountDetails.optString("ACCOUNT_NAME",null).substring(accountDetails.optString("ACCOUNT_NAME",null).indexOf("@")+1)) , accountDetails.optString("ACCOUNT_NAME",null), accountDetails.optString("PASSWORD",null), MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails)));
            String authToken = credentials.getToken(graphEndpoint);        
            String urlString = graphEndpoint  + accountDetails.optString("O365_ACCOUNT",null) + "/applications/";
            Map<String, String> headers = new HashMap<>();
            headers.put("authorization", "Bearer " + authToken);          
            headers.put("Accept", "application/json");
            headers.put("Content-Type", "application/json");
            OkHttpClient httpClient = createOkHttpClient();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(urlString)
                    .client(httpClient)
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            RestAPIService service = retrofit.create(RestAPIService.class); 
            Map<String, String> query = new HashMap<>();
            query.put("api-version", "1.6"); 
            urlString += objectId + "/";
            Call<ResponseBody> call3 = service.getRawjson(urlString, query, headers);
            Response<ResponseBody> response = call3.execute(); 
            if(response.isSuccessful() && response.body() != null) {
                isAppPresent=true;
            }                  
        return isAppPresent;
    }

    /**
     * Finds the stored REST details, with secrets, of the account that owns a user. It first
     * matches a verified domain against the user's domain part, then an exact UPN in O365Users,
     * both ignoring case. Returns null when neither matches or on any failure, which is only
     * logged. Example: "name@tenant" is first looked up as domain "tenant"; a name without "@" is
     * used whole as the domain.
     */
    public static JSONObject getRestApiDetailsByUser(String userName) {
        JSONObject restDetails = null;
        try {
            List<String> tables = new ArrayList();
            tables.add("O365AccountConfiguration");
            tables.add("O365Domains");    
            Criteria c = new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), userName.substring(userName.indexOf("@")+1), QueryConstants.EQUAL, false);
            c = c.and(new Criteria(Column.getColumn("O365Domains", "STATUS"), "Verified", QueryConstants.EQUAL, false));
            DataObject account = CommonUtil.getPersistence().get(tables, c);
            if(!account.isEmpty()){
                restDetails = getRestAPIDetailsByAccoundId((Long) account.getFirstRow("O365AccountConfiguration").get("O365_ACCOUNT_ID"), true);
            }  else {
                tables = new ArrayList();
                tables.add("O365AccountConfiguration");
                tables.add("O365Users");    
                c = new Criteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), userName, QueryConstants.EQUAL, false);
                account = CommonUtil.getPersistence().get(tables, c);
                if(!account.isEmpty()) {
                    restDetails = getRestAPIDetailsByAccoundId((Long) account.getFirstRow("O365AccountConfiguration").get("O365_ACCOUNT_ID"), true);
                }               
            }
            } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return restDetails;
    }
    
    /**
     * Returns the cached REST details for the account. When none exist yet, it registers and
     * stores a new application, whose result carries IS_NEW_APP true and a CONSENT_URL.
     */
    public static JSONObject checkAndCreateAzureADApp(Long accountId) throws Exception {
        JSONObject restAPIDetails = getRestApiCache(accountId);
        if (restAPIDetails == null) {
            restAPIDetails = createAzureADApp(accountId);
        }
        return restAPIDetails;
    }
    
    /**
     * For every configured account, probes the stored app with isAzureAppPresent when REST details
     * are cached. Otherwise it clears the account's app status through azureAppAccessGranted with
     * a null status, which also turns REST auth off without generating reports. One try surrounds
     * the loop, so the first failure is logged and the remaining accounts are skipped.
     */
    public static void checkAndUpdateAppStatus() {
        try {
            JSONArray accounts = Office365Handler.getAccountDetails();
            JSONObject account, restAPIDetails;
            Long accountId;
            for(int i=0; i < accounts.length(); i++) {
                account = accounts.getJSONObject(i);
                accountId = account.getLong("O365_ACCOUNT_ID");
                restAPIDetails = MSRestAPIHandler.getRestApiCache(accountId);
                if (restAPIDetails != null) {
                    MSRestAPIHandler.isAzureAppPresent(restAPIDetails.optString("APPLICATION_OBJECT_ID", null), account);
                } else {
                    restAPIDetails = new JSONObject();
                    restAPIDetails.put("O365_ACCOUNT_ID", accountId);
                    MSRestAPIHandler.azureAppAccessGranted(restAPIDetails, null);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }
    /**
     * Pushes the current reply URL list to each account's application. Apps with VERSION 1 are
     * patched through updateApp with the account user's delegated credentials. All others get an
     * app-only token from TokenVendor and are patched through AzureADTenantConfiguration. One try
     * surrounds the loop, so a failure stops the remaining accounts.
     */
    public static void updateReplyURLS(){
        try {
            JSONArray accounts = Office365Handler.getAccountDetails();
            JSONObject account, restAPIDetails;
            Long accountId;
            for(int i=0; i < accounts.length(); i++) {
                account = accounts.getJSONObject(i);
                accountId = account.getLong("O365_ACCOUNT_ID");
		// The helpers read the tenant from TENANT, so it is copied from O365_ACCOUNT first.
		account.put("TENANT", account.get("O365_ACCOUNT"));
                Environment environment = Environment.getEnvironmentName(account.optString("AZURE_ENVIRONMENT", null));
                
                restAPIDetails = MSRestAPIHandler.getRestAPIDetailsByAccoundId(accountId, true);
                if (restAPIDetails != null) {
                    // getRestAPIDetailsByAccoundId sets VERSION to 1 when no extended properties
                    // are stored and to 0 when they exist without VERSION, so such rows take the
                    // app-token branch.
                    if(restAPIDetails.optInt("VERSION") == 1) {
                        JSONObject appDetails = new JSONObject();
                        appDetails.put("objectId", restAPIDetails.get("APPLICATION_OBJECT_ID"));
                        appDetails.put("replyUrls", AzureADTenantConfiguration.getReplyURLs(environment.getEnvironmentName()));
                        
                        // updateApp signs in with USER_NAME, which the account record holds only
                        // as ACCOUNT_NAME.
                        account.put("USER_NAME", account.get("ACCOUNT_NAME"));
                        MSRestAPIHandler.updateApp(appDetails, account);
                    } else {
                        JSONArray replyURLs = AzureADTenantConfiguration.getReplyURLs(environment.getEnvironmentName());

                        JSONObject appToken = TokenVendor.getAppToken(account.optString("TENANT", null), restAPIDetails.optString("APPLICATION_ID", null), restAPIDetails.optString("APPLICATION_SECRET", null), environment.msGraph() , environment.getEnvironmentName());

                        // A token response without access_token is logged and that account is
                        // skipped; the loop continues with the next one.
                        if (appToken.optString("access_token", null) == null) {
                            logger.log(Level.INFO, "updateReplyURLS Failed. Empty App token for " + account.get("TENANT"));
                        } else {
                            AzureADTenantConfiguration.patchReplyURLS(environment, appToken.optString("access_token", null), restAPIDetails.optString("APPLICATION_OBJECT_ID", null),  replyURLs);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }
    
    /**
     * Registers a new application for the account and stores its O365RestAPIDetails row. It then
     * returns what the grant flow needs: app ids, tenant, user, password, endpoint and a
     * CONSENT_URL for admin consent with a login hint. REST auth flags start false and IS_NEW_APP
     * is true. The REST API cache is not updated here, so a later getRestApiCache miss reloads the
     * stored row.
     */
    public static JSONObject createAzureADApp(long accountId) throws Exception {

        JSONObject account = Office365Handler.getAccountDetails(accountId);

        account.put("USER_NAME", account.get("ACCOUNT_NAME"));
        JSONObject restAPIDetails = new JSONObject();

        JSONObject napp = registerApp(account);
        DataObject appObj = new WritableDataObject();
        Row appRow = new Row("O365RestAPIDetails");
        appRow.set("O365_ACCOUNT_ID", accountId);
        appRow.set("APPLICATION_NAME", napp.opt("displayName"));
        appRow.set("APPLICATION_OBJECT_ID", napp.optString("objectId", null));
        appRow.set("APPLICATION_ID", napp.optString("appId", null));
        appRow.set("APPLICATION_SECRET", napp.optString("SECRET", null));
        // optString on the identifierUris and replyUrls arrays stores their JSON text, and the
        // whole app JSON goes into APPLICATION_PROPERTIES.
        appRow.set("APPLICATION_URI", napp.optString("identifierUris", null));
        appRow.set("APPLICATION_REPLY_URLS", napp.optString("replyUrls", null));
        appRow.set("APPLICATION_PROPERTIES", napp.toString());
        appObj.addRow(appRow);
        CommonUtil.getPersistence().update(appObj);

        restAPIDetails.put("APPLICATION_NAME", napp.opt("displayName"));
        restAPIDetails.put("APPLICATION_OBJECT_ID", napp.optString("objectId", null));
        restAPIDetails.put("APPLICATION_ID", napp.optString("appId", null));
        restAPIDetails.put("APPLICATION_REPLY_URLS", napp.optString("replyUrls", null));
        restAPIDetails.put("O365_ACCOUNT_ID", accountId);
        restAPIDetails.put("O365_ACCOUNT", account.optString("O365_ACCOUNT", null));
        restAPIDetails.put("USER_NAME", account.optString("ACCOUNT_NAME", null));
        restAPIDetails.put("REST_API_AUTH_ENABLED", false);
        restAPIDetails.put("REST_API_AUTH_STATUS", false);
        restAPIDetails.put("PASSWORD",account.optString("PASSWORD",null));
	// The Azure environment is read from the accounts cache rather than from the record loaded
	// above.
	String env = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null);
        AzureEnvironment azureEnvironment = MSRestAPIAuthentication.azureEnvironmentList.get(env);
        restAPIDetails.put("ENDPOINT", azureEnvironment.activeDirectoryEndpoint());
        // The URL is the environment's Active Directory endpoint, then the tenant name, then the
        // admin-consent path with the app id as client_id and the account user as login_hint.
        restAPIDetails.put("CONSENT_URL",azureEnvironment.activeDirectoryEndpoint() +account.optString("O365_ACCOUNT", null)+"/adminconsent?client_id="+napp.optString("appId", null)+"&login_hint=" + account.optString("USER_NAME", null));
        restAPIDetails.put("IS_NEW_APP", true);
        return restAPIDetails;
    }

    /**
     * Performs the same lookup without the secret and certificate fields.
     */
    private static JSONObject getRestAPIDetailsByAccoundId(Long accountID) throws Exception {
        return getRestAPIDetailsByAccoundId(accountID, false);
    }

    /**
     * Joins O365AccountConfiguration and O365RestAPIDetails for the account id and flattens the
     * first row of each into one JSON object; returns null when the query returns nothing. Secret,
     * certificate and certificate password are added only when withSecret is true. VERSION comes
     * from EXTENDED_PROPERTIES, and ENDPOINT and CONSENT_URL are built from the account's Azure
     * environment in the accounts cache.
     */
    public static JSONObject getRestAPIDetailsByAccoundId(Long accountID, boolean withSecret) throws Exception {
        JSONObject restDetails = null;
        List<String> tables = new ArrayList();
        tables.add("O365AccountConfiguration");
        tables.add("O365RestAPIDetails");
        // The last argument, false, makes the match case-insensitive.
        Criteria c = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountID, QueryConstants.EQUAL, false);

        DataObject account = CommonUtil.getPersistence().get(tables, c);
        if (!account.isEmpty()) {
            restDetails = new JSONObject();
            Row r = account.getFirstRow("O365RestAPIDetails");
            Row accountRow = account.getFirstRow("O365AccountConfiguration");
            restDetails.put("APPLICATION_ID", r.get("APPLICATION_ID"));
            restDetails.put("APPLICATION_NAME", r.get("APPLICATION_NAME"));
            restDetails.put("APPLICATION_OBJECT_ID", r.get("APPLICATION_OBJECT_ID"));
            restDetails.put("APPLICATION_REPLY_URLS", r.get("APPLICATION_REPLY_URLS"));
            restDetails.put("APPLICATION_PROPERTIES", r.get("APPLICATION_PROPERTIES"));
            restDetails.put("O365_ACCOUNT_ID", accountRow.get("O365_ACCOUNT_ID"));
            restDetails.put("REST_API_AUTH_ENABLED", accountRow.get("REST_API_AUTH_ENABLED"));
            restDetails.put("REST_API_AUTH_STATUS", accountRow.get("REST_API_AUTH_ENABLED"));
            restDetails.put("IS_NEW_APP", false);
            restDetails.put("AZURE_AD_APP_STATUS", accountRow.get("AZURE_AD_APP_STATUS"));
            restDetails.put("O365_ACCOUNT", accountRow.get("O365_ACCOUNT"));
            restDetails.put("O365_ACCOUNT_ID", accountID);
            restDetails.put("USER_NAME", accountRow.get("ACCOUNT_NAME"));
            restDetails.put("AZURE_ENVIRONMENT", accountRow.get("AZURE_ENVIRONMENT"));
            restDetails.put("PASSWORD", accountRow.get("PASSWORD"));
            if (withSecret) {
                restDetails.put("APPLICATION_SECRET", r.get("APPLICATION_SECRET"));
                restDetails.put("APPLICATION_CERTIFICATE", r.get("APPLICATION_CERTIFICATE"));
                restDetails.put("APPLICATION_CERTIFICATE_PWD", r.get("APPLICATION_CERTIFICATE_PWD"));
            }
            // VERSION defaults to 1 when no extended properties are stored. Stored properties
            // without VERSION give 0 through optInt.
            String properties = (String) r.get("EXTENDED_PROPERTIES");
            if(properties != null) {
                JSONObject extProperties = new JSONObject(properties);
                restDetails.put("VERSION", extProperties.optInt("VERSION"));
            } else {
                restDetails.put("VERSION", 1);
            }
            
            String env = Office365Handler.getAccountsCache(accountID).optString("AZURE_ENVIRONMENT", null);
            AzureEnvironment azureEnvironment = MSRestAPIAuthentication.azureEnvironmentList.get(env);
            restDetails.put("ENDPOINT", azureEnvironment.activeDirectoryEndpoint());            
            // Unlike createAzureADApp's URL, this one also carries a fixed state parameter.
            restDetails.put("CONSENT_URL",azureEnvironment.activeDirectoryEndpoint() +accountRow.get("O365_ACCOUNT")+"/adminconsent?client_id="+r.get("APPLICATION_ID")+"&state=12345&login_hint=" + accountRow.get("ACCOUNT_NAME"));
        }
        return restDetails;       
    }
    
    /**
     * Saves an application entered by the admin. validateAzureAdApp first checks it against this
     * server's reply URLs and copies the app's properties, name, reply URLs and URI into
     * restAppDetails, throwing on any mismatch. Without cached details, a new app row is inserted
     * and the account is marked REQUIRE_CONSENT; otherwise the existing row is updated from
     * restAppDetails. REST auth is then enabled, and azureAppAccessGranted sets the status to
     * SUCCESS, replacing REQUIRE_CONSENT, and generates the REST reports.
     */
    public static void updateAzureADApp(JSONObject restAppDetails) throws Exception {
        // Create App entry for tenant; if not exist
        //Enable restAPI AuthStatus
        validateAzureAdApp(restAppDetails);
        if (MSRestAPIHandler.getRestApiCache(restAppDetails.getLong("O365_ACCOUNT_ID")) == null) {

            Criteria crit = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), restAppDetails.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("O365AccountConfiguration", crit);
            Row accRow = dataObject.getRow("O365AccountConfiguration", crit);

            // getJSONObject works here because validateAzureAdApp has just put the app JSON under
            // APPLICATION_PROPERTIES.
            JSONObject napp = restAppDetails.getJSONObject("APPLICATION_PROPERTIES");
            Row appRow = new Row("O365RestAPIDetails");            
            appRow.set("O365_ACCOUNT_ID",restAppDetails.get("O365_ACCOUNT_ID"));
            appRow.set("APPLICATION_NAME", napp.opt("displayName"));
            appRow.set("APPLICATION_OBJECT_ID", napp.optString("objectId", null));
            appRow.set("APPLICATION_ID", napp.optString("appId", null));
            appRow.set("APPLICATION_SECRET", restAppDetails.optString("APPLICATION_SECRET", null));
            appRow.set("APPLICATION_URI", napp.optString("identifierUris", null));
            appRow.set("APPLICATION_REPLY_URLS", napp.optString("replyUrls", null));
            appRow.set("APPLICATION_PROPERTIES", napp.toString());
            accRow.set("AZURE_AD_APP_STATUS","REQUIRE_CONSENT");
            dataObject.addRow(appRow);
            dataObject.updateRow(accRow);
            CommonUtil.getPersistence().update(dataObject);
        } else { // Modify Created APP.
            Criteria c = new Criteria(Column.getColumn("O365RestAPIDetails", "O365_ACCOUNT_ID"), restAppDetails.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
            // CommonUtil.updateRow is given the whole restAppDetails object for the row matching
            // the account id.
            CommonUtil.updateRow("O365RestAPIDetails", c, restAppDetails);
        }
        Office365Handler.enableRestAPIAuth(restAppDetails.getLong("O365_ACCOUNT_ID"), true);
        azureAppAccessGranted(restAppDetails, "SUCCESS");
    }
    
    /**
     * Confirms that the given application id and secret can get an app-only token for the tenant.
     * It also checks that the app, read by APPLICATION_OBJECT_ID, lists at least one of this
     * server's non-localhost reply URLs, compared ignoring case. On success the app's JSON, name,
     * reply URLs and identifier URIs are copied into restAppDetails. Failures map to message keys:
     * IO errors become the credential error, a reply URL mismatch keeps its localized
     * RestAPIException, and everything else becomes the update error.
     */
    private static void validateAzureAdApp(JSONObject restAppDetails) throws Exception {
        
        try {
            JSONObject account = Office365Handler.getAccountDetails(restAppDetails.getLong("O365_ACCOUNT_ID"));
            String graphEndpoint = MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(account)).graphEndpoint();
                
            account.put("USER_NAME", account.get("ACCOUNT_NAME"));
            ApplicationTokenCredentials credentials = new ApplicationTokenCredentials(restAppDetails.optString("APPLICATION_ID", null), account.optString("O365_ACCOUNT", null), restAppDetails.optString("APPLICATION_SECRET", null), MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(account)));

            if(PSNativeHandler.proxyConfigured){
                JSONObject proxySettings = ProductHandler.getProxySetting();
                Proxy proxyData = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.optString("SERVER_NAME",null), proxySettings.getInt("PORT")));

                credentials.withProxy(proxyData);
            }

            String authToken = credentials.getToken(graphEndpoint);
            JSONArray replyURLS = getReplyURLs();
            
            String urlString = graphEndpoint + account.optString("O365_ACCOUNT", null) + "/applications/";
            Map<String, String> headers = new HashMap<>();
            headers.put("authorization", "Bearer " + authToken);          
            headers.put("Accept", "application/json");
            headers.put("Content-Type", "application/json");

            OkHttpClient httpClient = createOkHttpClient();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(urlString)
                    .client(httpClient)
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            RestAPIService service = retrofit.create(RestAPIService.class); 
            Map<String, String> query = new HashMap<>();
            query.put("api-version", "1.6");   

            urlString += restAppDetails.optString("APPLICATION_OBJECT_ID", null) + "/";
            Call<ResponseBody> call3;
            
            call3 = service.getRawjson(urlString, query, headers);
            Response<ResponseBody> response = call3.execute(); 
            if(response.isSuccessful() && response.body() != null) {
                JSONObject app = new JSONObject(response.body().string());
                boolean urlMatched=false;
                JSONArray appReplyUrls = app.getJSONArray("replyUrls");
                ADSResourceBundle rb;
                logger.log(Level.INFO, "validateAzureAdApp() : appReplyUrls  : " + appReplyUrls);
                for(int i=0; i < replyURLS.length();i++) {
                    for(int j=0;j<appReplyUrls.length(); j++) {
                        if(appReplyUrls.optString(j, null).equalsIgnoreCase(replyURLS.optString(i, null))) {
                            // A match on a localhost URL is skipped, so an app listing only
                            // localhost entries fails validation. The first other match ends both
                            // loops.
                            if(!urlMatched && !replyURLS.optString(i, null).toLowerCase().contains("://localhost:")) {
                                urlMatched=true;
				break;
                            }
                        }
                    }
                    if(urlMatched) { break; }
                }
                if(!urlMatched) {
                    rb = HDTAuthHandler.getDefaultADSResourceBundle();
                    String message;
                    int len=replyURLS.length();
                    // The message lists every expected URL, each followed by ", ". The generic
                    // message is used only when this server produced no reply URLs.
                    if(len>0){
                        String urls="";
                        for(int i=0;i<len;i++){
                            urls +=replyURLS.optString(i, null)+", ";
                        }
                        message = rb.handleGetObject("o365.admin.office_365_stgs.restapi_details_reply_url_must_match_following", new String[]{urls});
                    }
                    else{
                        message = rb.getString("o365.admin.office_365_stgs.restapi_details_reply_url_must_match");
                    }
                    throw new RestAPIException(-1, message, null);
                }
                restAppDetails.put("APPLICATION_PROPERTIES", app);
                restAppDetails.put("APPLICATION_NAME", app.get("displayName"));
                restAppDetails.put("APPLICATION_REPLY_URLS", app.get("replyUrls"));
                restAppDetails.put("APPLICATION_URI", app.get("identifierUris"));
            }else {
                // An unsuccessful GET is reported as the update error. This exception is caught by
                // the general handler below, which rethrows the same key.
                throw new Exception("o365.admin.office_365_stgs.restapi_details_update_error");
            }
        } catch(IOException io) {
            logger.log(Level.INFO, io.getMessage(), io);
            throw new Exception ("o365.admin.office_365_stgs.restapi_details_credential_error");
        } catch(RestAPIException re) {
            throw re;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            throw new Exception("o365.admin.office_365_stgs.restapi_details_update_error");
        }
    }
    
    /**
     * Writes status, which may be null, to AZURE_AD_APP_STATUS for the account. REST auth is
     * enabled only when status is "SUCCESS" in any case, and the REST API reports are generated
     * for any non-null status. Example: null clears the status and disables REST auth without
     * reports; "REQUIRE_CONSENT" disables REST auth but still generates reports.
     */
    public static void azureAppAccessGranted(JSONObject restDetails, String status) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("O365AccountConfiguration");
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), restDetails.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
        updateQuery.setUpdateColumn("AZURE_AD_APP_STATUS", status);
        CommonUtil.getPersistence().update(updateQuery);
        Office365Handler.enableRestAPIAuth(restDetails.getLong("O365_ACCOUNT_ID"), "SUCCESS".equalsIgnoreCase(status));
        if (status != null) {
            ReportHandler.generateRestAPIReports(restDetails.getLong("O365_ACCOUNT_ID"));
        }
    }

    /**
     * Builds the OkHttp client used by the Retrofit calls. With a configured proxy, it routes
     * through the HTTP proxy from ProxyHandler and, when a proxy user name is set, answers proxy
     * challenges with a basic Proxy-Authorization header. Otherwise it builds a default client.
     * Any failure is logged and rethrown as a plain Exception carrying only the message.
     */
    public static OkHttpClient createOkHttpClient() throws Exception {
        OkHttpClient httpClient ;
        try {
            if(PSNativeHandler.proxyConfigured){
                JSONObject proxySettings = ProxyHandler.getProxySettings();
                final String username = proxySettings.optString("USER_NAME",null);
                final String password = proxySettings.optString("PASSWORD",null);
                Authenticator proxyAuthenticator = null;

                if (username != null) {
                    // OkHttp calls this authenticator when the proxy demands credentials, and
                    // retries the request with the header added.
                    proxyAuthenticator = new Authenticator() {
                        @Override
                        public Request authenticate(Route route, okhttp3.Response response) throws IOException {
                            String credential = Credentials.basic(username, password);
                            return response.request().newBuilder()
                                    .header("Proxy-Authorization", credential)
                                    .build();
                        }
                    };
                }

                OkHttpClient.Builder builder;
                builder = new OkHttpClient().newBuilder()
                        .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.optString("SERVER_NAME",null), proxySettings.getInt("PORT"))));
                httpClient = proxyAuthenticator != null ? builder.proxyAuthenticator(proxyAuthenticator).build() : builder.build();
            } else{
                httpClient = new OkHttpClient().newBuilder()
                        .build();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            throw new Exception(e.getMessage());
        }
        return httpClient;
    }

    /**
     * Sends a Graph request with the bearer token through RestAPIUtil, passing the proxy settings
     * only when a proxy is configured.
     */
    public static String makeRestCall(String url, String token, String method, String content) throws Exception {
        
        if(PSNativeHandler.proxyConfigured){
              return RestAPIUtil.makeRestCall(url, token, method, content, ProxyHandler.getProxySettings());
        } else {
            return RestAPIUtil.makeRestCall(url, token, method, content, null);
        }
    }

    /**
     * Pushes the configured required resource access to the account's existing application.
     * Returns the re-read app JSON merged with the stored REST details fields and IS_NEW_APP true.
     * With no cached details, it registers a new application instead and returns
     * createAzureADApp's result. Outside the global Azure cloud it returns null, and nothing is
     * written to the database here.
     */
    public static JSONObject updateAppPermissions(Long accountId) throws Exception {
        JSONObject accountDetails = Office365Handler.getAccountDetails(accountId);
        JSONObject restAPIDetails = MSRestAPIHandler.getRestApiCache(accountId);
        // The credential below reads USER_NAME and the URL reads TENANT, so both are copied from
        // the account record first.
        accountDetails.put("USER_NAME", accountDetails.get("ACCOUNT_NAME"));
        accountDetails.put("TENANT", accountDetails.optString("O365_ACCOUNT", null));

        if (restAPIDetails == null) {
            restAPIDetails = createAzureADApp(accountId);
            return restAPIDetails;
        }
        JSONObject updatedApp = null;
        AzureEnvironment env = MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails));
        UserTokenCredentials credentials = new UserTokenCredentials("1b730954-1685-4b74-9bfd-dac224a7b894", accountDetails.optString("DOMAIN", accountDetails.optString("USER_NAME", null).substring(accountDetails.optString("USER_NAME", null).indexOf("@") + 1)), accountDetails.optString("USER_NAME", null), accountDetails.optString("PASSWORD", null), env);

        // Only the global Azure cloud is handled; other environments get null once the credential
        // object is built, before any token request.
        if (!AzureEnvironment.AZURE.graphEndpoint().equalsIgnoreCase(env.graphEndpoint())) {
            return null;
        }

        if (PSNativeHandler.proxyConfigured) {
            JSONObject proxySettings = ProductHandler.getProxySetting();
            Proxy proxyData = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.optString("SERVER_NAME", null), proxySettings.getInt("PORT")));

            credentials.withProxy(proxyData);
        }

        String authToken = credentials.getToken(MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails)).graphEndpoint());
        String urlString = MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails)).graphEndpoint() + accountDetails.optString("TENANT", null) + "/applications/";
        String objectid = restAPIDetails.optString("APPLICATION_OBJECT_ID", null);

        urlString += objectid + "/";
        Map<String, String> headers = new HashMap<>();
        headers.put("authorization", "Bearer " + authToken);
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");

        OkHttpClient httpClient = createOkHttpClient();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(urlString)
                .client(httpClient)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RestAPIService service = retrofit.create(RestAPIService.class);
        Map<String, String> query = new HashMap<>();
        query.put("api-version", "1.6");

        JSONObject tObject = new JSONObject();
        tObject.put("requiredResourceAccess", getRequiredResourceAccess());
        tObject.put("objectId", objectid);
        JsonParser parser = new JsonParser();
        // The app is read back after the PATCH, so the returned JSON shows the permissions the
        // directory actually holds.
        Call<ResponseBody> call = service.patch(parser.parse(tObject.toString()).getAsJsonObject(), urlString, query, headers);
        call.execute();

        call = service.getRawjson(urlString, query, headers);
        Response<ResponseBody> response2 = call.execute();
        updatedApp = new JSONObject(response2.body().string());
        updatedApp.put("APPLICATION_NAME", updatedApp.optString("displayName", null));
        updatedApp.put("APPLICATION_OBJECT_ID", updatedApp.optString("objectId", null));
        updatedApp.put("APPLICATION_ID", updatedApp.optString("appId", null));
        updatedApp.put("APPLICATION_REPLY_URLS", updatedApp.get("replyUrls"));
        updatedApp.put("O365_ACCOUNT_ID", restAPIDetails.get("O365_ACCOUNT_ID"));
        updatedApp.put("REST_API_AUTH_ENABLED", restAPIDetails.get("REST_API_AUTH_ENABLED"));
        updatedApp.put("REST_API_AUTH_STATUS", restAPIDetails.get("REST_API_AUTH_STATUS"));
        updatedApp.put("IS_NEW_APP", true);
        updatedApp.put("AZURE_AD_APP_STATUS", restAPIDetails.optString("AZURE_AD_APP_STATUS", null));
        updatedApp.put("O365_ACCOUNT", accountDetails.optString("TENANT", null));
        updatedApp.put("USER_NAME", accountDetails.optString("USER_NAME", null));
        updatedApp.put("AZURE_ENVIRONMENT", restAPIDetails.get("AZURE_ENVIRONMENT"));
        updatedApp.put("ENDPOINT", restAPIDetails.get("ENDPOINT"));
        return updatedApp;
    }
    
    /**
     * Adds a directory role to the account's application only when its stored
     * APPLICATION_PROPERTIES text contains the ADD_APPLICATION_TO_DIRECTORY_ROLE key. Returns the
     * application's properties with a directoryRoles list, or null when the flag is absent,
     * restApiDetails is null or the role step fails. It first copies ACCOUNT_NAME to USER_NAME and
     * resolves AZURE_ENVIRONMENT on the passed account, since the token and endpoint lookups read
     * those keys.
     */
    public static JSONObject checkAndAddRoleToApplicationForAccount(JSONObject account, JSONObject restApiDetails) throws Exception
    {
        JSONObject app = null;
        account.put("USER_NAME", account.get("ACCOUNT_NAME"));
        account.put("AZURE_ENVIRONMENT", Office365Handler.getOptAzureEnvironment(account));
        if(restApiDetails != null){
            // APPLICATION_PROPERTIES is cast to String, so the details must hold it as JSON text,
            // as getRestAPIDetailsByAccoundId provides it.
            JSONObject appProps = new JSONObject((String) restApiDetails.get("APPLICATION_PROPERTIES"));
			/* check if AAD flag is set */
            if (appProps.has("ADD_APPLICATION_TO_DIRECTORY_ROLE")) {
                // The stored APPLICATION_OBJECT_ID is what is passed as the appId argument.
                app = checkAndAddRoleToApplicationForAccount(restApiDetails.optString("APPLICATION_NAME", null), restApiDetails.optString("APPLICATION_OBJECT_ID", null), account);
            }
            appProps.remove("ADD_APPLICATION_TO_DIRECTORY_ROLE");
        }
        return app;
    }

    /**
     * Grants the application a directory role through the beta Graph endpoints using the delegated
     * user token. It finds the service principal by display name, reads the application's
     * properties and lists the principal's roles. Unless the principal already holds Helpdesk
     * Administrator, Privileged Authentication Administrator or Company Administrator, it looks up
     * the Helpdesk Administrator role and adds the principal as a member. Any failure is logged,
     * the account's app credential and the whole REST API cache are cleared, and null is returned.
     */
    private static JSONObject checkAndAddRoleToApplicationForAccount(String appDisplayName, String appId, JSONObject accountDetails) {
        JsonObject requestContent = new JsonObject();
        RestAPIRequest restAPIRequest = null;
        HashMap<String, String> queryMap = new HashMap<String, String>();
        JSONObject response = new JSONObject();
        Long accountId = accountDetails.getLong("O365_ACCOUNT_ID");
        try {
            String baseUrl = MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject(accountDetails.optString("AZURE_ENVIRONMENT", null)).optString("GRAPH_ENDPOINT", null) + "/";
            logger.info("Adding role to application -> " + appDisplayName);
            
            UserTokenCredentials cred = MSRestAPIAuthentication.getToken(accountDetails, null, false);
            restAPIRequest = new RestAPIRequest(baseUrl, baseUrl + "beta/servicePrincipals");
            // The filter matches the display name exactly. The first matching principal is used,
            // and an empty result throws and takes the failure path.
            queryMap.put("filter", "displayName eq '" + appDisplayName + "'");
            queryMap.put("select", "id");
            restAPIRequest.setQueryMap(queryMap);
            String token = cred.getToken(baseUrl); 
            RestAPIUtil.makeRestCall(token, response, restAPIRequest, accountId);

            String appServicePrincipalId = response.getJSONArray("value").getJSONObject(0).optString("id", null);
            logger.info("Service principal -> " + appServicePrincipalId);
            
            JSONObject appProps = new JSONObject();
            restAPIRequest = new RestAPIRequest(baseUrl, baseUrl + "beta/applications/" + appId);
            RestAPIUtil.makeRestCall(token, appProps, restAPIRequest, accountId);
            logger.fine("Application Properties -> " + appProps);

            // The query map is reused: select now asks only for displayName and the filter is
            // dropped. The response object is also reused for the new result.
            restAPIRequest = new RestAPIRequest(baseUrl, baseUrl + "beta/servicePrincipals/" + appServicePrincipalId + "/memberOf");
            queryMap.put("select", "displayName");
            queryMap.remove("filter");
            restAPIRequest.setQueryMap(queryMap);         
            token = cred.getToken(baseUrl);
            RestAPIUtil.makeRestCall(token, response, restAPIRequest, accountId);
            JSONArray directoryRolesAssignedToApplication = response.getJSONArray("value");
            JSONArray directoryRoles = new JSONArray();
            boolean roleAlreadyAssigned = false;
            for (int i=0; i<directoryRolesAssignedToApplication.length(); i++) {
                String roleDisplayName = directoryRolesAssignedToApplication.getJSONObject(i).optString("displayName", null);
                directoryRoles.put(roleDisplayName);
                // Holding any one of these three names is enough, so no role is added when one of
                // them is already assigned.
                if("Helpdesk Administrator".equals(roleDisplayName) || "Privileged Authentication Administrator".equals(roleDisplayName) || "Company Administrator".equals(roleDisplayName)) {
                    roleAlreadyAssigned = true;
                }
            }
            if (!roleAlreadyAssigned) {
                restAPIRequest.setUrl(baseUrl + "beta/directoryRoles");
                queryMap.put("select", "id");
                queryMap.put("filter", "displayName eq 'Helpdesk Administrator'");
                restAPIRequest.setQueryMap(queryMap);
                token = cred.getToken(baseUrl);
                RestAPIUtil.makeRestCall(token, response, restAPIRequest, accountId);
                String roleId;
                // When the lookup returns no role, a new one is created by POSTing a role template
                // id, and the returned role's id is used.
                if (response.getJSONArray("value").length() > 0) {
                    roleId = response.getJSONArray("value").getJSONObject(0).optString("id", null);
                } else {
                    logger.info("Helpdesk Administrator role is not activated by default. So activating the role.");
                    restAPIRequest.setUrl(baseUrl + "beta/directoryRoles");
                    restAPIRequest.setQueryMap(new HashMap<String, String>());
                    requestContent.addProperty("roleTemplateId", "729827e3-9c14-49f7-bb1b-9608f156bbb8");
                    restAPIRequest.setPayload(requestContent);
                    restAPIRequest.setType(RestMethod.POST);
                    token = cred.getToken(baseUrl);
                    RestAPIUtil.makeRestCall(token, response, restAPIRequest, accountId);
                    JSONObject roleObject = response;
                    roleId = roleObject.optString("id", null);
                    // The payload is reset so the membership request below sends only @odata.id.
                    requestContent = new JsonObject();
                }
                logger.info("Role id -> " + roleId);
                
                // Membership is added by POSTing a reference to the principal to the role's
                // members/$ref.
                requestContent.addProperty("@odata.id", baseUrl + "beta/servicePrincipals/" + appServicePrincipalId);
                restAPIRequest.setPayload(requestContent);
                restAPIRequest.setQueryMap(new HashMap());
                restAPIRequest.setType(RestMethod.POST);
                restAPIRequest.setUrl(baseUrl + "beta/directoryRoles/" + roleId + "/members/$ref");
                token = cred.getToken(baseUrl);
                RestAPIUtil.makeRestCall(token, response, restAPIRequest, accountId);
                
                directoryRoles.put("Helpdesk Administrator");
            }
            // directoryRoles lists the names of the roles the principal held, plus Helpdesk
            // Administrator when it was just added. getScopesOwnedByAppication later reads this
            // key.
            appProps.put("directoryRoles", directoryRoles);
            return appProps;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding roles to application : ", e);
            CredentialManager.clearAppCredentialFor(getRestApiCache(accountId));
            MSRestAPIHandler.clearRestApiCache();
        }
        return null;
    }

    /**
     * Makes sure the application's service principal holds every role template in roleTemplates,
     * adding only the missing ones. Returns true for a null list or when nothing is missing, and
     * true after an update only when AzureADTenantConfiguration returns as many roles as were
     * requested. Example: requested [A, B, C] with B already held sends [A, C] and needs two roles
     * back. Any failure, including a non-200 role listing, gives false.
     */
    public static boolean updateRoleToApplication(JSONObject app, String token, JSONArray roleTemplates) {
        
        try {
            
            if (roleTemplates == null) {
                return true;
            }
            
            // The environment name comes from the app's ENVIRONMENT key. APP_ID must be present,
            // or getString throws into the false path.
            Environment environment = Environment.getEnvironmentName(app.optString("ENVIRONMENT", null));

            String baseUrl = environment.msGraph();
            String servicePrincipalId = AzureADTenantConfiguration.getServicePrincipalID(app.getString("APP_ID"), token, baseUrl);
            
            if(servicePrincipalId == null) {
                logger.log(Level.INFO, "Unable to get Service Principal while updating Role to Application");
                return false;
            }

            logger.info("Service principal -> " + servicePrincipalId);

            // Get Existing roles assigned to the Application

            HashMap<String, String> queryMap = new HashMap<String, String>();
            queryMap.put("select", "roleTemplateId");

            String servicePrincipalEndpoint = baseUrl + "v1.0/servicePrincipals/" + servicePrincipalId + "/memberOf";
            HttpResponse getAppRole = RequestHandler.makeRequest(servicePrincipalEndpoint, token, "GET");
            if(getAppRole.getStatusLine().getStatusCode() != 200 ) {
                logger.log(Level.INFO, "Unable to get existing App Roles while updating new Roles to Application");
                return false;
            }
            String s = EntityUtils.toString(getAppRole.getEntity());
            JSONObject appResp = new JSONObject(s);

            JSONArray existingRoles = appResp.getJSONArray("value");
            // The templates become a list so that ids already held can be removed from it. An
            // existing membership without roleTemplateId throws and yields false.
            List roleTemplateList = CollectionUtil.jsonArrayToList(roleTemplates);
            for(int itr = 0; itr < existingRoles.length(); itr++) {
                String roleTemplateId = existingRoles.getJSONObject(itr).getString("roleTemplateId");

                if (roleTemplateList.contains(roleTemplateId)) {
                    roleTemplateList.remove(roleTemplateId);
                }
            }

            if (roleTemplateList.size() == 0) {
                logger.log(Level.INFO, "All roles already assigned to Application");
                return true;
            }

           
            // Members are added with an @odata.id reference to the principal on the beta endpoint.
            String odataId = environment.msGraph() + "beta/servicePrincipals/" + servicePrincipalId;
            JSONArray updatedRoles = AzureADTenantConfiguration.updateRolesByTemplates(token, baseUrl, odataId, CollectionUtil.listToJsonArray(roleTemplateList));
            return (updatedRoles != null && updatedRoles.length()==roleTemplateList.size());
        }catch (Exception e) {
            logger.log(Level.INFO, "Exception while updating roles to Application");
        }
        return false;
    }

    /**
     * Lists the statuses under which the app is treated as usable for REST calls. Matching ignores
     * case, and null gives false.
     */
    public static boolean restAPIEnabled(String azureAppStatus){
        
        return "SUCCESS".equalsIgnoreCase(azureAppStatus) || "UPDATE_CONSENT".equalsIgnoreCase(azureAppStatus) || "UPDATE_CONSENT_BY_LOGIN".equalsIgnoreCase(azureAppStatus) || "UPDATE_CERTIFICATE".equalsIgnoreCase(azureAppStatus);
    }
    
    /**
     * For an app whose status passes restAPIEnabled, returns SCOPE with every permission id from
     * all requiredResourceAccess entries in APPLICATION_PROPERTIES, duplicates kept. ROLE holds
     * the names in directoryRoles when present. Returns null for null details or any other status.
     * If the properties can't be read, the error is logged and the object built so far is
     * returned.
     */
    public static JSONObject getScopesOwnedByAppication(JSONObject restAPIDetails) {
        JSONObject permissions = null;
        try {
            if ( restAPIDetails != null && restAPIEnabled(restAPIDetails.optString("AZURE_AD_APP_STATUS", null)) ) {
                permissions = new JSONObject();
                List<String> scopes = new ArrayList<>();
                List<String> roles = new ArrayList<>();
                JSONObject appProps = new JSONObject(restAPIDetails.optString("APPLICATION_PROPERTIES", null));
                JSONArray requiredResourceAccess = appProps.getJSONArray("requiredResourceAccess");
                for(int i=0; i<requiredResourceAccess.length(); i++) {
                    JSONArray resourceAccess = requiredResourceAccess.getJSONObject(i).getJSONArray("resourceAccess");
                    for(int j=0; j<resourceAccess.length(); j++) {
                        scopes.add(resourceAccess.getJSONObject(j).optString("id", null));
                    }
                }
                permissions.put("SCOPE", scopes);
                
                if (appProps.has("directoryRoles")) {
                    JSONArray directoryRoles = appProps.optJSONArray("directoryRoles");
                    for (int i = 0; i < directoryRoles.length(); i++) {
                        roles.add(directoryRoles.optString(i, null));
                    }
                }
                permissions.put("SCOPE", scopes);
                permissions.put("ROLE", roles);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "MSRestAPIHandler -> getScopesOwnedByAppication : ", e);
        }
        return permissions;
    }

    /**
     * Loads all accounts on first use and a single account on a cache miss, then returns the
     * entry, or null when the account has no app details. Each miss on an account without an app
     * row queries the database again.
     */
    public static JSONObject getRestApiCache(Long accountId) {
        if (restApiCache == null) {
            updateRestApiCache(null);
        }
        else if (restApiCache.get(accountId) == null) {
            updateRestApiCache(new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        }
        return restApiCache.get(accountId);
    }

    /**
     * Dropping the map makes the next getRestApiCache call reload every account.
     */
    public static void clearRestApiCache() {
        restApiCache = null;
    }

    /**
     * Removes one account, so its next lookup reloads only that account.
     */
    public static void clearRestApiCache(Long id) {
        if (restApiCache != null) {
            restApiCache.remove(id);
        }
    }
	
    /**
     * Creates the map if needed, then stores the REST details with secrets for each
     * O365AccountConfiguration row matching criteria; null criteria means all rows. Existing
     * entries for other accounts are kept. Any failure sets the whole cache to null.
     */
    private static void updateRestApiCache(Criteria criteria) {
        
        try {
            if (restApiCache == null) {
                restApiCache = new ConcurrentHashMap<>();
            }
            DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", criteria);
            if (!dObj.isEmpty()) {
                
                Iterator<Row> it = dObj.getRows("O365AccountConfiguration");
                while(it.hasNext()) {
                    Row accRow = it.next();            
                    // Details are stored under their O365_ACCOUNT_ID, the same id used for the
                    // lookup.
                    JSONObject restApiDetails = getRestAPIDetailsByAccoundId((Long) accRow.get("O365_ACCOUNT_ID"), true);
                    if ( restApiDetails != null) {
                        restApiCache.put(restApiDetails.getLong("O365_ACCOUNT_ID"), restApiDetails);
                    }
                }
            }            
        } catch (Exception e) {
            restApiCache = null;
            logger.log(Level.INFO, "Exception while updating rest api cache", e);
        }
    }


    /**
     * The whole map is built once from the database. A missing account gives null here;
     * getDirectoryRoleId handles refreshing a single account.
     */
    public static JSONObject getDirectoryRoleCache(Long accountId) {
        if (directoryRoleCache == null) {
            updateDirectoryRoleCache();
        }
        return directoryRoleCache.get(accountId);
    }

    public static void clearDirectoryRoleCache() {
        directoryRoleCache = null;
    }

    public static void clearDirectoryRoleCache(Long id) {
        if (directoryRoleCache != null) {
            directoryRoleCache.remove(id);
        }
    }

    /**
     * Starts a fresh map and fills it for every account in the accounts cache. A failure on any
     * account sets the cache back to null.
     */
    private static void updateDirectoryRoleCache() {

        directoryRoleCache = new ConcurrentHashMap<>();
        
        try {
            for (Long accId : Office365Handler.getAccountsCache().keySet()) {
                updateDirectoryRoleCache(accId);
            }
        } catch (Exception e) {
            directoryRoleCache = null;
            logger.log(Level.INFO, "Exception while updating directory role cache", e);
        }
    }

    /**
     * Replaces the account's entry with a map of ROLE_TEMPLATE_ID to OBJECT_ID from its stored
     * rows; no entry is made when the account has none. Requires directoryRoleCache to be
     * non-null.
     */
    private static void updateDirectoryRoleCache(Long accountId) throws Exception {
        
        DataObject dObj = CommonUtil.getPersistence().get("O365DirectoryRoles", new Criteria(Column.getColumn("O365DirectoryRoles", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        if (!dObj.isEmpty()) {
            
            Iterator<Row> it = dObj.getRows("O365DirectoryRoles");
            // role template id -> role object id
            JSONObject directoryRoleDetails = new JSONObject();
            while(it.hasNext()) {
                Row row = it.next();
                directoryRoleDetails.put((String) row.get("ROLE_TEMPLATE_ID"), row.get("OBJECT_ID"));
            }

            directoryRoleCache.put(accountId, directoryRoleDetails);
        }
    }

    /**
     * Fetches the tenant's directory roles through AzureADTenantConfiguration and inserts a row
     * for each one whose object id is not yet stored. Existing rows are left as they are.
     */
    private static void updateDirectoryRoles(String token, String endpoint, Long accountId) throws Exception {
        JSONArray roles = AzureADTenantConfiguration.getDirectoryRoles(token, endpoint);
        if(roles != null){
            // All stored roles are read without criteria, so the duplicate check by OBJECT_ID
            // spans every account.
            DataObject dO = CommonUtil.getPersistenceLite().get("O365DirectoryRoles", (Criteria) null);
            // add roles that are not stored yet
            for (int i=0; i<roles.length(); i++) {
                JSONObject role = roles.getJSONObject(i);
                String id = role.optString("id", null);
                if (dO.getRow("O365DirectoryRoles", new Criteria(Column.getColumn("O365DirectoryRoles", "OBJECT_ID"), id, QueryConstants.EQUAL)) == null) {
                    Row r = new Row("O365DirectoryRoles");
                    r.set("OBJECT_ID", role.get("id"));
                    r.set("ROLE_TEMPLATE_ID", role.get("roleTemplateId"));
                    r.set("DISPLAY_NAME", role.get("displayName"));
                    r.set("DESCRIPTION", role.get("description"));
                    r.set("O365_ACCOUNT_ID", accountId);
                    dO.addRow(r);
                }
            }
            
            CommonUtil.getPersistenceLite().update(dO);

        }
    }

    /**
     * Maps a role template id to the account's directory role object id. On a cache miss, it warms
     * the role up in the tenant, stores any new roles, reloads the account's cache entry and reads
     * again. If anything throws, including a role that is still missing, the template id itself is
     * returned. Example: template T cached as O returns O; T still unknown after the refresh
     * returns T.
     */
    public static Object getDirectoryRoleId(String roleTemplateId, String token, Long accountId) {
        
        Object o = roleTemplateId;
        try {
            JSONObject directoryRoleDetails =  MSRestAPIHandler.getDirectoryRoleCache(accountId);
            if ( directoryRoleDetails == null || !directoryRoleDetails.has(roleTemplateId)) {

                JSONObject accountDetails = Office365Handler.getAccountsCache(accountId);
                Environment environment = Environment.getEnvironmentName(accountDetails.optString("AZURE_ENVIRONMENT", null));
                String endpoint = environment.msGraph();

                // warm up the role so that it is returned with the directory roles, then refresh the stored roles
                logger.info("Warming up role for template -> " + roleTemplateId);
                AzureADTenantConfiguration.warmUpRole(token, endpoint, roleTemplateId); 
                updateDirectoryRoles(token, endpoint, accountId);
                updateDirectoryRoleCache(accountId);
                directoryRoleDetails =  MSRestAPIHandler.getDirectoryRoleCache(accountId);
            }
            // JSONObject.get throws when the key is absent, so an unresolved role falls to the
            // catch and o keeps the template id.
            o = directoryRoleDetails.get(roleTemplateId);
        } catch (Exception e) {
            TaskUtils.logger.log(Level.SEVERE, "MSRestAPIHandler : Exception getting directory role id for role templateid -> " + roleTemplateId, e);
        }
        return o;
    }
    
    /**
     * Reads one attribute of a user with an app-only token and a $select on that attribute, and
     * returns it as a Gson JsonElement. Returns null when the attribute is absent or any step
     * fails. The token is requested for baseUrl, while the request goes to the environment's Graph
     * endpoint.
     */
    public static Object getExistingDataForUser(String identity, Long accountId, String baseUrl, String attribName) {
        try {
            JSONObject accountDetails = Office365Handler.getAccountsCache(accountId);
            Environment environment = Environment.getEnvironmentName(accountDetails.optString("AZURE_ENVIRONMENT", null));
            AppCredential appCredential = CredentialManager.getAppCredentialFor(getRestApiCache(accountId));
            String token = appCredential.getToken(baseUrl);
            RestAPIRequest request = new RestAPIRequest(environment.msGraph(), environment.msGraph() + "v1.0/users/" + RestAPIUtil.encodeURL(identity) );
            request.setQuery("$select", attribName);
            JSONObject resultObj = new JSONObject();
            RestAPIUtil.makeRestCall(token, resultObj, request, accountId);
            // The org.json result is reparsed with Gson so the attribute comes back in Gson form,
            // whatever its JSON type.
            JsonObject obj = new JsonParser().parse(resultObj.toString()).getAsJsonObject();
            return obj.get(attribName);
        } catch (Exception e) {
            TaskUtils.logger.log(Level.SEVERE, "Management : Exception getting existing data for user -> ", e);
        }
        return null;
    }
    
    /**
     * Collects all objects of the user's relationship named by relationShipName across every page
     * into one Gson array, asking for id, displayName and group-type fields. Any failure is logged
     * and an empty array is returned, discarding pages already read.
     */
    public static Object getExistingRelationShip(String identity, Long accountId, String baseUrl, String relationShipName) {
        try {
            JsonArray finalResult = new JsonArray();
            JSONObject accountDetails = Office365Handler.getAccountsCache(accountId);
            Environment environment = Environment.getEnvironmentName(accountDetails.optString("AZURE_ENVIRONMENT", null));
            String endpoint = environment.msGraph();
            
            ApplicationTokenCredentials applicationTokenCredentials = MSRestAPIAuthentication.getAppToken(accountId, null, false); 
            String token = applicationTokenCredentials.getToken(baseUrl);
            String url = endpoint + "v1.0/users/" + RestAPIUtil.encodeURL(identity) + "/" + relationShipName;
            Map<String, String> queryMap = new HashMap();
            queryMap.put("$select", "id,displayName,groupTypes,mailEnabled,securityEnabled,resourceProvisioningOptions");
            do {
                HttpResponse resp = RequestHandler.makeRequest(url, token, "GET", null, queryMap, null);
                String s = EntityUtils.toString(resp.getEntity());
                JsonObject obj = new JsonParser().parse(s).getAsJsonObject();
                finalResult.addAll(obj.get("value").getAsJsonArray());
                if(obj.has("@odata.nextLink")){
                    url = obj.get("@odata.nextLink").getAsString();
                    // Graph's nextLink already carries the query, so the map is dropped and the
                    // link is requested as given.
                    queryMap = null;
                } else {
                    url = null;
                }
            } while(url != null);
            return finalResult;
            
        } catch (Exception e) {
            TaskUtils.logger.log(Level.SEVERE, "Management : Exception getting existing relationship for user -> ", e);
        }
        return new JsonArray();
    }

    /**
     * Exchanges an authorization code for tokens by POSTing a form-encoded request to the provider
     * URL and returns the parsed JSON response. Redirects are not followed. Any IO failure, which
     * for HttpURLConnection includes an error status from the provider, is logged and null is
     * returned.
     */
    public static JSONObject getToken(String provider, String code) throws Exception{
        
        JSONObject resp = null;
        try {
            String urlParameters = "client_id=YOUR_CLIENT_ID&scope=user.read+offline_access&redirect_uri=http://localhost:8365/OAuth.do&grant_type=authorization_code&code=" + code;
            byte[] postData = urlParameters.getBytes( StandardCharsets.UTF_8 );
            int postDataLength = postData.length;
            URL url = new URL(provider);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            conn.setUseCaches(false);
            try(DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
                wr.write(postData);
            }

            // The response lines are joined without separators, which leaves a JSON body intact.
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String inputLine;
            StringBuffer content = new StringBuffer();
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
            in.close();

            resp = new JSONObject(content.toString());
        } catch(IOException io) {
            logger.log(Level.INFO, "", io);
        }
        return resp;
    }
    
    /**
     * Stores app details for the account whose O365_ACCOUNT equals tenant, ignoring case. A
     * missing O365RestAPIDetails row is added, and an existing one is updated with the same
     * fields. O365RestAPIDetails is listed as optional so accounts without an app row are still
     * found. Nothing happens when no account matches, and the REST API cache is not touched.
     */
    public static void addAADApp(String tenant, JSONObject processDetails) throws DataAccessException, JSONException {
        List<String> tables = new ArrayList();
        tables.add("O365AccountConfiguration");
        tables.add("O365RestAPIDetails");
        List optionals = new ArrayList(); 
        optionals.add("O365RestAPIDetails");
        Criteria c = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), tenant, QueryConstants.EQUAL, false);
        DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optionals, c);
        if(!dObj.isEmpty()) {
            Row r = dObj.getRow("O365AccountConfiguration");            
            Long accountId = (Long) r.get("O365_ACCOUNT_ID");
            boolean isAdd=false;    
            Row appRow = dObj.getRow("O365RestAPIDetails");
            if(appRow == null) {
                appRow = new Row("O365RestAPIDetails");
                isAdd=true;
            }
            appRow.set("O365_ACCOUNT_ID",accountId);
            appRow.set("APPLICATION_NAME", processDetails.opt("displayName"));
            appRow.set("APPLICATION_OBJECT_ID", processDetails.optString("objectId", null));
            appRow.set("APPLICATION_ID", processDetails.optString("appId", null));
            appRow.set("APPLICATION_SECRET", processDetails.optString("APPLICATION_SECRET", null));
            appRow.set("APPLICATION_URI", processDetails.optString("identifierUris", null));
            appRow.set("APPLICATION_REPLY_URLS", processDetails.optString("replyUrls", null));
            appRow.set("APPLICATION_PROPERTIES", processDetails.toString());
			if(isAdd) {
				dObj.addRow(appRow);
			} else {
				dObj.updateRow(appRow);
			}
            
            CommonUtil.getPersistence().update(dObj);
            
        }        
        
    }
        
    /**
     * Returns the SharePoint root URL for the account, cached on its REST details entry as
     * SHAREPOINT_ENDPOINT. A miss asks Graph for the root site's webUrl and appends "/". If that
     * call fails, the environment's SharePoint template has "{0}" replaced by the tenant name
     * without its cloud suffix for the three named clouds. Other environments keep the template
     * unchanged.
     */
    public static String getSharePointEndPoint(Long accountID){
        JSONObject result = new JSONObject();
        // The account must have cached REST details; a null entry makes the next line throw a
        // NullPointerException.
        JSONObject appDetails = getRestApiCache(accountID);
        String env = appDetails.optString("AZURE_ENVIRONMENT");
        Environment environment = Environment.getEnvironmentName(env);
        if(appDetails.has("SHAREPOINT_ENDPOINT")){
            return appDetails.getString("SHAREPOINT_ENDPOINT");
        }
        boolean isRESTCallSuccess = false;
        String endPoint=null;
        try{
            RestAPIRequest restAPIRequest = new RestAPIRequest(environment.msGraph(), environment.msGraph() + "/v1.0/sites/root");
            restAPIRequest.setType(RestMethod.GET);

            AppCredential credential = CredentialManager.getAppCredentialFor(appDetails);
            RestAPIUtil.makeRequest(credential.getToken(restAPIRequest.getEndpoint()), result, restAPIRequest, appDetails.getLong("O365_ACCOUNT_ID"));
            endPoint = result.optString("webUrl") + "/";
            isRESTCallSuccess = true;
        } catch (Exception e){
            logger.log(Level.INFO, "Error while fetching tenant ID using API", e);
        }

        if(!isRESTCallSuccess) {
            String subDomain = appDetails.getString("O365_ACCOUNT");
            endPoint = environment.sharePoint();
            // Example: in AzureCloud, a tenant name made of "t" plus the cloud's suffix replaces
            // "{0}" with "t".
            if(env.equalsIgnoreCase("AzureCloud")){
                endPoint = endPoint.replace("{0}", subDomain.replace(".onmicrosoft.com", ""));
            } else if(env.equalsIgnoreCase("AzureChinaCloud")){
                endPoint = endPoint.replace("{0}", subDomain.replace(".partner.onmschina.cn", ""));
            } else if(env.equalsIgnoreCase("AzureGermanyCloud")){
                endPoint = endPoint.replace("{0}", subDomain.replace(".onmicrosoft.us", ""));
            }
        }
        // Storing the result on the cached entry lets later calls return before any network
        // request, until that cache entry is cleared.
        if(restApiCache.get(accountID)!=null) {
            restApiCache.get(accountID).put("SHAREPOINT_ENDPOINT", endPoint);
        }
        return endPoint;
    }
	 
}
