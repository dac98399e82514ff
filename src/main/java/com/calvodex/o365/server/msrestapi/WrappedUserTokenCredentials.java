/*
 * Adapts a UserTokenCredentials object to the getToken(resource) contract, building it once from a
 * JSON credential and an Azure environment and forwarding every token request to it.
 */
package com.calvodex.o365.server.msrestapi;

import com.microsoft.azure.AzureEnvironment;
import com.microsoft.azure.credentials.UserTokenCredentials;

import org.json.JSONObject;

@Deprecated
public class WrappedUserTokenCredentials implements TokenCredentials {

	UserTokenCredentials userTokenCredentials;

	public WrappedUserTokenCredentials(JSONObject credential, AzureEnvironment environment, boolean acquireNewToken) throws Exception{
		// Any exception from building the credentials propagates out of the constructor.
		userTokenCredentials = MSRestAPIAuthentication.getToken(credential, environment, acquireNewToken);	

	}

	@Override
	public String getToken(String resource) throws Exception {
		return userTokenCredentials.getToken(resource);
	}


}
