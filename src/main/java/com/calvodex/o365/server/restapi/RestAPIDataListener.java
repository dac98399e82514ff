/*
 * Receives the rows that the collectors build. isStopped is checked before each CSV record, so the
 * listener can end parsing early.
 */
package com.calvodex.o365.server.restapi;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public interface RestAPIDataListener {
	static Logger LOGGER = Logger.getLogger("O365Logger");
	
	public void updateData(JSONObject data);

	public boolean isStopped();
	
	public void processResponse(RestAPIRequest request, JSONObject data, JSONArray values) throws Exception;
	
	public boolean processResponse(RestAPIRequest request, JSONObject data, JSONObject value) throws Exception;
}
