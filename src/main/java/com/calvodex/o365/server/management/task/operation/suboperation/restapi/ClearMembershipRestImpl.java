/*
 * Removes an object from its security groups. It reads the object's memberOf relations through the
 * REST handler, then runs the inherited single-group REST operation once per qualifying group,
 * writing each group id into the input as Group before the call. Per-group results are collected
 * as [groupId, message] pairs, and the overall status is derived from every per-call status.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.restapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClearMembershipRestImpl extends RestImpl{
    public ClearMembershipRestImpl(Long terminalId, RestAPIRequest restAPIRequest, String suboperation) {
        super(terminalId, restAPIRequest, suboperation);
    }
    @Override
    public JSONObject executeOperation(JSONObject inputObject, JSONObject operationJSON) throws Exception {
        // RestStatus and Message
        Object statusVal = null;
        TaskStatus.MessageType messageType = TaskStatus.MessageType.ARRAY_OF_OBJECTS;
        //Fetch Existing Membership From REST API
        JsonArray membership = null;
        List<Parameter> parameters = getParameterList();
        for (Parameter parameter : parameters) {
            String parameterName = parameter.getName();
            // Group is un-ignored so the group id written into inputObject later is sent with each
            // inherited call.
            if(parameter.getName().equalsIgnoreCase("Group")){
                parameter.setIgnored(false);
            }
            if (!parameter.isIdentity()) {
                continue;
            }
            // Only the first identity parameter present in the input is looked up; once membership
            // is set, later ones are skipped.
            if(inputObject.has(parameterName) && membership == null) {
                String inputValue = inputObject.optString(parameterName, null);
                membership = (JsonArray) MSRestAPIHandler.getExistingRelationShip(inputValue,getAccountId(),getRestApi().getEndpoint(),"memberOf");
            }
        }
        //RemoveMember call
        operationJSON = new JSONObject();
        int memberSize;
        List<TaskStatus> statusList = new ArrayList<>();
        if(membership!=null){
            memberSize = membership.size();
        }else{
            memberSize = 0;
        }
        if(memberSize > 0){
            for (int i=0; i< memberSize; i++){
                JsonObject member = membership.get(i).getAsJsonObject();
                // Entries whose @odata.type does not contain "group" are skipped.
                if((member.get("@odata.type").getAsString().contains("group"))){
                    // Only groups that are not mail-enabled, are security-enabled and have an
                    // empty groupTypes array are removed; any other group is left in place.
                    if(!member.get("mailEnabled").getAsBoolean() && (member.get("securityEnabled").getAsBoolean()) && member.getAsJsonArray("groupTypes").size() == 0) {
                        if(statusVal == null){
                            statusVal = new JSONArray();
                        }
                        String groupId = member.get("id").getAsString();
                        JSONArray result = new JSONArray();
                        inputObject.put("Group",groupId);
                        // Each call replaces operationJSON, so its STATUS_LEVEL and STATUS.MESSAGE
                        // are read right away, before the next group overwrites them.
                        operationJSON = super.executeOperation(inputObject,operationJSON);
                        statusList.add((TaskStatus) operationJSON.get("STATUS_LEVEL"));
                        result.put(groupId);
                        result.put(operationJSON.getJSONObject("STATUS").get("MESSAGE"));
                        ((JSONArray)statusVal).put(result);
                    }
                }
            }

        }
        // Reached when the lookup returned a list but no group qualified, e.g. an object whose
        // only group is mail-enabled: nothing is removed and a plain success string is reported.
        if((statusVal == null && memberSize > 0) || (membership!=null && statusVal == null)){
            validate(inputObject, operationJSON);
            statusVal = "o365.mgmt.common.success";
            messageType = TaskStatus.MessageType.STRING;
            statusList.add(TaskStatus.SUCCESS);
        }else if(membership == null){
            validate(inputObject, operationJSON);
            statusVal = "o365.rest_api.exception.object_not_found";
            messageType = TaskStatus.MessageType.STRING;
            statusList.add(TaskStatus.FAILURE);
        }
        updateResult(operationJSON, statusVal, TaskStatus.getTaskStatus(statusList), messageType.getMessageType());
        return operationJSON;
    }
}
