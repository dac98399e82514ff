/*
 * Runs troubleshooting checks for a connected tenant and turns each check's findings into
 * localized error text. execute parses the request and starts a TroubleShootingJob through an
 * executor. getEndpointsStatus, checkAppAccountPermissions and checkExchangeSession each collect
 * flag keys in a JSONObject and return only HAS_ERRORS and ERRORS. The permissions path runs
 * checkAzureADApp, which calls checkAppScopes, and then checkServiceAccount, which falls back from
 * Graph calls through getPermissions to PowerShell through getAccountPermissionsbyPS.
 * getErrorMessages maps a module's flag keys to messages through the static bundle rb, which only
 * execute assigns, so execute must have run before any messages are built.
 */
package com.calvodex.o365.server.troubleShooting;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.TokenCredentials;
import com.calvodex.o365.server.msrestapi.token.TokenVendor;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.microsoft.azure.AzureEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TroubleShootingHandler {

    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Shared by every call in the class. execute replaces it on each request with the requesting
     * user's bundle, and getErrorMessages reads whatever value was last set, so messages follow
     * the user of the most recent execute call.
     */
    static ADSResourceBundle rb;

    /**
     * Parses the DETAILS request parameter as JSON, adds the product and account name to
     * activityDetails, then builds and starts a troubleshooting job and returns its ID right after
     * start(). DETAILS must hold PREV_JOB_STATUS, TS_TYPE, TS_MODULE and ENVIRONMENT, because
     * getJSONArray, getInt and getString throw when a key is absent. O365_ACCOUNT_ID is optional.
     * activityDetails must carry USER_ID, which also selects the bundle stored in rb.
     */
    public static Long execute(HttpServletRequest request, JSONObject activityDetails) throws Exception {
        JSONObject details = new JSONObject(request.getParameter("DETAILS"));
        Long accountId = details.has("O365_ACCOUNT_ID") ? details.getLong("O365_ACCOUNT_ID") : null;
        rb = HDTAuthHandler.getDefaultADSResourceBundle(activityDetails.getLong("USER_ID"));
        activityDetails.put("PRODUCT_NAME", request.getParameter("PRODUCT_NAME"));
        // Both a missing ID (null) and -1 are treated as no account, so the accounts cache is
        // queried only for a real account ID.
        if (accountId != null && accountId != -1) {
            activityDetails.put("O365_ACCOUNT_NAME", Office365Handler.getAccountsCache(accountId).get("O365_ACCOUNT"));
        }
        // The array is stored as is. checkServiceAccount reads an array of this shape, taking the
        // latest entry whose MODULE is EXCHANGE_SESSION.
        activityDetails.put("PREV_JOB_STATUS", details.getJSONArray("PREV_JOB_STATUS"));
        TroubleShootingJob tsJob = new TroubleShootingJob("TroubleShooting", activityDetails.getLong("USER_ID"), accountId, details.getInt("TS_TYPE"), details.getString("TS_MODULE"), details.getString("ENVIRONMENT"));
        new TroubleShootingExecutor(tsJob, activityDetails).start();
        return tsJob.getJobId();
    }

    /**
     * Checks that the environment's endpoints answer an HTTP GET and reports the ones that do not.
     * The environment comes from the cached account when accountID is a real ID, otherwise from
     * the environment argument. Each URL gets up to two attempts. A status from 200 to 399 ends
     * the attempts, while a RestAPIException or SSLException marks the URL failed at once. An
     * exception outside the per-URL handling yields the generic unable-to-check message with
     * HAS_ERRORS true.
     */
    public static JSONObject getEndpointsStatus(int tsType, Long accountID, String environment) {
        String module = "ENDPOINT";
        JSONObject tsResult = null;
        JSONObject moduleErrors = null;
        try {
            logger.log(Level.INFO, "Troubleshooting Endpoint check. account ID " + accountID);
            String env = accountID != null && accountID != -1 ? Office365Handler.getAccountsCache(accountID).getString("AZURE_ENVIRONMENT") : environment;
            Environment envObj = Environment.getEnvironmentName(env);
            JSONArray endpoints = null;
            endpoints = new JSONArray()
                    .put(envObj.loginUrl())
                    .put(envObj.msGraph());
            // tsType 1 widens the check beyond login and Graph to the portal, exoRPSEndpoint and
            // token provider endpoints. For any environment other than Environment.azure it also
            // adds the management endpoint. Every other type checks only the first two.
            if (tsType == 1) {
                endpoints.put(envObj.portalEndpoint())
                        .put(envObj.exoRPSEndpoint())
                        .put(envObj.tokenProvider());

                // The comparison ignores case, so any casing of Environment.azure's name skips the
                // management endpoint.
                if (!env.equalsIgnoreCase(Environment.azure.getEnvironmentName())) {
                    endpoints.put(envObj.managementEndpoint());
                }
            }
            JSONArray failureEndpoints = new JSONArray();
            // Holds the distinct exception messages from status-500 RestAPIExceptions.
            // getErrorMessages prints each one followed by <br/> as the certificate problem list.
            ArrayList missingCerts = new ArrayList();
            moduleErrors = new JSONObject();
            // The policy value is in seconds and defaults to 10. It is multiplied by 1000 because
            // RequestConfig takes milliseconds, so the default gives 10000 ms each for connect,
            // connection lease and socket read.
            int cnxTimeout = (int) ProductHandler.getExecutionPolicy().optLong("REST_API_CONNECTION_TIMEOUT", 10);
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(cnxTimeout * 1000)
                    .setConnectionRequestTimeout(cnxTimeout * 1000)
                    .setSocketTimeout(cnxTimeout * 1000)
                    .build();
            for (int i = 0; i < endpoints.length(); i++) {
                String url = endpoints.getString(i);
                // Attempts are counted from 1, and the loop ends when the counter reaches 3, so a
                // URL gets at most two requests. Trace: a first failure raises the counter to 2
                // and retries; a second failure raises it to 3, records the URL and exits.
                byte endpointAttempt = 1;
                HttpResponse response = null;
                do {
                    // responseTime stays 0 when the request throws, so the logged time only means
                    // something for real responses.
                    Long startTime, responseTime = 0L;
                    try {
                        startTime = System.currentTimeMillis();
                        response = RequestHandler.makeRequest(url, null, "GET", null, null, null, config, true);
                        responseTime = System.currentTimeMillis() - startTime;
                    } catch (RestAPIException e) {
                        failureEndpoints.put(url);
                        if (e.getStatusCode() == 500 && !missingCerts.contains(e.getMessage())) {
                            missingCerts.add(e.getMessage());
                        }
                        logger.log(Level.INFO, e.getMessage(), e);
                        break;
                    } catch (SSLException e) {
                        failureEndpoints.put(url);
                        moduleErrors.put("SSL_EXCEPTION", true);
                        logger.log(Level.INFO, e.getMessage(), e);
                        break;
                    } catch (Exception e) {
                        if (url.equals(envObj.msGraph())) {
                            url += "v1.0/";
                        }
                        logger.log(Level.INFO, e.getMessage(), e);
                    }
                    if (response != null) {
                        StatusLine statusLine = response.getStatusLine();
                        logger.log(Level.INFO, "Troubleshooting endpoint accID {0}, URL= {1}, responseTime= {2} ms, status = {3}", new Object[]{accountID, url, responseTime, statusLine.toString()});
                        // Any status from 200 to 399 counts as reachable, so redirects pass. Any
                        // other status is retried once and then reported.
                        if (statusLine.getStatusCode() >= 200 && statusLine.getStatusCode() < 400) {
                            break;
                        }
                    }
                    endpointAttempt++;
                    if (endpointAttempt == 3) {
                        failureEndpoints.put(url);
                    }
                } while (endpointAttempt < 3);
            }
            // HAS_ERRORS depends only on failureEndpoints. SSL and certificate entries reach
            // ERRORS because each such case also added its URL there.
            tsResult = new JSONObject();
            if (failureEndpoints.length() > 0) {
                tsResult.put("HAS_ERRORS", true);
                moduleErrors.put("ENDPOINTS", failureEndpoints);
                if (missingCerts.size() > 0) {
                    moduleErrors.put("MISSING_CERTIFICATES", missingCerts);
                }
                tsResult.put("ERRORS", getErrorMessages(moduleErrors, module));
            } else {
                tsResult.put("HAS_ERRORS", false);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred during endpoint troubleshooting");
            logger.log(Level.INFO, e.getMessage(), e);
            tsResult = new JSONObject();
            tsResult.put("ERRORS", getErrorMessages(null, module));
            tsResult.put("HAS_ERRORS", true);
        }
        logger.log(Level.INFO, "Troubleshooting Endpoint check Ends for account ID " + accountID);
        // Only HAS_ERRORS and ERRORS leave the method. When no error array exists, optJSONArray
        // returns null, and JSONObject.put with a null value leaves ERRORS out.
        return new JSONObject()
                .put("HAS_ERRORS", tsResult.getBoolean("HAS_ERRORS"))
                .put("ERRORS", tsResult.optJSONArray("ERRORS"));
    }

    /**
     * Checks the app registration and the service account of one tenant account and returns
     * HAS_ERRORS plus localized ERRORS. It loads the account configuration and REST API rows. It
     * runs checkAzureADApp when an app row exists, then checkServiceAccount when the account has
     * an ACCOUNT_NAME; both write flags into tsResults. Each key added to tsResults marks a
     * problem whatever its value, so an empty map after both checks is the only no-error outcome.
     */
    public static JSONObject checkAppAccountPermissions(Long accountID, JSONArray prevJobStatus) {
        logger.log(Level.INFO, "Troubleshooting Permissions check starts... account = " + accountID);
        String module = "PERMISSIONS";
        JSONObject tsResults = null;
        try {
            List<String> tables = new ArrayList<>();
            tables.add("O365AccountConfiguration");
            tables.add("O365RestAPIDetails");
            DataObject dObj = CommonUtil.getPersistenceLite().get(tables, new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountID, QueryConstants.EQUAL));
            tsResults = new JSONObject();
            Row app = dObj.getRow("O365RestAPIDetails");
            Boolean hasAppToken = false;
            JSONObject appStatus = null,
                    applicationDetails = null,
                    accountDetails = null;
            // Without an app row, IS_APP_AVAILABLE is flagged; its false value does not matter,
            // since getErrorMessages tests only presence. The account table is then read again on
            // its own so the service account can still be checked.
            if (app == null) {
                tsResults.put("IS_APP_AVAILABLE", false);
                dObj = CommonUtil.getPersistenceLite().get("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountID, QueryConstants.EQUAL));
            }
            // When no account configuration row is found nothing else is checked, and the result
            // carries only the flags already set.
            if (!dObj.isEmpty()) {
                Row account = dObj.getRow("O365AccountConfiguration");
                accountDetails = account == null ? null : DBUtil.rowToJson(account);
                if (app != null) {
                    applicationDetails = DBUtil.rowToJson(app);
                    // checkAzureADApp returns the validation result with HAS_APP_TOKEN added, or
                    // null or an empty result when validation failed. That value is passed on
                    // unchanged, so checkServiceAccount can try the app token first.
                    appStatus = checkAzureADApp(accountDetails, applicationDetails, tsResults);
                    hasAppToken = appStatus != null && appStatus.length() >= 1 ? appStatus.getBoolean("HAS_APP_TOKEN") : false;
                }
                // The account counts as configured only when its row exists and ACCOUNT_NAME is
                // not null. Otherwise IS_ACCOUNT_AVAILABLE is flagged and the account checks are
                // skipped.
                Boolean isServiceAccountAvailable = accountDetails == null ? false : account.get("ACCOUNT_NAME") != null;
                if (isServiceAccountAvailable == false) {
                    tsResults.put("IS_ACCOUNT_AVAILABLE", false);
                } else {
                    checkServiceAccount(accountDetails, appStatus, prevJobStatus, tsResults);
                }
            }
            // The presence of any key decides HAS_ERRORS. The whole tsResults map, including
            // HAS_ERRORS itself, then goes to getErrorMessages, which ignores keys it does not
            // know.
            if (tsResults.isEmpty()) {
                tsResults.put("HAS_ERRORS", false);
            } else {
                tsResults.put("HAS_ERRORS", true);
                tsResults.put("ERRORS", getErrorMessages(tsResults, module));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred during Application,service account troubleshooting for accountID:" + accountID);
            logger.log(Level.INFO, e.getMessage(), e);
            tsResults = new JSONObject();
            tsResults.put("ERRORS", getErrorMessages(null, module));
            tsResults.put("HAS_ERRORS", true);
        }
        logger.log(Level.INFO, "Troubleshooting Permissions check Ends. account ID=" + accountID + " Result = " + tsResults.optJSONArray("ERRORS"));
        return new JSONObject()
                .put("HAS_ERRORS", tsResults.getBoolean("HAS_ERRORS"))
                .put("ERRORS", tsResults.optJSONArray("ERRORS"));
    }

    /**
     * Validates the app registration and records problems in tsResults: validation and token
     * errors, missing redirect URIs, missing API scopes, scopes without admin consent, and missing
     * directory roles of the app's service principal. It returns the validation result extended
     * with HAS_APP_TOKEN, plus the scope keys from checkAppScopes when APP_DETAILS is present.
     * IS_APP_CHECK_FAILED is set when that result is null or empty. Tokens come from two paths:
     * the validation's GRAPH_TOKEN and a separate client-secret app token. The later checks run
     * when either token exists.
     */
    public static JSONObject checkAzureADApp(JSONObject accountDetails, JSONObject applicationDetails, JSONObject tsResults) throws Exception {
        JSONObject appStatus = null;
        Boolean hasAppToken = false, hasCliSecretToken = false;
        // An absent AZURE_ENVIRONMENT falls back to "AzureCloud". The same string drives the
        // token, endpoint and config lookups below.
        String environment = accountDetails.optString("AZURE_ENVIRONMENT", "AzureCloud");
        try {
            appStatus = AzureADTenantConfiguration.validateAzureApp(accountDetails.optString("O365_ACCOUNT", null),
                    applicationDetails.optString("APPLICATION_ID", null),
                    applicationDetails.optString("APPLICATION_OBJECT_ID", null),
                    applicationDetails.optString("APPLICATION_SECRET", null),
                    environment,
                    applicationDetails.optString("APPLICATION_CERTIFICATE", null),
                    applicationDetails.optString("APPLICATION_CERTIFICATE_PWD", null),
                    false);
            // The Graph token counts only when GRAPH_TOKEN holds an access_token; a GRAPH_TOKEN
            // without one leaves hasAppToken false.
            hasAppToken = appStatus != null && appStatus.has("GRAPH_TOKEN") && appStatus.getJSONObject("GRAPH_TOKEN").has("access_token");
            String msGraph = Environment.getEnvironmentName(environment).msGraph();
            JSONObject clientSecretToken = TokenVendor.getAppToken(accountDetails.optString("O365_ACCOUNT", null), applicationDetails.optString("APPLICATION_ID", null), applicationDetails.optString("APPLICATION_SECRET", null), msGraph, environment);
            // getAppToken reports failure through an ERROR_MSG key rather than an exception, so
            // the key's absence is read as success.
            hasCliSecretToken = !clientSecretToken.has("ERROR_MSG");
            // graph token and client secret token failure error is different
            if ((appStatus.optBoolean("HAS_CLIENT_SECRET_ERROR", false) == false) && !hasCliSecretToken && !(appStatus.has("ERROR_CODE") && appStatus.has("ERROR_CODE") && appStatus.optInt("ERROR_CODE") == clientSecretToken.getInt("ERROR_CODE"))) {
                tsResults.put("APP_CLIENT_SECRET_ERROR_MSG", clientSecretToken.getString("ERROR_MSG"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        if (appStatus != null && appStatus.length() >= 1) {
            if (appStatus.has("ERROR_MSG")) {
                // -90004 is reported as an invalid app object ID and -90003 is not reported. Any
                // other code keeps its ERROR_MSG, which getErrorMessages later resolves as a key.
                if ((int) appStatus.get("ERROR_CODE") == -90004) {
                    tsResults.put("INVALID_OBJECT_ID", true);
                } else if ((int) appStatus.get("ERROR_CODE") != -90003) {
                    tsResults.put("APP_ERROR_MSG", appStatus.getString("ERROR_MSG"));
                }
            }
            if (!appStatus.has("APP_DETAILS") && hasCliSecretToken) { // Fetch the app details again when missing but a client secret token is available
                // This second call passes true as its last argument and replaces appStatus
                // entirely. The error flags read from the first result above are not re-evaluated.
                appStatus = AzureADTenantConfiguration.validateAzureApp(accountDetails.optString("O365_ACCOUNT", null),
                        applicationDetails.optString("APPLICATION_ID", null),
                        applicationDetails.optString("APPLICATION_OBJECT_ID", null),
                        applicationDetails.optString("APPLICATION_SECRET", null),
                        environment,
                        applicationDetails.optString("APPLICATION_CERTIFICATE", null),
                        applicationDetails.optString("APPLICATION_CERTIFICATE_PWD", null),
                        true);
            }
            // HAS_APP_TOKEN is written onto whichever result is current, so the caller sees it
            // even after the second validation replaced appStatus.
            appStatus.put("HAS_APP_TOKEN", hasAppToken || hasCliSecretToken);
            if (appStatus.has("APP_DETAILS")) {
                // Application reply Url check
                try {
                    JSONObject appResp = appStatus.getJSONObject("APP_DETAILS");
                    if (appResp.has("appId")) {
                        JSONArray missingReplyURLs = new JSONArray();
                        JSONArray replyURLS = AzureADTenantConfiguration.getReplyURLs(environment);
                        // The redirect URIs are compared as the text of the JSON array. A required
                        // URL passes whenever it occurs, ignoring case, as a substring anywhere in
                        // that text.
                        String appURLString = appResp.getJSONObject("web").getJSONArray("redirectUris").toString();
                        JSONObject connectionDetails = ProductHandler.getConnectionSettings();
                        Boolean isSSLEnabled = connectionDetails.optBoolean("SSL");
                        // port is the configured HTTPS port when SSL is on and the HTTP port
                        // otherwise; only the https branch below uses it.
                        String port = isSSLEnabled ? connectionDetails.optString("HTTPS", null) : connectionDetails.optString("HTTP", null);
                        for (int i = 0; i < replyURLS.length(); i++) {
                            String requiredURL = replyURLS.optString(i, null);
                            // considering port not mentioned in redirect uri as a pass case considering it runs on default port
                            if (requiredURL != null && !StringUtils.containsIgnoreCase(appURLString, requiredURL)) {
                                if (requiredURL.startsWith("http://localhost")) {
                                    //check with port number
                                    if (!isSSLEnabled) {
                                        // The path after "localhost[:port]/" may come with any
                                        // port or none in the app's URIs.
                                        String path = requiredURL.split("localhost(:\\d+)?/")[1];
                                        Pattern pattern = Pattern.compile("http://localhost:?\\d{0,5}/" + path, Pattern.CASE_INSENSITIVE);
                                        Matcher matcher = pattern.matcher(appURLString);
                                        if (!matcher.find()) {
                                            missingReplyURLs.put(replyURLS.getString(i));
                                        }
                                    }
                                } else if (requiredURL.startsWith("https://localhost")) {
                                    if (isSSLEnabled) {
                                        String path = requiredURL.split("localhost(:\\d+)?/")[1];
                                        if (!StringUtils.containsIgnoreCase(appURLString, "https://localhost:" + port + "/" + path)) {
                                            missingReplyURLs.put(replyURLS.getString(i));
                                        }
                                    }
                                } else {
                                    missingReplyURLs.put(replyURLS.getString(i));
                                }
                            }
                        }
                        // Missing URLs are stored as the original required strings from the
                        // config, not as port-adjusted forms.
                        if (missingReplyURLs.length() > 0) {
                            logger.log(Level.INFO, "MISSING REPLY URLS " + missingReplyURLs);
                            tsResults.put("MISSING_REPLY_URLS", missingReplyURLs);
                        }
                    } else {
                        logger.log(Level.INFO, "Application reply URI Check Failed");
                        // A result without appId means the reply URL check could not run. The
                        // flag's false value does not matter; its presence yields the check-failed
                        // message.
                        tsResults.put("APP_REPLYURL_CHECK_ERROR", false);
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "Application reply URI Check Exception : ", e);
                    tsResults.put("APP_REPLYURL_CHECK_ERROR", false);
                }

                // Application API permission check
                checkAppScopes(appStatus, environment);
                // checkAppScopes has just put ALL_SCOPES, ESSENTIAL_SCOPES, SERVICE_SCOPES and
                // possibly MISSING_SCOPES on appStatus. MISSING_SCOPES can be present but empty
                // after its product-specific removals, hence the length test. If checkAppScopes
                // throws, nothing below runs and the exception reaches the catch in
                // checkAppAccountPermissions, which reports only the generic message.
                if (appStatus.has("MISSING_SCOPES") && appStatus.getJSONArray("MISSING_SCOPES").length() > 0) {
                    JSONArray missingScopes = appStatus.getJSONArray("MISSING_SCOPES");
                    String allScopes = appStatus.getString("ALL_SCOPES");
                    // scope_vs_min_scope maps a scope ID to lists of alternative scopes, keyed by
                    // "all" or an environment name. A missing scope is accepted when every scope
                    // in a matching list appears in ALL_SCOPES.
                    JSONObject minScopes = AzureADTenantConfiguration.getConfigProps().getJSONObject("scope_vs_min_scope");
                    // essentialScopes is the array stored in appStatus when present, so scopes
                    // added below also feed the consent check. essentialScopeList is built once
                    // here and does not see those additions.
                    JSONArray essentialScopes = appStatus.has("ESSENTIAL_SCOPES") ? appStatus.getJSONArray("ESSENTIAL_SCOPES") : new JSONArray();
                    List<String> essentialScopeList = CollectionUtil.jsonArrayToList(essentialScopes);
                    // The US Government environment looks up its alternatives under
                    // Environment.azure's name.
                    String envScopeKey = environment.equals(Environment.azureUsGovernment.getEnvironmentName()) ? Environment.azure.getEnvironmentName() : environment;
                    for (int i = 0; i < missingScopes.length(); i++) {
                        String missingScope = missingScopes.getString(i);
                        if (minScopes.has(missingScope)) {
                            JSONObject equivalentScopes = minScopes.getJSONObject(missingScope);
                            Boolean hasEquivalentScopes = false;
                            // Only the "all" key and the environment key are evaluated. The first
                            // such list containing a scope absent from ALL_SCOPES ends the search
                            // with hasEquivalentScopes false.
                            for (String key : equivalentScopes.keySet()) {
                                if (key.equals("all") || key.equals(envScopeKey)) {
                                    JSONArray arr = equivalentScopes.getJSONArray(key);
                                    for (int j = 0; j < arr.length(); j++) {
                                        if (!allScopes.contains(arr.getString(j))) {
                                            hasEquivalentScopes = false;
                                            break;
                                        } else {
                                            if (!essentialScopeList.contains(arr.getString(j))) {
                                                essentialScopes.put(arr.getString(j));
                                            }
                                            hasEquivalentScopes = true;
                                        }
                                    }
                                }
                                // Avoid checking for remaining key if any checked key list fails
                                if (!hasEquivalentScopes && (key.equals("all") || key.equals(envScopeKey))) {
                                    break;
                                }
                            }
                            // Removing at i and stepping i back keeps the loop on the element that
                            // slid into slot i. Example: for missing [A, B] where A is covered, A
                            // is removed, i drops from 0 to -1, and the increment returns it to 0,
                            // which is now B.
                            if (hasEquivalentScopes) {
                                missingScopes.remove(i);
                                i--;
                            }
                        }
                    }
                    // Only uncovered scopes reach tsResults. When all were covered the key is
                    // removed, so no missing-scope error is raised.
                    if (missingScopes.length() > 0) {
                        tsResults.put("MISSING_SCOPES", missingScopes);
                    } else {
                        tsResults.remove("MISSING_SCOPES");
                    }
                }

                // Consent is checked when either token exists, but the lookup below always reads
                // GRAPH_TOKEN. If that object is absent, getJSONObject throws and the catch sets
                // SCOPES_CONSENT_CHECK_ERROR.
                if (hasAppToken || hasCliSecretToken) {
                    // Application Scope consent check
                    try {
                        JSONArray scopesWithoutConsent = new JSONArray();
                        if (appStatus.has("ESSENTIAL_SCOPES")) {
                            JSONArray essentialScopes = appStatus.optJSONArray("ESSENTIAL_SCOPES");
                            // APP_ID and ENVIRONMENT are placed on appStatus just before the whole
                            // object is passed to getAdminConsentStatus.
                            appStatus.put("APP_ID", applicationDetails.optString("APPLICATION_ID", null));
                            appStatus.put("ENVIRONMENT", environment);
                            JSONArray appRoleAssignments = AzureADTenantConfiguration.getAdminConsentStatus(appStatus, appStatus.getJSONObject("GRAPH_TOKEN").getString("access_token"));
                            // A null assignments result means consent could not be read. It is
                            // reported as a check error, not as missing consent.
                            if (appRoleAssignments != null) {
                                JSONArray serviceVsScopes = appStatus.getJSONArray("SERVICE_SCOPES");
                                JSONObject defaultAppScopeIDvsName = AzureADTenantConfiguration.getConfigProps().getJSONObject("app_scope_names");
                                for (int i = 0; i < essentialScopes.length(); i++) {
                                    String id = essentialScopes.getString(i);
                                    String resourceAppID = null;
                                    // The owning resource app is found by a substring search of
                                    // each service's scope list text. If no service lists the ID,
                                    // resourceAppID stays null and the JSON below carries the text
                                    // "null".
                                    for (int j = 0; j < serviceVsScopes.length(); j++) {
                                        JSONObject service = serviceVsScopes.getJSONObject(j);
                                        String scopes = service.getJSONArray("scopes").toString();
                                        if (scopes.contains(id)) {
                                            resourceAppID = service.getString("resourceAppId");
                                            break;
                                        }
                                    }
                                    // Each essential scope is tested alone, as a one-entry
                                    // requiredResourceAccess array of type Role. Each scope
                                    // without consent is listed by its display name from
                                    // app_scope_names.
                                    JSONObject scope = new JSONObject("{ \"resourceAppId\": \"" + resourceAppID + "\", \"resourceAccess\": [ { \"id\":\"" + id + "\", \"type\": \"Role\" } ] }");
                                    if (!AzureADTenantConfiguration.checkAppRoleAssignments(appRoleAssignments, new JSONArray().put(scope))) {
                                        scopesWithoutConsent.put(defaultAppScopeIDvsName.get(id));
                                    }
                                }
                            } else {
                                tsResults.put("SCOPES_CONSENT_CHECK_ERROR", false);
                            }
                            if (scopesWithoutConsent.length() > 0) {
                                tsResults.put("MISSING_CONSENT_SCOPES", scopesWithoutConsent);
                            }
                        } else {
                            tsResults.put("SCOPES_CONSENT_CHECK_ERROR", false);
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "AppConsentCheck Exception : ", e);
                        tsResults.put("SCOPES_CONSENT_CHECK_ERROR", false);
                    }
                }

                // Application AD Roles check
                if (hasAppToken || hasCliSecretToken) {
                    try {
                        // The service principal lookup also needs GRAPH_TOKEN. A null principal ID
                        // is turned into an exception so that, like any other failure here, it
                        // sets APP_ROLE_CHECK_ERROR.
                        String token = appStatus.getJSONObject("GRAPH_TOKEN").getString("access_token");
                        String appId = appStatus.getJSONObject("APP_DETAILS").getString("appId");
                        String servicePrincipalID = AzureADTenantConfiguration.getServicePrincipalID(appId, token, Environment.getEnvironmentName(environment).msGraph());
                        if (servicePrincipalID == null) {
                            throw new Exception("ServicePrincipalID is empty");
                        }
                        // memberOf filtered to directoryRole with $select=roleTemplateId yields
                        // template IDs, which getPermissions extracts by that field name.
                        String servicePrincipalEndpoint = Environment.getEnvironmentName(environment).msGraph() + "v1.0/servicePrincipals/" + servicePrincipalID + "/memberOf/microsoft.graph.directoryRole?$select=roleTemplateId";
                        Set<String> roles = CollectionUtil.jsonArrayToHashSet(getPermissions(servicePrincipalEndpoint, token, "roleTemplateId"));
                        JSONArray requiredAppRoles = AzureADTenantConfiguration.getConfigProps().getJSONArray("app_role_templates");
                        JSONObject rolesVsName = AzureADTenantConfiguration.getConfigProps().getJSONObject("account_role_templates_names");
                        JSONArray missingAppRoles = new JSONArray();

                        // Each template in app_role_templates that the principal does not hold is
                        // reported by its name from account_role_templates_names. A template with
                        // no name there makes getString throw, which ends in APP_ROLE_CHECK_ERROR.
                        for (int i = 0; i < requiredAppRoles.length(); i++) {
                            String roleTemplateID = requiredAppRoles.getString(i);
                            if (!roles.contains(roleTemplateID)) {
                                missingAppRoles.put(rolesVsName.getString(roleTemplateID));
                            }
                        }
                        if (missingAppRoles.length() > 0) {
                            tsResults.put("MISSING_APP_ROLES", missingAppRoles);
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Troubleshooting App Role check Exception : ", e);
                        tsResults.put("APP_ROLE_CHECK_ERROR", false);
                    }
                }
            }
        } else {
            // The caller then receives null or the empty result, and checkAppAccountPermissions
            // treats the app as having no token.
            tsResults.put("IS_APP_CHECK_FAILED", true);
        }
        return appStatus;
    }

    /**
     * Compares the app's requiredResourceAccess with the configured default scopes for the
     * environment. It stores ESSENTIAL_SCOPES, ALL_SCOPES and SERVICE_SCOPES on appDetails, plus
     * MISSING_SCOPES when any scope is missing. Environment.azure selects "default",
     * Environment.azureChina selects "AzureChinaCloud", and every other value selects
     * "AzureGermanyCloud". Presence is tested by substring over the JSON text of
     * requiredResourceAccess, so a scope ID counts as granted if it appears anywhere in it.
     * APP_DETAILS must hold requiredResourceAccess or the method throws.
     */
    public static void checkAppScopes(JSONObject appDetails, String environment) throws Exception {
        String key = environment.equals(Environment.azure.getEnvironmentName()) ? "default"
                : environment.equals(Environment.azureChina.getEnvironmentName()) ? "AzureChinaCloud" : "AzureGermanyCloud";
        JSONArray defaultAppScopes = AzureADTenantConfiguration.getConfigProps().getJSONObject("app_scope_and_roles").getJSONArray(key);
        JSONArray serviceVSScopes = new JSONArray();
        // SERVICE_SCOPES reduces each configured resource to {resourceAppId, scopes}, keeping only
        // the scope IDs. checkAzureADApp later searches it to find which resource owns a scope.
        for (int i = 0; i < defaultAppScopes.length(); i++) {
            JSONArray temp = defaultAppScopes.getJSONObject(i).getJSONArray("resourceAccess");
            String resourceAppId = defaultAppScopes.getJSONObject(i).getString("resourceAppId");
            JSONArray serviceScopes = new JSONArray();
            for (int j = 0; j < temp.length(); j++) {
                serviceScopes.put(temp.getJSONObject(j).get("id"));
            }
            serviceVSScopes.put(new JSONObject().put("resourceAppId", resourceAppId).put("scopes", serviceScopes));
        }
        String appScopes = appDetails.getJSONObject("APP_DETAILS").getJSONArray("requiredResourceAccess").toString();
        JSONArray missingScopes = new JSONArray();
        JSONArray availableScopeIDs = new JSONArray();
        // Each configured scope ends up in exactly one of missingScopes or availableScopeIDs.
        for (int i = 0; i < serviceVSScopes.length(); i++) {
            JSONArray requiredScopes = serviceVSScopes.getJSONObject(i).getJSONArray("scopes");
            for (int j = 0; j < requiredScopes.length(); j++) {
                String scope = requiredScopes.getString(j);
                if (!appScopes.contains(scope)) {
                    missingScopes.put(scope);
                } else {
                    availableScopeIDs.put(scope);
                }
            }
        }
        // The running product name is compared ignoring case, and this one flag drives the
        // removals from both lists.
        Boolean isMSP = ProductHandler.productName.equalsIgnoreCase("CalvoDex M365 Security Plus");
        if (missingScopes.length() > 0) {
            // missingScopes is stored before the removals, but it is the same array, so the
            // removals still show in MISSING_SCOPES and can leave it empty.
            appDetails.put("MISSING_SCOPES", missingScopes);
            // these two scopes are not checked for Security Plus
            if (isMSP) {
                JSONUtil.removeElementFromArray(missingScopes, "3b55498e-47ec-484f-8136-9013221c06a9", false);
                JSONUtil.removeElementFromArray(missingScopes, "62a82d76-70ea-41e2-9197-370581804d09", false);
            }
        }

        // The same two IDs are dropped from the available list too, so the consent check never
        // covers them for that product.
        if (isMSP) {
            JSONUtil.removeElementFromArray(availableScopeIDs, "3b55498e-47ec-484f-8136-9013221c06a9", false);
            JSONUtil.removeElementFromArray(availableScopeIDs, "62a82d76-70ea-41e2-9197-370581804d09", false);
        }
        // Delegated scopes listed in the config are removed from the essential list, so the
        // Role-type consent check in checkAzureADApp skips them.
        if (AzureADTenantConfiguration.getConfigProps().has("delegated_scopes")) {
            JSONArray delegatedScopes = AzureADTenantConfiguration.getConfigProps().getJSONArray("delegated_scopes");
            for (int i = 0; i < delegatedScopes.length(); i++) {
                JSONUtil.removeElementFromArray(availableScopeIDs, delegatedScopes.get(i), false);
            }
        }
        appDetails.put("ESSENTIAL_SCOPES", availableScopeIDs);
        appDetails.put("ALL_SCOPES", appScopes);
        appDetails.put("SERVICE_SCOPES", serviceVSScopes);
    }

    /**
     * Authenticates the service account and checks its directory roles, adding flags to tsResults
     * and returning that same object. Roles are fetched in order: through the app token via Graph,
     * through a user token via Graph, then through PowerShell. Each step runs only while no roles
     * have been found, and the last two only when the account authenticated. If Global
     * Administrator is found, no other role is required; otherwise each configured role template
     * the account lacks is listed.
     */
    public static JSONObject checkServiceAccount(JSONObject accountDetails, JSONObject appStatus, JSONArray prevJobStatus, JSONObject tsResults) throws Exception {
        String environment = accountDetails.optString("AZURE_ENVIRONMENT", "AzureCloud");
        String tenant = accountDetails.getString("O365_ACCOUNT");
        Boolean hasAppToken = appStatus != null && appStatus.length() > 0 ? appStatus.getBoolean("HAS_APP_TOKEN") : false;
        Boolean isAccountAuthenticated = false;
        JSONObject accountInfo = null, defaultRoleIDvsName = null;
        Long accountID = accountDetails.getLong("O365_ACCOUNT_ID");
        List<String> accountRoles = null;
        String token = null;
        JSONArray roles = null;
        Boolean APIPermissionCheck = false;
        Environment env = Environment.getEnvironmentName(environment);
        // The URL is built from ACCOUNT_NAME and selects only roleTemplateId, so both Graph paths
        // return template IDs rather than names.
        String accRolesUrl = env.msGraph() + "v1.0/users/" + accountDetails.optString("ACCOUNT_NAME", null) + "/memberOf/microsoft.graph.directoryRole?$select=roleTemplateId";
        // Get the account info
        try {
            // An exception leaves accountInfo null, which selects the previous-job fallback below
            // rather than a failure flag.
            accountInfo = AzureADTenantConfiguration.authenticateUser(accountDetails.optString("ACCOUNT_NAME", null), accountDetails.optString("PASSWORD", null), environment, tenant);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        // Code 50126 counts toward IS_MFA_ACCOUNT only when the account is marked IS_MFA_ENABLED;
        // 50076 and 50079 always count. In this branch isAccountAuthenticated stays false, so
        // ACCOUNT_AUTHENTICATED is flagged as well.
        if (accountInfo != null && accountInfo.has("ERROR_CODE") && ((accountInfo.getInt("ERROR_CODE") == 50126 && accountDetails.optBoolean("IS_MFA_ENABLED", false))
                || accountInfo.getInt("ERROR_CODE") == 50076 || accountInfo.getInt("ERROR_CODE") == 50079)) {
            tsResults.put("IS_MFA_ACCOUNT", true);
        } else if (accountInfo == null) {
            // The scan runs from the end so the latest EXCHANGE_SESSION entry wins, and its
            // IS_SUCCESS (default false) is used as the authentication result. With no such entry
            // the account counts as unauthenticated. Each entry needs a MODULE string, or
            // getString throws.
            for (int i = prevJobStatus.length() - 1; i >= 0; i--) {
                JSONObject moduleStatus = prevJobStatus.getJSONObject(i);
                if (moduleStatus.getString("MODULE").equals("EXCHANGE_SESSION")) {
                    isAccountAuthenticated = moduleStatus.optBoolean("IS_SUCCESS", false);
                    break;
                }
            }
        } else if (isAccountAuthenticated == false && accountInfo.has("ERROR_CODE") && accountInfo.getInt("ERROR_CODE") != -99) {
            tsResults.put("IS_ACC_ALL_AUTH_FAILED", accountInfo.optString("ERROR_MSG"));
        } else {
            isAccountAuthenticated = true;
        }
        // ACCOUNT_AUTHENTICATED is flagged in every failed case, including the MFA case. It later
        // stops the no-modules wording from being chosen.
        if (isAccountAuthenticated == false) {
            tsResults.put("ACCOUNT_AUTHENTICATED", false);
        }

        // Get the service account roles
        //1. service account roles with app Token
        if (hasAppToken) {
            token = appStatus.getJSONObject("GRAPH_TOKEN").getString("access_token");
            if (token != null) {
                try {
                    // A non-200 reply makes getPermissions return null, which lets the next path
                    // try. An exception is logged and has the same effect.
                    roles = getPermissions(accRolesUrl, token, "roleTemplateId");
                    APIPermissionCheck = true;
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception occurred while checking service account permissions using App Token : ", e);
                }
            }
        }

        //2. service account roles with user token
        if (roles == null && isAccountAuthenticated == true) {
            try {
                logger.log(Level.FINE, "checking service account permissions with user token");
                String tokenClassName = "com.calvodex.o365.server.msrestapi.WrappedUserTokenCredentials";
                // The user token class is loaded by name and built from the account's cached REST
                // API details, a null AzureEnvironment and true. getToken is then asked for the
                // Graph resource of the account's environment.
                TokenCredentials tokenObject = (TokenCredentials) Class.forName(tokenClassName).getConstructor(JSONObject.class, AzureEnvironment.class, boolean.class).newInstance(MSRestAPIHandler.getRestApiCache(accountID), null, true);
                token = tokenObject.getToken(env.msGraph());
                if (token != null) {
                    roles = getPermissions(accRolesUrl, token, "roleTemplateId");
                    APIPermissionCheck = true;
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception occurred while checking service account permissions using User Token : ", e);
            }
        }

        //3. service account roles with PS 
        if (roles == null && isAccountAuthenticated == true) {
            try {
                logger.log(Level.FINE, "checking service account permissions with powershell");
                // PowerShell returns role names rather than template IDs. APIPermissionCheck, set
                // only on the Graph paths, tells the mapping below which form roles holds.
                roles = getAccountPermissionsbyPS(accountID, tsResults);
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception occurred while checking service account permissions using powershell: ", e);
            }
        }

        // Verify the required roles present for service account
        if (roles != null) {
            defaultRoleIDvsName = AzureADTenantConfiguration.getConfigProps().getJSONObject("account_role_templates_names");
            accountRoles = new ArrayList<>();
            // PowerShell names are used as they are, while Graph template IDs are translated. IDs
            // with no entry in account_role_templates_names are dropped.
            if (!APIPermissionCheck) {
                accountRoles = CollectionUtil.jsonArrayToList(roles);
            } else {
                // API results hold role template IDs; map the known ones to role names
                for (int i = 0; i < roles.length(); i++) {
                    String role = roles.getString(i);
                    if (defaultRoleIDvsName.has(roles.getString(i))) {
                        role = defaultRoleIDvsName.getString(roles.getString(i));
                        accountRoles.add(role);
                    }
                }
            }
            JSONArray missingRoles = new JSONArray();
            // Global Administrator, matched by name, skips the role check and leaves missingRoles
            // empty. Example: roles ["Global Administrator"] give no flag, while roles ["X"] give
            // every configured role name except X.
            if (!accountRoles.contains("Global Administrator")) {
                JSONArray roleIDs = AzureADTenantConfiguration.getConfigProps().getJSONArray("account_role_templates");
                for (int i = 0; i < roleIDs.length(); i++) {
                    String roleName = defaultRoleIDvsName.getString((String) roleIDs.get(i));
                    if (!accountRoles.contains(roleName)) {
                        missingRoles.put(roleName);
                    }
                }
            }
            if (missingRoles.length() > 0) {
                tsResults.put("ACCOUNT_MISSING_ROLES", missingRoles);
            }
        } else {
            // Null roles after all three paths mean the roles were never read, which is reported
            // as ACCOUNT_PERMISSION_CHECK_FAILED.
            tsResults.put("ACCOUNT_PERMISSION_CHECK_FAILED", true);
        }

        return tsResults;
    }

    /**
     * Sends a GET with the given token and, only for status 200, returns the permissionKey field
     * of each object in the response's value array. Any other status gives null, and a value entry
     * without that field throws. Only this one response is read.
     */
    public static JSONArray getPermissions(String url, String token, String permissionKey) throws Exception {
        JSONArray roles = null;
        HttpResponse response = RequestHandler.makeRequest(url, token, "GET");
        if (response.getStatusLine().getStatusCode() == 200) {
            JSONArray rolesArray = new JSONObject(EntityUtils.toString(response.getEntity())).getJSONArray("value");
            roles = new JSONArray();
            for (int i = 0; i < rolesArray.length(); i++) {
                roles.put(rolesArray.getJSONObject(i).getString(permissionKey));
            }
        }
        return roles;
    }

    // Quotes a value as a PowerShell single-quoted string literal
    private static String toPSLiteral(String value) {
        // Each of the four single-quote characters is doubled, which PowerShell reads as one
        // literal quote inside a single-quoted string, and the whole value is then wrapped in
        // single quotes. Example: ab'c becomes 'ab''c'.
        return "'" + value.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1") + "'";
    }

    /**
     * Reads the service account's role names through PowerShell. It uses a SessionType.MSOL
     * session when HAS_MSOL_MODULE is set, and otherwise a SessionType.AZURE session when
     * HAS_AZUREAD_MODULE is set. Each script lists every directory role, fetches its members and
     * keeps the names of roles whose members include the account. With neither module,
     * NO_PS_MODULES is flagged and null is returned. With a module but no data, null is returned
     * without a flag.
     */
    public static JSONArray getAccountPermissionsbyPS(Long accountID, JSONObject tsResults) throws Exception {
        JSONArray roles = null;
        O365CredentialProvider.O365Credential credentials = Office365Handler.getCredential(accountID);
        NativeException nativeException = new NativeException();
        List data = null;
        Boolean hasRequiredModule = false;
        if (Office365Handler.getEnvironmentDetails().optBoolean("HAS_MSOL_MODULE")) {
            hasRequiredModule = true;
            O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, true, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.MSOL});
            String command = "$userID = Get-MsolUser -UserPrincipalName %UPN%|select ObjectID; $Allroles = Get-MsolRole; $roles=@(); Foreach($role in $Allroles)"
                    + " { $members =@(); $members = Get-MsolRoleMember -All -RoleObjectId $role.ObjectId|select ObjectId; if($members.ObjectId -contains $userID.ObjectId) { $roles += New-Object -TypeName psobject -Property @{Role=$role.Name};"
                    + " } } $roles;";
            // The user name from the stored credential is inserted through toPSLiteral, so it
            // reaches the script as one single-quoted string.
            command = command.replace("%UPN%", toPSLiteral(credentials.getUsername()));
            data = PSNativeHandler.execMSOnlineCommandSyncList(command, new String[]{"role"}, sessionInfo, nativeException);
        } else if (Office365Handler.getEnvironmentDetails().optBoolean("HAS_AZUREAD_MODULE")) {
            hasRequiredModule = true;
            O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, true, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.AZURE});
            String command = "$userID = Get-AzureADUser -ObjectId  %UPN%|select ObjectId; $Allroles = Get-AzureADDirectoryRole; $roles=@();"
                    + " Foreach($role in $Allroles) { $members =@(); $members = Get-AzureADDirectoryRoleMember -ObjectId $role.ObjectId; "
                    + "if($members.ObjectId -contains $userID.ObjectId) { $roles += New-Object -TypeName psobject -Property @{Role=$role.DisplayName}"
                    + " } } $roles;";
            command = command.replace("%UPN%", toPSLiteral(credentials.getUsername()));
            data = PSNativeHandler.execAzureADCommandSyncList(command, new String[]{"role"}, sessionInfo, nativeException);
        }
        // Each returned row is a Hashtable read by the key "role", and the rows are converted in
        // order into a JSON array of names.
        if (data != null) {
            Iterator<Hashtable> itr = data.iterator();
            roles = new JSONArray();
            while (itr.hasNext()) {
                roles.put((String) itr.next().get("role"));
            }
        } else if (!hasRequiredModule) {
            tsResults.put("NO_PS_MODULES", true);
        }
        return roles;
    }

    /**
     * Tries to acquire an EXCHANGE session with the account's credential for the default admin
     * user and returns HAS_ERRORS plus localized ERRORS. Success means a session was acquired, or
     * that getFreeSession for EXCHANGE returned -1. Any session acquired here is released in
     * finally, whatever the outcome.
     */
    public static JSONObject checkExchangeSession(Long accountID) {
        logger.log(Level.INFO, "Troubleshooting Exchange session check starts... account ID =" + accountID);
        String module = "EXCHANGE_SESSION";
        JSONObject tsResult = null;
        Boolean isSuccess = false;
        O365SessionHandler.SessionInfo sessionInfo = null;
        Object exoModuleStatus = null;
        try {
            O365CredentialProvider.O365Credential credential = Office365Handler.getCredential(accountID, RoleHandler.getDefaultAdminUserId());
            tsResult = new JSONObject();
            if (credential != null) {
                try {
                    exoModuleStatus = credential.getProperty("V2_MODULE_SUCCESS");
                    logger.log(Level.INFO, "TroubleShooting Current Exo module status=" + exoModuleStatus + " accID=" + accountID);
                    // V2_MODULE_SUCCESS is set to true on the credential when it is null or false,
                    // before the session is requested, and it is not reset afterwards.
                    if (exoModuleStatus == null || !(Boolean) exoModuleStatus) {
                        credential.setProperty("V2_MODULE_SUCCESS", true);
                    }
                    sessionInfo = PSNativeHandler.acquireSessions(credential, true, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.EXCHANGE});
                    // The || short-circuits, so getFreeSession is called only when acquireSessions
                    // returned null.
                    isSuccess = sessionInfo != null || credential.getFreeSession(O365SessionHandler.SessionType.EXCHANGE, true) == -1;
                } catch (NativeException ne) {
                    // A native failure carrying NATIVE_ERROR_MESSAGE is mapped to an EXO message
                    // key. When that mapping returns null no key is set, and HAS_ERRORS still
                    // becomes true with an empty ERRORS list.
                    JSONObject nativeErrorMessage = ne.getErrorMessage();
                    if (nativeErrorMessage != null && nativeErrorMessage.has("NATIVE_ERROR_MESSAGE")) {
                        String exoError = com.calvodex.o365.server.util.CommonUtil.getEXOErrorMessage(ne);
                        if (exoError != null) {
                            tsResult.put("NATIVE_ERROR_MESSAGE_EXO", exoError);
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                }
            } else {
                // A null credential is flagged so the account is reported as not configured, and
                // isSuccess stays false.
                tsResult.put("ACCOUNT_NOT_AVAILABLE", true);
            }
            tsResult.put("HAS_ERRORS", !isSuccess);
            // getErrorMessages receives the same map with HAS_ERRORS already in it. Only
            // ACCOUNT_NOT_AVAILABLE and NATIVE_ERROR_MESSAGE_EXO produce text, and the first takes
            // precedence.
            tsResult.put("ERRORS", getErrorMessages(tsResult, module));
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred during Exchange session troubleshooting for accountID:" + accountID);
            logger.log(Level.INFO, e.getMessage(), e);
            tsResult = new JSONObject();
            tsResult.put("ERRORS", getErrorMessages(null, module));
            tsResult.put("HAS_ERRORS", true);
        } finally {
            if (sessionInfo != null) {
                sessionInfo.releaseSession();
            }
        }
        logger.log(Level.INFO, "Troubleshooting Exchange session check Ends. account ID =" + accountID);
        return new JSONObject()
                .put("HAS_ERRORS", tsResult.getBoolean("HAS_ERRORS"))
                .put("ERRORS", tsResult.optJSONArray("ERRORS"));
    }

    /**
     * Turns a module's flag map into localized messages through rb. Each entry is either a string
     * or an object with ERROR_MSG and LIST_ITEMS. Where a problem can name several items, one item
     * gives a formatted sentence through handleGetObject and several give the list form. A null
     * map gives the single unable-to-check message for every module except CONNECTION. Any
     * exception, such as a key missing from the bundle or config, is logged, and the messages
     * collected so far are returned.
     */
    public static JSONArray getErrorMessages(JSONObject moduleErrors, String module) {
        JSONArray allErrors = new JSONArray();
        String errorMsg;
        StringBuilder values = null;
        try {
            if (moduleErrors == null && !module.equals("CONNECTION")) {
                allErrors.put(rb.getString("o365.common.text.unable_to_check"));
                return allErrors;
            }
            switch (module) {
                case "CONNECTION":
                    // When IS_MENU_ALLOWED is false the plain proxy message is chosen. Otherwise
                    // TS_TYPE equal to the Integer 2 picks the popup variant, and any other value
                    // picks the redirection variant. equals compares boxed types, so a Long 2
                    // would not match. The firewall message always follows.
                    errorMsg = !moduleErrors.getBoolean("IS_MENU_ALLOWED") ? "o365.ts.cnx_error.configure_proxy" : moduleErrors.get("TS_TYPE").equals(2) ? "o365.ts.cnx_error.configure_proxy_popup" : "o365.ts.cnx_error.configure_proxy_redirection";
                    errorMsg = rb.getString(errorMsg);
                    allErrors.put(errorMsg);
                    allErrors.put(rb.getString("o365.ts.cnx_error.check_firewall_proxy"));
                    break;
                case "ENDPOINT":
                    //ENDPOINT no access
                    if (moduleErrors.has("ENDPOINTS")) {
                        // The failed URLs are shown as one list under a single heading message.
                        JSONArray endpoints = moduleErrors.getJSONArray("ENDPOINTS");
                        JSONObject obj = new JSONObject();
                        obj.put("ERROR_MSG", rb.getString("o365.ts.endpoint_check.unable_to_connect"));
                        obj.put("LIST_ITEMS", endpoints);
                        allErrors.put(obj);
                    }
                    // ENDPOINT missing certificate
                    if (moduleErrors.has("MISSING_CERTIFICATES")) {
                        JSONArray certificates = moduleErrors.getJSONArray("MISSING_CERTIFICATES");
                        values = new StringBuilder();
                        for (int i = 0; i < certificates.length(); i++) {
                            values.append(certificates.getString(i)).append("<br/>");
                        }
                        // Each certificate message is followed by <br/>, and the joined text fills
                        // the one placeholder of the certificate message.
                        allErrors.put(rb.handleGetObject("o365.ts.endpoint.network_cert_issue", new String[]{values.toString()}));
                    }
                    if (moduleErrors.has("SSL_EXCEPTION")) {
                        allErrors.put(rb.getString("o365.ts.endpoints.ssl_exception"));
                    }
                    break;
                case "PERMISSIONS":
                    // Application 
                    if (moduleErrors.has("IS_APP_AVAILABLE")) {
                        // Flags are tested by presence only, so stored values such as false still
                        // produce their message.
                        allErrors.put(rb.getString("o365.ts.permissions.app_not_configured"));
                    }

                    if (moduleErrors.has("IS_APP_CHECK_FAILED")) {
                        allErrors.put(rb.getString("o365.ts.permissions.unable_to_check_app"));
                    }

                    if (moduleErrors.has("INVALID_OBJECT_ID")) {
                        allErrors.put(rb.getString("o365.ts.permissions.invalid_app_object_id"));
                    }

                    if (moduleErrors.has("MISSING_REPLY_URLS")) {
                        JSONArray arr = moduleErrors.getJSONArray("MISSING_REPLY_URLS");
                        JSONObject obj = new JSONObject();
                        obj.put("ERROR_MSG", rb.getString("o365.ts.permissions.redirect_uri_missing"));
                        obj.put("LIST_ITEMS", arr);
                        allErrors.put(obj);
                    }

                    // APP_ERROR_MSG and APP_CLIENT_SECRET_ERROR_MSG hold keys returned by the
                    // validation and token calls, and these are looked up as bundle keys here.
                    if (moduleErrors.has("APP_ERROR_MSG")) {
                        allErrors.put(rb.getString(moduleErrors.getString("APP_ERROR_MSG")));
                    }

                    if (moduleErrors.has("APP_CLIENT_SECRET_ERROR_MSG")) {
                        allErrors.put(rb.getString(moduleErrors.getString("APP_CLIENT_SECRET_ERROR_MSG")));
                    }

                    if (moduleErrors.has("MISSING_SCOPES")) {
                        JSONArray arr = moduleErrors.getJSONArray("MISSING_SCOPES");
                        JSONObject defaultAppScopeIDvsName = AzureADTenantConfiguration.getConfigProps().getJSONObject("app_scope_names");
                        // Scope IDs are translated through app_scope_names. An ID with no name
                        // there throws, and the catch returns only the messages built before it.
                        if (arr.length() > 1) {
                            JSONObject obj = new JSONObject();
                            obj.put("ERROR_MSG", rb.getString("o365.ts.permissions.app_scopes_multiple"));
                            JSONArray scopes = new JSONArray();
                            for (int i = 0; i < arr.length(); i++) {
                                scopes.put(defaultAppScopeIDvsName.getString(arr.getString(i)));
                            }
                            obj.put("LIST_ITEMS", scopes);
                            allErrors.put(obj);
                        } else {
                            String scope = defaultAppScopeIDvsName.getString(arr.getString(0));
                            allErrors.put(rb.handleGetObject("o365.ts.permissions.app_scopes", new String[]{scope}));
                        }
                    }

                    if (moduleErrors.has("APP_REPLYURL_CHECK_ERROR")) {
                        allErrors.put(rb.getString("o365.ts.permissions.redirect_uri_check_failed"));
                    }
                    // A failed consent check suppresses the list of unconsented scopes. In the
                    // same way, a failed app role check below suppresses the missing role list.
                    if (moduleErrors.has("SCOPES_CONSENT_CHECK_ERROR")) {
                        allErrors.put(rb.getString("o365.ts.permissions.scope_consent_check_failed"));
                    } else if (moduleErrors.has("MISSING_CONSENT_SCOPES")) {
                        JSONArray arr = moduleErrors.getJSONArray("MISSING_CONSENT_SCOPES");
                        if (arr.length() > 1) {
                            JSONObject obj = new JSONObject();
                            obj.put("ERROR_MSG", rb.getString("o365.ts.permissions.missing_scope_consent_multiple"));
                            obj.put("LIST_ITEMS", arr);
                            allErrors.put(obj);
                        } else {
                            allErrors.put(rb.handleGetObject("o365.ts.permissions.missing_scope_consent", new String[]{arr.getString(0)}));
                        }
                    }
                    if (moduleErrors.has("APP_ROLE_CHECK_ERROR")) {
                        allErrors.put(rb.getString("o365.ts.permissions.unable_to_check_appRoles"));
                    } else if (moduleErrors.has("MISSING_APP_ROLES")) {
                        // Role names map to bundle keys through account_rolename_vs_keys, so each
                        // role is shown in the bundle's language.
                        JSONObject roleNamevsKeys = AzureADTenantConfiguration.getConfigProps().getJSONObject("account_rolename_vs_keys");
                        JSONArray arr = moduleErrors.getJSONArray("MISSING_APP_ROLES");
                        if (arr.length() > 1) {
                            JSONObject obj = new JSONObject();
                            obj.put("ERROR_MSG", rb.getString("o365.ts.permissions.app_role_missing_multiple"));
                            JSONArray roles = new JSONArray();
                            for (int i = 0; i < arr.length(); i++) {
                                roles.put(rb.getString(roleNamevsKeys.getString(arr.getString(i))));
                            }
                            obj.put("LIST_ITEMS", roles);
                            allErrors.put(obj);
                        } else {
                            allErrors.put(rb.handleGetObject("o365.ts.permissions.app_role_missing", new String[]{rb.getString(roleNamevsKeys.getString(arr.getString(0)))}));
                        }
                    }

                    //Account 
                    if (moduleErrors.has("IS_ACCOUNT_AVAILABLE")) {
                        allErrors.put(rb.getString("o365.ts.permissions.account_not_configured"));
                    }

                    if (moduleErrors.has("IS_ACC_ALL_AUTH_FAILED")) {
                        // The failure reason stored by checkServiceAccount is itself a bundle key,
                        // appended with a space after the generic authentication failure text.
                        allErrors.put(rb.getString("o365.ts.permissions.acc_auth_failed") + " " + rb.getString(moduleErrors.optString("IS_ACC_ALL_AUTH_FAILED")));
                    }
                    if (moduleErrors.has("IS_MFA_ACCOUNT")) {
                        allErrors.put(rb.getString("o365.ts.permissions.acc_mfa_bypass"));
                    }

                    if (moduleErrors.has("ACCOUNT_PERMISSION_CHECK_FAILED")) {
                        // The no-modules wording is chosen only when NO_PS_MODULES is set and
                        // ACCOUNT_AUTHENTICATED is absent or true. An authentication failure
                        // always takes the general wording.
                        String errMsg = moduleErrors.has("NO_PS_MODULES") && moduleErrors.optBoolean("ACCOUNT_AUTHENTICATED", true) ? "o365.ts.permissions.unable_to_check_account_permissions_no_modules" : "o365.ts.permissions.unable_to_check_account_permissions";
                        allErrors.put(rb.getString(errMsg));
                    }
                    if (moduleErrors.has("ACCOUNT_MISSING_ROLES")) {
                        JSONObject roleNamevsKeys = AzureADTenantConfiguration.getConfigProps().getJSONObject("account_rolename_vs_keys");
                        JSONArray acntMissingRoles = moduleErrors.getJSONArray("ACCOUNT_MISSING_ROLES");
                        if (acntMissingRoles.length() > 1) {
                            JSONObject obj = new JSONObject();
                            obj.put("ERROR_MSG", rb.getString("o365.ts.permissions.account_permission_multiple"));
                            JSONArray roles = new JSONArray();
                            for (int i = 0; i < acntMissingRoles.length(); i++) {
                                roles.put(rb.getString(roleNamevsKeys.getString(acntMissingRoles.getString(i))));
                            }
                            obj.put("LIST_ITEMS", roles);
                            allErrors.put(obj);
                            // With several missing roles, break leaves the switch so the
                            // single-role sentence below is skipped. This is the last PERMISSIONS
                            // check, so nothing else is lost.
                            break;
                        }
                        allErrors.put(rb.handleGetObject("o365.ts.permission.account_permission", new String[]{rb.getString(roleNamevsKeys.getString(acntMissingRoles.getString(0)))}));
                    }
                    break;
                case "EXCHANGE_SESSION":
                    if (moduleErrors.has("ACCOUNT_NOT_AVAILABLE")) {
                        allErrors.put(rb.getString("o365.ts.permissions.account_not_configured"));
                    } else if (moduleErrors.has("NATIVE_ERROR_MESSAGE_EXO")) {
                        // The generic module-failure text is joined with the specific message from
                        // the bundle key stored by checkExchangeSession.
                        String message = rb.getString("o365.ts.exo_ps.exo_module_failed");
                        message = message + " " + rb.getString(moduleErrors.getString("NATIVE_ERROR_MESSAGE_EXO"));
                        allErrors.put(message);
                    }
                    break;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return allErrors;
    }

    /**
     * Returns four fixed bundle keys as a fixed-size list backed by the array, so add and remove
     * throw.
     */
    public static List getTaskErrorKeys() {
        String[] list = new String[]{"o365.native.exception.invalid_argument", "o365.native.exception.cmdlet_not_found", "o365.native.exception.access_denied", "o365.rest_api.exception.unexpected"};
        return Arrays.asList(list);
    }
}
