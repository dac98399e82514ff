/*
 * Holds the endpoint URLs of four Azure clouds and answers lookups by cloud name. Class
 * initialisation reads the configured cloud overrides and passes them to loadEnvironment. That
 * method builds a fresh key-to-URL bidirectional map per cloud from built-in defaults, applies the
 * overrides and publishes one shared instance per cloud in the static fields. Callers resolve a
 * cloud with getEnvironmentName and read single URLs through the accessors, or translate a
 * public-cloud URL to its counterpart in another cloud with getEquivalentEndpointFor.
 */
package com.calvodex.o365.server.msrestapi;

import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;

import java.util.Iterator;
import java.util.logging.Level;

import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.JSONObject;

public class Environment 
{
	private String environmentName;
	/**
	 * Keys are endpoint names such as LOGIN or MS_GRAPH; being bidirectional, the map also lets
	 * getEquivalentEndpointFor find a key from its URL, which works only while each URL appears
	 * under one key.
	 */
	private DualHashBidiMap<String, String> endpoints;
	
	/**
	 * Set only by loadEnvironment; each call replaces all four, while instances already handed out
	 * keep their old maps.
	 */
	public static Environment azure,azureGermany,azureChina,azureUsGovernment;
	static
	{
		JSONObject environments  = AzureADTenantConfiguration.loadAzureEnvironments();
		loadEnvironment(environments);
	}
	
	public Environment(String environmentName, DualHashBidiMap<String, String> endpoints)
	{
		this.environmentName = environmentName;
		this.endpoints = endpoints;
	}
	
	public static Environment getEnvironmentName(String env)
	{
		// Unknown names fall back to the public cloud; a null name makes the String switch throw
		// NullPointerException.
		switch(env)
		{
			case "AzureGermanyCloud":
				return azureGermany;
			case "AzureChinaCloud":
				return azureChina;
			case "AzureUSGovernment":
				return azureUsGovernment;
			case "AzureCloud":
			default:
				return azure;
		}
	}
	
	public static void loadEnvironment(JSONObject environments)
	{
		// Each call starts again from these built-in defaults, so overrides from an earlier call
		// are not carried over.
		DualHashBidiMap<String, String> azureCloudMap = new DualHashBidiMap<String, String>()
		{
			{
				put("LOGIN", "https://login.microsoftonline.com/");
				put("AZURE_AD", "https://graph.windows.net/");
				put("MS_GRAPH", "https://graph.microsoft.com/");
				put("PORTAL_ENDPOINT", "https://portal.office.com/");
				put("MANAGEMENT_ENDPOINT", "https://manage.office.com/");
				put("TOKEN_PROVIDER", "https://login.microsoftonline.com/common/oauth2/v2.0/token");
				put("EXO_RPS_ENDPOINT", "https://outlook.office365.com/");
				put("EXO_RPS_CONNECTION_URI", "https://outlook.office365.com/powershell-liveid/");
				put("SHAREPOINT_ENDPOINT", "https://{0}.sharepoint.com/");
			}
		};
		
		DualHashBidiMap<String, String> azureGermanyMap = new DualHashBidiMap<String, String>()
		{
			{
				put("LOGIN", "https://login.microsoftonline.de/");
				put("AZURE_AD", "https://graph.cloudapi.de/");
				put("MS_GRAPH", "https://graph.microsoft.de/");
				put("PORTAL_ENDPOINT", "https://portal.office.de/");
				put("MANAGEMENT_ENDPOINT", "https://manage.office.de/");
				put("TOKEN_PROVIDER", "https://login.microsoftonline.de/common/oauth2/v2.0/token");
				put("EXO_RPS_ENDPOINT", "https://outlook.office.de/");
				put("EXO_RPS_CONNECTION_URI", "https://outlook.office.de/powershell-liveid/");
				put("SHAREPOINT_ENDPOINT", "https://{0}.sharepoint.de/");
			}
		};
		
		DualHashBidiMap<String, String> azureChinaMap = new DualHashBidiMap<String, String>()
		{
			{
				put("LOGIN", "https://login.partner.microsoftonline.cn/");
				put("AZURE_AD", "https://graph.chinacloudapi.cn/");
				put("MS_GRAPH", "https://microsoftgraph.chinacloudapi.cn/");
				put("PORTAL_ENDPOINT", "https://portal.azure.cn/");
				put("MANAGEMENT_ENDPOINT", "https://manage.office365.cn/");
				put("TOKEN_PROVIDER", "https://login.partner.microsoftonline.cn/common/oauth2/v2.0/token");
				put("EXO_RPS_ENDPOINT", "https://partner.outlook.cn/");
				put("EXO_RPS_CONNECTION_URI", "https://partner.outlook.cn/PowerShell/");
				put("SHAREPOINT_ENDPOINT", "https://{0}.sharepoint.cn/");
			}
		};
		
		DualHashBidiMap<String, String> azureUSMap = new DualHashBidiMap<String, String>()
		{
			{
				put("LOGIN", "https://login.microsoftonline.us/");
				put("AZURE_AD", "https://graph.windows.net/");
				put("MS_GRAPH", "https://graph.microsoft.us/");
				put("PORTAL_ENDPOINT", "https://portal.azure.us/");
				put("MANAGEMENT_ENDPOINT", "https://manage.office.us/");
				put("TOKEN_PROVIDER", "https://login.microsoftonline.us/common/oauth2/v2.0/token");
				put("EXO_RPS_ENDPOINT", "https://outlook.office365.us/");
				put("EXO_RPS_CONNECTION_URI", "https://outlook.office365.us/powershell-liveid/");
				put("SHAREPOINT_ENDPOINT", "https://{0}.sharepoint.us/");
			}
		};
		
		if(environments != null)
		{
			try
			{
				Iterator<String> keys = environments.keys();
				while(keys.hasNext())
				{
					String env = keys.next();
					DualHashBidiMap envMap = null;
					// A configured cloud name that matches none of the cases is applied to the
					// public cloud's map.
					switch(env)
					{
						case "AzureGermanyCloud":
							envMap = azureGermanyMap;
							break;
							
						case "AzureChinaCloud":
							envMap = azureChinaMap;
							break;
							
						case "AzureUSGovernment":
							envMap = azureUSMap;
							break;
							
						case "AzureCloud":
						default:
							envMap = azureCloudMap;
							break;
					}
					JSONObject endpointMap = environments.getJSONObject(env);
					Iterator<String> endpoints = endpointMap.keys();
					while(endpoints.hasNext())
					{
						String endpoint = endpoints.next();
						// A missing or JSON-null value is stored as null, so the matching accessor
						// then returns null. Because the map is bidirectional, putting a URL
						// already stored under another key removes that other key: overriding
						// AZURE_AD with the current MS_GRAPH URL, for example, leaves MS_GRAPH
						// unset.
						envMap.put(endpoint, endpointMap.optString(endpoint, null));
					}
				}
				
			}
			catch(Exception e)
			{
				// A cloud entry whose value is not an object stops the remaining overrides, but
				// the instances below are still built from whatever was applied so far.
				CommonConstants.logger.log(Level.INFO, "", e);
			}
		}
		azure = new Environment("AzureCloud",azureCloudMap);
		azureGermany = new Environment("AzureGermanyCloud",azureGermanyMap);
		azureChina = new Environment("AzureChinaCloud",azureChinaMap);
		azureUsGovernment = new Environment("AzureUSGovernment",azureUSMap);
	}
	
	public static String getEquivalentEndpointFor(String environmentName, String endpoint)
	{
		Environment environment  = Environment.getEnvironmentName(environmentName);
		
		// Environment does not override equals, so this is an identity check; it is false for
		// AzureCloud and any unknown name, which get the endpoint back unchanged.
		if(!Environment.azure.equals(environment))
		{
			String key = Environment.azure.endpoints.getKey(endpoint);
			
			if(key != null)
			{
				endpoint = environment.endpoints.get(key);
			}
		}
		
		return endpoint;
	}

	public String getEnvironmentName() 
	{
		return environmentName;
	}
	
	public String loginUrl() 
	{
		return endpoints.get("LOGIN");
	}
	
	public String azureAD() 
	{
		return endpoints.get("AZURE_AD");
	}
	
	public String msGraph() {
		return endpoints.get("MS_GRAPH");
	}
	
	/**
	 * The value carries a {0} slot that this accessor leaves for the caller to fill.
	 */
	public String sharePoint() {
		return endpoints.get("SHAREPOINT_ENDPOINT");
	}
	
	public String portalEndpoint() {
		return endpoints.get("PORTAL_ENDPOINT");
	}

	public String managementEndpoint() {
		return endpoints.get("MANAGEMENT_ENDPOINT");
	}
	
	public String tokenProvider() {
		return endpoints.get("TOKEN_PROVIDER");
	}
	
	public String exoRPSEndpoint() {
		return endpoints.get("EXO_RPS_ENDPOINT");
	}

	public String exoRPSConnectionURI() {
		return endpoints.get("EXO_RPS_CONNECTION_URI");
	}
}
