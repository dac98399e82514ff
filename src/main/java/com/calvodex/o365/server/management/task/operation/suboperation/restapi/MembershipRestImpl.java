/*
 * Adds an object to, or removes it from, a list of groups by running the inherited REST operation
 * once per group id, each written into the input as Group. For the ADD sub-operation the ids come
 * from an identity-collection parameter's input value or default value; otherwise they come from
 * the RemoveFromGroups or RemoveFromSPGroups default value. Display names label each result pair
 * when they line up one-to-one with the ids, and the names of the source parameters are stored
 * under ATTRIBUTES.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.restapi;

import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MembershipRestImpl extends RestImpl{
    public MembershipRestImpl(Long terminalId, RestAPIRequest restAPIRequest, String suboperation) {
        super(terminalId, restAPIRequest, suboperation);
    }

    @Override
    public JSONObject executeOperation(JSONObject inputObject, JSONObject operationJSON) throws Exception {
        JSONArray status = new JSONArray();
        //Groups
        String[] groupObjectIds = null;
        String[] groupNames = null;
        List<Parameter> parameters = getParameterList();
        List<String> attributes =  new ArrayList<>();


        if(SubOperationImpl.Type.ADD == SubOperationImpl.Type.get(getSubOperationType())){
            for (Parameter parameter : parameters) {
                // Each identity-collection parameter is recorded and ignored; if several exist,
                // the last one with a value decides the groups.
                if(ColumnDataType.IDENTITY_COLLECTION == parameter.getDataType()){
                    attributes.add(parameter.getName());
                    if(inputObject.has(parameter.getName())){
                        groupObjectIds = inputObject.getString(parameter.getName()).split(",");
                        if (parameter.getValueDisplayName() != null && !(parameter.getValueDisplayName().isEmpty())){
                            groupNames = parameter.getValueDisplayName().split(",");
                        }
                        // Names fall back to the ids when the counts differ: for ids "a,b,c" with
                        // display names "Sales,HR", results are labelled by id.
                        if (groupNames == null || groupNames.length!=groupObjectIds.length){
                            groupNames = groupObjectIds;
                        }
                    }else if(parameter.getDefaultValue() != null){
                        groupObjectIds = parameter.getDefaultValueAsString().split(",");
                        groupNames = parameter.getValueDisplayName().split(",");
                        if (groupNames.length!=groupObjectIds.length){
                            groupNames = groupObjectIds;
                        }
                    }
                    parameter.setIgnored(true);
                }
                if(parameter.getName().equalsIgnoreCase("Group")){
                    parameter.setIgnored(false);
                }
            }
            // With no ids from input or default, the task stops with a validation error before any
            // call.
            if (groupObjectIds == null){
                JSONArray error = new JSONArray();
                error.put("o365.mgmt.error_msg.error.mandatory_attib_missing");
                throw new SubOperationImpl.TaskRuleValidationException(error.toString(), 0);
            }
        }else{
            for (Parameter parameter : parameters) {
                if(parameter.getName().equalsIgnoreCase("RemoveFromGroups") || parameter.getName().equalsIgnoreCase("RemoveFromSPGroups")){
                    attributes.add(parameter.getName());
                    // Removal uses only the configured default value, never the input.
                    groupObjectIds = (parameter.getDefaultValueAsString().split(","));
                    groupNames = parameter.getValueDisplayName().split(",");
                    if (groupNames.length!=groupObjectIds.length){
                        groupNames = groupObjectIds;
                    }
                    parameter.setIgnored(true);
                }
                if(parameter.getName().equalsIgnoreCase("Group")){
                    parameter.setIgnored(false);
                }
            }
        }
        // Stored before the loop, on the object passed into the first inherited call.
        operationJSON.put("ATTRIBUTES",(Object) attributes);
        List<TaskStatus> statusList = new ArrayList<>();
        // AddOrRemoveMembership
        for (int i=0;i<groupObjectIds.length;i++){
            String groupObjectId = groupObjectIds[i];
            String groupName = groupNames[i];
            JSONArray result = new JSONArray();
            inputObject.put("Group",groupObjectId);
            // Validation is skipped, and each call replaces operationJSON, so STATUS_LEVEL and
            // MESSAGE are read before the next group.
            operationJSON = super.executeOperationWithOutValidation(inputObject, operationJSON);
            statusList.add((TaskStatus) operationJSON.get("STATUS_LEVEL"));
            result.put(groupName);
            result.put(operationJSON.getJSONObject("STATUS").get("MESSAGE"));
            status.put(result);
        }
        // The overall status combines every per-group status, and the message is the list of
        // [groupName, message] pairs.
        updateResult(operationJSON,status,TaskStatus.getTaskStatus(statusList),TaskStatus.MessageType.ARRAY_OF_OBJECTS.getMessageType());
        return operationJSON;
    }
}
