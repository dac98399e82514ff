package com.calvodex.o365.server.management.task.operation.suboperation.restapi;

import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import com.google.gson.JsonParser;

import org.json.JSONObject;

/**
 * A sub-operation that makes one Microsoft Graph call ("METHOD path" of COMMAND, below the
 * request's endpoint) with the account's app token. {Param} in the path and in PAYLOAD are filled
 * in with the parameters' values, {ENDPOINT} in PAYLOAD with the endpoint.
 */
public class RestImpl extends SubOperationImpl {

	private final RestAPIRequest restApi;

	public RestImpl(Long terminalId, RestAPIRequest restAPIRequest, String suboperation) {
		super(terminalId, suboperation);
		this.restApi = restAPIRequest;
	}

	public Long getAccountId() {
		return subOperation.getLong("O365_ACCOUNT_ID");
	}

	public RestAPIRequest getRestApi() {
		return restApi;
	}

	@Override
	public JSONObject executeOperation(JSONObject inputObject, JSONObject operationJSON) throws Exception {
		validate(inputObject, operationJSON);
		return executeOperationWithOutValidation(inputObject, operationJSON);
	}

	/**
	 * Success puts the answer's fields in the operation JSON; an error answer gives Graph's message.
	 */
	@Override
	public JSONObject executeOperationWithOutValidation(JSONObject inputObject, JSONObject operationJSON) throws Exception {
		String endpoint = restApi.getEndpoint();
		RestAPIRequest request = new RestAPIRequest(endpoint, fillMacros(restApi.getRawUrl(), inputObject, RestAPIUtil::encodeURL));
		request.setType(restApi.getType());
		if (subOperation.has("PAYLOAD")) {
			String payload = fillMacros(subOperation.getString("PAYLOAD").replace("{ENDPOINT}", endpoint), inputObject, value -> {
				String quoted = JSONObject.quote(value);
				return quoted.substring(1, quoted.length() - 1);
			});
			request.setPayload(JsonParser.parseString(payload).getAsJsonObject());
		}
		try {
			JSONObject answer = new JSONObject();
			RestAPIUtil.makeRestCall(MSRestAPIAuthentication.getAppCredential(getAccountId(), null, false).getToken(endpoint), answer, request, getAccountId());
			for (String key : answer.keySet()) {
				operationJSON.put(key, answer.get(key));
			}
			updateResult(operationJSON, "o365.mgmt.common.success", TaskStatus.SUCCESS, TaskStatus.MessageType.STRING.getMessageType());
		} catch (MSRestAPIException e) {
			updateResult(operationJSON, e.getMessage(), TaskStatus.FAILURE, TaskStatus.MessageType.STRING.getMessageType());
		}
		return operationJSON;
	}
}
