/*
 * Runs a cmdlet in the MSOnline PowerShell session and writes the outcome into operationJSON.
 * executeOperation validates first and then delegates to executeOperationWithOutValidation, which
 * checks for an MSOL session, builds the cmdlet text, runs it synchronously and passes the output
 * and any native error to updateResult.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.cmdlet;

import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import org.json.JSONObject;

public class MsolCmdletImpl extends CmdletImpl{
    public MsolCmdletImpl(Long terminalId, String operation, O365SessionHandler.SessionInfo sessionInfo, Boolean containsMacro) {
        super(terminalId, operation, sessionInfo, containsMacro);
    }
    @Override
    public JSONObject executeOperationWithOutValidation(JSONObject inputObject, JSONObject operationJSON) throws Exception {
        // Created before the call so the native handler can record a failure in it, which
        // updateResult reads along with the output.
        NativeException ne = new NativeException();
        // Without an MSOL session nothing runs; only the error key is stored and the same object
        // is returned.
        if (!(getSessionInfo().hasSession(O365SessionHandler.SessionType.MSOL))) {
            updateErrorResult(operationJSON, "o365.notification_center.no_msol_module");
            return operationJSON;
        }
        String cmdlet = constructCmdlet(inputObject, operationJSON);
        JSONObject output = PSNativeHandler.executeMSOnlineCommandSyncHashTable(cmdlet, getOutputParamsAsArray(), getSessionInfo().credential.getCreds(), getSessionInfo().getSessionId(O365SessionHandler.SessionType.MSOL).toString(),ne);
        updateResult(output, ne, operationJSON, inputObject);
        return operationJSON;
    }

    @Override
    public JSONObject executeOperation(JSONObject inputObject, JSONObject operationJson) throws Exception {
        validate(inputObject, operationJson);
        return executeOperationWithOutValidation(inputObject, operationJson);
    }


}
