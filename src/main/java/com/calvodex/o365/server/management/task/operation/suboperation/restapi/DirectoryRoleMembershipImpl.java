/*
 * Assigns directory roles by running the inherited REST operation once for each comma-separated
 * role id, passing each one as RoleTemplateId. Role ids come from the RoleObjectId input value, or
 * else from its default value; with neither, a TaskRuleValidationException is thrown before any
 * call. Each call's status and message are gathered into [roleId, message] pairs and a combined
 * status.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.restapi;

import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectoryRoleMembershipImpl extends RestImpl{
    public DirectoryRoleMembershipImpl(Long terminalId, RestAPIRequest restAPIRequest, String suboperation) {
        super(terminalId, restAPIRequest, suboperation);
    }

    @Override
    public JSONObject executeOperation(JSONObject inputObject, JSONObject operationJSON) throws Exception {
        JSONArray status = new JSONArray();
        //DirectoryRole
        String[] directoryRoles = null;
        List<Parameter> parameters = getParameterList();
        for (Parameter parameter : parameters) {
            if(parameter.getName().equalsIgnoreCase("RoleObjectId")){
                if(inputObject.has(parameter.getName())){
                    directoryRoles = inputObject.getString(parameter.getName()).split(",");
                    // RoleObjectId is marked ignored while RoleTemplateId is un-ignored, because
                    // each call carries a single id in RoleTemplateId.
                    parameter.setIgnored(true);
                }else if(parameter.getDefaultValue() != null){
                    // A default of "r1,r2" yields two calls, one per id; split keeps any spaces
                    // around the ids.
                    directoryRoles= parameter.getDefaultValueAsString().split(",");
                    parameter.setIgnored(true);
                }
            }
            if(parameter.getName().equalsIgnoreCase("RoleTemplateId")){
                parameter.setIgnored(false);
            }
        }
        if (directoryRoles == null){
            JSONArray error = new JSONArray();
            error.put("o365.mgmt.error_msg.error.mandatory_attib_missing");
            throw new SubOperationImpl.TaskRuleValidationException(error.toString(), 0);
        } else {
            List<TaskStatus> statusList = new ArrayList<>();
            for (String directoryRole: directoryRoles){
                JSONArray result = new JSONArray();
                inputObject.put("RoleTemplateId",directoryRole);
                // Validation is skipped here, and each call replaces operationJSON, so
                // STATUS_LEVEL and MESSAGE are read before the next role.
                operationJSON = super.executeOperationWithOutValidation(inputObject, operationJSON);
                statusList.add((TaskStatus) operationJSON.get("STATUS_LEVEL"));
                result.put(directoryRole);
                result.put(operationJSON.getJSONObject("STATUS").get("MESSAGE"));
                status.put(result);
            }
            // The operationJSON from the last call carries the combined result.
            updateResult(operationJSON, status, TaskStatus.getTaskStatus(statusList), TaskStatus.MessageType.ARRAY_OF_OBJECTS.getMessageType());
        }
        return operationJSON;
    }
}
