/*
 * Holds the column names, table names and type codes used for automations, along with the
 * constants inherited from CommonConstants.
 */
package com.calvodex.o365.server.automation;

import com.calvodex.o365.server.common.CommonConstants;

public class AutomationConstants extends CommonConstants {

    public static final String AUTOMATION_ID = "AUTOMATION_ID";
    public static final String AUTOMATION_POLICY_ID = "AUTOMATION_POLICY_ID";
    public static final String AUTOMATION_NAME = "AUTOMATION_NAME";
    public static final String AUTOMATION_TYPE = "AUTOMATION_TYPE";
    /**
     * The constant's name differs from its value: code using it reads and writes the column
     * "TEMPLATE_ID".
     */
    public static final String NOTIFICATION_TEMPLATE_ID = "TEMPLATE_ID";
    public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
    public static final String TASK_VALUE_ID = "TASK_VALUE_ID";

    public static final String AUTOMATION_EXECUTION_ID = "AUTOMATION_EXECUTION_ID";

    public static final String AUTOMATIONS_TABLE = "O365Automations";
    public static final String AUTOMATION_POLICY_TABLE = "O365AutomationPolicies";
    public static final String AUTOMATION_VS_TASK_TABLE = "O365AutomationVsTasks";
    public static final String AUTOMATION_VS_POLICY_TABLE = "O365AutomationVsPolicy";
    public static final String AUTOMATION_VS_DATASOURCE_TABLE = "O365AutomationVsDatasource";
    public static final String AUTOMATION_VS_NOTIFICATION_TEMPLATES = "O365AutomationVsNotificationTemplates";
    public static final String FLOW_OBJECT_TASK_MAP_TABLE = "O365FlowObjectTaskMap";
    public static final String AUTOMATION_HISTORY_TABLE = "O365AutomationHistory";

    /**
     * Automation kind codes: 1 for task automations, 2 for policy automations.
     */
    public static final int TASK_AUTOMATION = 1;
    public static final int POLICY_AUTOMATION = 2;

    /**
     * Has the same value 1 as TASK_AUTOMATION but is a separate code, so the two only match by
     * value.
     */
    public static final int AUTOMATION_FLOW_TYPE = 1;
}
