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
