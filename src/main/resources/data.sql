-- Definition rows of the O365 server; rows already present are kept.
INSERT INTO "O365ReportDetails" ("REPORT_ID", "REPORT_NAME") VALUES
	(1, 'ALL_USERS'),
	(2, 'ALL_GROUPS'),
	(3, 'ALL_TEAMS'),
	(4, 'TEAM_CHANNELS')
ON CONFLICT DO NOTHING;

-- Virtual tenants: the default one, named by its text key, spans every account; the reports whose
-- columns their filters use.
INSERT INTO "O365VirtualTenantDetails" ("VIRTUAL_TENANT_NAME") VALUES ('o365.delegation.vtenant.default_name') ON CONFLICT DO NOTHING;
INSERT INTO "O365ReportDetails" ("REPORT_ID", "REPORT_NAME") VALUES
	(601, 'CUSTOM_ALL_USERS_VT'),
	(602, 'CUSTOM_MAILBOXES')
ON CONFLICT DO NOTHING;
INSERT INTO "O365ReportColumnDetails" ("COLUMN_ID", "REPORT_ID", "RESULT_TABLE_NAME", "RESULT_COLUMN_NAME", "COLUMN_DISPLAY_NAME", "COLUMN_DATA_TYPE", "COLUMN_INDEX") VALUES
	(60101, 601, 'O365Users', 'USER_PRINCIPAL_NAME', 'o365.reports.column.user_principal_name', 2201, 1),
	(60102, 601, 'O365Users', 'O365_DOMAIN_ID', 'o365.reports.column.domains', 2501, 2),
	(60103, 601, 'O365Users', 'OBJECT_ID', 'o365.reports.column.groups', 2502, 3),
	(60104, 601, 'O365Users', 'USER_PRINCIPAL_NAME', 'o365.reports.column.users', 2503, 4),
	(60201, 602, 'O365Mailboxes', 'USER_PRINCIPAL_NAME', 'o365.reports.column.user_principal_name', 2201, 1),
	(60202, 602, 'O365Mailboxes', 'O365_DOMAIN_ID', 'o365.reports.column.domains', 2501, 2),
	(60203, 602, 'O365Mailboxes', 'EXT_OBJECT_ID', 'o365.reports.column.groups', 2502, 3),
	(60204, 602, 'O365Mailboxes', 'USER_PRINCIPAL_NAME', 'o365.reports.column.users', 2503, 4)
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
