-- Definition rows of the O365 server; rows already present are kept.
INSERT INTO "O365ReportDetails" ("REPORT_ID", "REPORT_NAME") VALUES
	(1, 'ALL_USERS'),
	(2, 'ALL_GROUPS'),
	(3, 'ALL_TEAMS'),
	(4, 'TEAM_CHANNELS')
ON CONFLICT DO NOTHING;

-- Management task 1: add users to groups (TASK_TYPE 3 = ADD), its operation and form parameters.
INSERT INTO "O365MgmtTasks" ("TASK_ID", "TASK_TITLE", "TASK_DESC", "DATA_TABLE_NAME", "INPUT_PREVIEW", "TASK_TYPE", "OBJECT_TYPE", "OBJECT_IDENTIFIER_ATTRIB_NAME") VALUES
	(1, 'o365.mgmt.task.add_users_to_groups', 'o365.mgmt.task.add_users_to_groups.desc', 'O365MgmtUserInput', 0, 3, 'USER', 'UserPrincipalName')
ON CONFLICT DO NOTHING;
INSERT INTO "O365MgmtTaskOperations" ("OPERATION_ID", "TASK_ID", "OPERATION_ORDER", "OPERATION_TITLE") VALUES
	(1, 1, 1, 'o365.mgmt.operation.add_to_groups')
ON CONFLICT DO NOTHING;
INSERT INTO "O365MgmtOperationParams" ("OPERATION_ID", "PARAM_NAME", "DISPLAY_NAME", "DATA_TYPE", "DATA_COLUMN", "IS_IDENTITY", "IS_MANDATORY") VALUES
	(1, 'UserPrincipalName', 'o365.audit.param_name.user_principal_name', 2000, 'USER_PRINCIPAL_NAME', TRUE, FALSE),
	(1, 'ObjectId', 'o365.audit.param_name.object_id', 2000, 'OBJECT_ID', TRUE, TRUE),
	(1, 'AddToGroups', 'o365.audit.param_name.add_to_groups', 2329, 'GROUPS', FALSE, FALSE),
	(1, 'Group', 'o365.audit.param_name.group', 2000, NULL, FALSE, FALSE)
ON CONFLICT DO NOTHING;

-- Mail template 1: an export of a task's results.
INSERT INTO "NotificationTemplate" ("TEMPLATE_ID", "TEMPLATE_NAME", "SUBJECT", "MESSAGE", "TO_ADDRESSES") VALUES
	(1, 'Task export', '%task_name% export', 'The results of %task_name% are attached.', 'it@brightfield.example')
ON CONFLICT DO NOTHING;
