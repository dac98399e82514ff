/*
 * Keeps process-wide caches of credential objects so that repeated lookups share one token cache.
 * App and certificate credentials are keyed by client id, and user credentials by user name and
 * then client id. The first details seen for a key build the object, and later lookups return it
 * unchanged until a clear method removes it.
 */
package com.calvodex.o365.server.msrestapi.token;

import java.util.Hashtable;

import org.json.JSONObject;

public class CredentialManager {

	private static Hashtable<String, AppCredential> appCredentials = new Hashtable<>();
	private static Hashtable<String, Hashtable<String, UserCredential>> userCredentials = new Hashtable<>();
	private static  Hashtable<String, CBAAppCredential> cbaAppCredentials = new Hashtable<>();
	
	public static AppCredential getAppCredentialFor(JSONObject appDetails) {
		// Uses the same APPLICATION_ID-then-CLIENT_ID fallback as the credential constructors, so
		// the key matches the stored client id.
		String clientId = appDetails.optString("APPLICATION_ID", appDetails.optString("CLIENT_ID"));
		AppCredential appCredential = appCredentials.get(clientId);
		if(appCredential == null){
			appCredential = new AppCredential(appDetails);
			// Later calls with this client id ignore changed secrets or certificates until
			// clearAppCredentialFor runs.
			appCredentials.put(clientId, appCredential);
		}
		return appCredential;
	}
	
	public static UserCredential getUserCredentialFor(JSONObject appDetails) {
		String clientId = appDetails.optString("APPLICATION_ID", appDetails.optString("CLIENT_ID"));
		return getUserCredentialFor(appDetails, clientId);
	}
	
	public static UserCredential getUserCredentialFor(JSONObject details, String clientId) {
		// USER_NAME is mandatory; getString throws JSONException when it is absent.
		String username = details.getString("USER_NAME");
		Hashtable<String, UserCredential> clientTable = userCredentials.get(username);
		if(clientTable == null){
			clientTable = new Hashtable<>();
			userCredentials.put(username, clientTable);
		}
		UserCredential userCredential = clientTable.get(clientId);
		if(userCredential == null){
			userCredential = new UserCredential(details, clientId);
			clientTable.put(clientId, userCredential);
		}
		return userCredential;
	}
	
	public static UserCredential getUserCredentialFor(String clientId, String userName) {
		// Expects an earlier JSON-based lookup for this user; an unknown user name gives a
		// NullPointerException, and an unknown client id under a known user gives null.
		return userCredentials.get(userName).get(clientId);	
	}
	
	public static CBAAppCredential getCBAAppCredentialFor(JSONObject appDetails) {
		String clientId = appDetails.optString("APPLICATION_ID", appDetails.optString("CLIENT_ID"));
		CBAAppCredential cbaAppCredential = cbaAppCredentials.get(clientId);
		if(cbaAppCredential == null){
			cbaAppCredential = new CBAAppCredential(appDetails);
			cbaAppCredentials.put(clientId, cbaAppCredential);
		}
		return cbaAppCredential;
	}
	
	public static void clearAppCredentialFor(JSONObject appDetails) {
		String clientID = appDetails.optString("APPLICATION_ID", appDetails.optString("CLIENT_ID"));
		// Drops both caches so the next lookup rebuilds from fresh details; the certificate
		// credential held inside an AppCredential is a separate object from the one in
		// cbaAppCredentials.
		appCredentials.remove(clientID);
		cbaAppCredentials.remove(clientID);
	}
	
	public static void clearUserCredentialFor(String userName) {
		// Removes every client's credential for that user at once.
		userCredentials.remove(userName);
	}
}
