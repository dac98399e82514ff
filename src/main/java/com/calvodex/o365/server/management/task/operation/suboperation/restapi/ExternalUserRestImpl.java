/*
 * Invites an external user through the inherited REST operation, then copies the invited user's id
 * and userPrincipalName into the input object. The id of the response's invitedUser is looked up
 * through the REST handler; ObjectId is set even when that lookup yields nothing.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.restapi;

import com.google.gson.JsonPrimitive;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import org.json.JSONObject;

public class ExternalUserRestImpl extends RestImpl{
    public ExternalUserRestImpl(Long terminalId, RestAPIRequest restAPIRequest, String suboperation) {
        super(terminalId, restAPIRequest, suboperation);
    }
    @Override
    public JSONObject executeOperation(JSONObject inputObject, JSONObject operationJSON) throws Exception {
        validate(inputObject, operationJSON);
        operationJSON = super.executeOperationWithOutValidation(inputObject, operationJSON);
        // Append existing user data to inputObject
        String field = "invitedUser";
        String key = "userPrincipalName";
        JsonPrimitive userData;
        // A missing or null invitedUser leaves inputObject unchanged, and only the operation
        // result is returned.
        if (operationJSON.has(field) && !operationJSON.isNull(field)) {
            String userId = operationJSON.getJSONObject(field).optString("id", null);
            userData = (JsonPrimitive) MSRestAPIHandler.getExistingDataForUser(userId, getAccountId(), getRestApi().getEndpoint(), key);
            if (userData != null) {
                inputObject.put("UserPrincipalName", userData.getAsString());
            }
            inputObject.put("ObjectId", userId);
        }
        return operationJSON;
    }
}
