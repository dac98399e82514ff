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
INSERT INTO "O365ReportDetails" ("REPORT_ID", "REPORT_NAME", "OBJECT_TYPE") VALUES
	(601, 'CUSTOM_ALL_USERS_VT', 'USER'),
	(602, 'CUSTOM_MAILBOXES', 'MAILBOX')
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

-- Management tasks 2-7 (TASK_TYPE and SUB_OPERATION_TYPE: 1 CREATE, 2 MODIFY, 3 ADD, 4 REMOVE), one
-- operation each, and the sub-operation of every task's operation.
INSERT INTO "O365MgmtTasks" ("TASK_ID", "TASK_TITLE", "TASK_DESC", "DATA_TABLE_NAME", "INPUT_PREVIEW", "TASK_TYPE", "OBJECT_TYPE", "OBJECT_IDENTIFIER_ATTRIB_NAME") VALUES
	(2, 'o365.mgmt.task.remove_users_from_groups', 'o365.mgmt.task.remove_users_from_groups.desc', 'O365MgmtUserInput', 0, 4, 'USER', 'ObjectId'),
	(3, 'o365.mgmt.task.invite_guests', 'o365.mgmt.task.invite_guests.desc', 'O365MgmtUserInput', 0, 1, 'GUEST', 'Mail'),
	(4, 'o365.mgmt.task.add_users_to_roles', 'o365.mgmt.task.add_users_to_roles.desc', 'O365MgmtUserInput', 0, 3, 'USER', 'ObjectId'),
	(5, 'o365.mgmt.task.set_usage_location', 'o365.mgmt.task.set_usage_location.desc', 'O365MgmtUserInput', 0, 2, 'USER', 'UserPrincipalName'),
	(6, 'o365.mgmt.task.block_sign_in', 'o365.mgmt.task.block_sign_in.desc', 'O365MgmtUserInput', 0, 2, 'USER', 'ObjectId'),
	(7, 'o365.mgmt.task.leave_security_groups', 'o365.mgmt.task.leave_security_groups.desc', 'O365MgmtUserInput', 0, 4, 'USER', 'ObjectId')
ON CONFLICT DO NOTHING;
INSERT INTO "O365MgmtTaskOperations" ("OPERATION_ID", "TASK_ID", "OPERATION_ORDER", "OPERATION_TITLE") VALUES
	(2, 2, 1, 'o365.mgmt.operation.remove_from_groups'),
	(3, 3, 1, 'o365.mgmt.operation.invite_guests'),
	(4, 4, 1, 'o365.mgmt.operation.add_to_roles'),
	(5, 5, 1, 'o365.mgmt.operation.set_usage_location'),
	(6, 6, 1, 'o365.mgmt.operation.block_sign_in'),
	(7, 7, 1, 'o365.mgmt.operation.leave_security_groups')
ON CONFLICT DO NOTHING;
INSERT INTO "O365MgmtOperationParams" ("OPERATION_ID", "PARAM_NAME", "DISPLAY_NAME", "DATA_TYPE", "DATA_COLUMN", "IS_IDENTITY", "IS_MANDATORY", "DEFAULT_VALUE") VALUES
	(2, 'ObjectId', 'o365.audit.param_name.object_id', 2000, 'OBJECT_ID', TRUE, TRUE, NULL),
	(2, 'RemoveFromGroups', 'o365.audit.param_name.remove_from_groups', 2329, NULL, FALSE, FALSE, NULL),
	(2, 'Group', 'o365.audit.param_name.group', 2000, NULL, FALSE, FALSE, NULL),
	(3, 'Mail', 'o365.audit.param_name.mail', 2000, 'MAIL', TRUE, TRUE, NULL),
	(3, 'DisplayName', 'o365.audit.param_name.display_name', 2000, 'DISPLAY_NAME', FALSE, FALSE, NULL),
	(3, 'InviteRedirectUrl', 'o365.audit.param_name.invite_redirect_url', 2000, NULL, FALSE, FALSE, 'https://myapps.microsoft.com'),
	(3, 'ObjectId', 'o365.audit.param_name.object_id', 2000, 'OBJECT_ID', FALSE, FALSE, NULL),
	(3, 'UserPrincipalName', 'o365.audit.param_name.user_principal_name', 2000, 'USER_PRINCIPAL_NAME', FALSE, FALSE, NULL),
	(4, 'ObjectId', 'o365.audit.param_name.object_id', 2000, 'OBJECT_ID', TRUE, TRUE, NULL),
	(4, 'RoleObjectId', 'o365.audit.param_name.role_object_id', 2329, 'ROLES', FALSE, FALSE, NULL),
	(4, 'RoleTemplateId', 'o365.audit.param_name.role_template_id', 2000, NULL, FALSE, FALSE, NULL),
	(5, 'UserPrincipalName', 'o365.audit.param_name.user_principal_name', 2000, 'USER_PRINCIPAL_NAME', TRUE, TRUE, NULL),
	(5, 'UsageLocation', 'o365.audit.param_name.usage_location', 2000, 'USAGE_LOCATION', FALSE, TRUE, NULL),
	(6, 'ObjectId', 'o365.audit.param_name.object_id', 2000, 'OBJECT_ID', TRUE, TRUE, NULL),
	(6, 'AccountEnabled', 'o365.audit.param_name.account_enabled', 3000, NULL, FALSE, FALSE, 'false'),
	(7, 'ObjectId', 'o365.audit.param_name.object_id', 2000, 'OBJECT_ID', TRUE, TRUE, NULL),
	(7, 'Group', 'o365.audit.param_name.group', 2000, NULL, FALSE, FALSE, NULL)
ON CONFLICT DO NOTHING;
INSERT INTO "O365MgmtSubOperations" ("SUB_OPERATION_ID", "OPERATION_ID", "SUB_OPERATION_TYPE", "MODULE", "CLASS_NAME", "COMMAND", "PAYLOAD") VALUES
	(1, 1, 3, 4, 'com.calvodex.o365.server.management.task.operation.suboperation.restapi.MembershipRestImpl', 'POST v1.0/groups/{Group}/members/$ref',
		'{"@odata.id":"{ENDPOINT}v1.0/directoryObjects/{ObjectId}"}'),
	(2, 2, 4, 4, 'com.calvodex.o365.server.management.task.operation.suboperation.restapi.MembershipRestImpl', 'DELETE v1.0/groups/{Group}/members/{ObjectId}/$ref', NULL),
	(3, 3, 1, 4, 'com.calvodex.o365.server.management.task.operation.suboperation.restapi.ExternalUserRestImpl', 'POST v1.0/invitations',
		'{"invitedUserEmailAddress":"{Mail}","invitedUserDisplayName":"{DisplayName}","inviteRedirectUrl":"{InviteRedirectUrl}","sendInvitationMessage":false}'),
	(4, 4, 3, 4, 'com.calvodex.o365.server.management.task.operation.suboperation.restapi.DirectoryRoleMembershipImpl',
		'POST v1.0/directoryRoles/roleTemplateId={RoleTemplateId}/members/$ref', '{"@odata.id":"{ENDPOINT}v1.0/directoryObjects/{ObjectId}"}'),
	(5, 5, 2, 1, 'com.calvodex.o365.server.management.task.operation.suboperation.cmdlet.MsolCmdletImpl', 'Set-MsolUser', NULL),
	(6, 6, 2, 2, 'com.calvodex.o365.server.management.task.operation.suboperation.cmdlet.AzureCmdletImpl', 'Set-AzureADUser', NULL),
	(7, 7, 4, 4, 'com.calvodex.o365.server.management.task.operation.suboperation.restapi.ClearMembershipRestImpl', 'DELETE v1.0/groups/{Group}/members/{ObjectId}/$ref', NULL)
ON CONFLICT DO NOTHING;

-- Mail template 1: an export of a task's results.
INSERT INTO "NotificationTemplate" ("TEMPLATE_ID", "TEMPLATE_NAME", "SUBJECT", "MESSAGE", "TO_ADDRESSES") VALUES
	(1, 'Task export', '%task_name% export', 'The results of %task_name% are attached.', 'it@brightfield.example')
ON CONFLICT DO NOTHING;

-- The Microsoft Graph reports on users (1), groups (2) and group members (5): their tables, the
-- attributes and columns those are filled from, and their requests. Group members reads the
-- members of each group of the groups report's table (data source 2, below): the group's id goes
-- into the URL as groupId, since a member's id is the id of the merged row.
INSERT INTO "O365ReportDetails" ("REPORT_ID", "REPORT_NAME", "DISPLAY_NAME", "CLASS_NAME", "OBJECT_TYPE", "BASE_TABLE_NAME", "GENERATION_TYPE", "POST_DB_UPDATION") VALUES
	(1, 'ALL_USERS', 'All users', 'com.calvodex.o365.server.reports.listener.RestAPIListener', 'MS_GRAPH_REPORT', 'O365Users', 1, NULL),
	(2, 'ALL_GROUPS', 'All groups', 'com.calvodex.o365.server.reports.listener.RestAPIListener', 'MS_GRAPH_REPORT', 'O365Groups', 1, NULL),
	(5, 'GROUP_MEMBERS', 'Group members', 'com.calvodex.o365.server.reports.listener.ObjectRelationshipListener', 'MS_GRAPH_REPORT', 'O365GroupMembers', 1,
		'com.calvodex.o365.server.reports.postdbupdation.GroupMemberPostDBUpdation')
ON CONFLICT ("REPORT_ID") DO UPDATE SET "REPORT_NAME" = EXCLUDED."REPORT_NAME", "DISPLAY_NAME" = EXCLUDED."DISPLAY_NAME", "CLASS_NAME" = EXCLUDED."CLASS_NAME",
	"OBJECT_TYPE" = EXCLUDED."OBJECT_TYPE", "BASE_TABLE_NAME" = EXCLUDED."BASE_TABLE_NAME", "GENERATION_TYPE" = EXCLUDED."GENERATION_TYPE",
	"POST_DB_UPDATION" = EXCLUDED."POST_DB_UPDATION";
INSERT INTO "O365ReportTableDetails" ("REPORT_ID", "RESULT_TABLE_NAME") VALUES (1, 'O365Users'), (2, 'O365Groups'), (5, 'O365GroupMembers') ON CONFLICT DO NOTHING;
INSERT INTO "O365AttributeDetails" ("ATTRIB_ID", "ATTRIB_NAME", "MS_GRAPH_ATTRIB_NAME") VALUES
	(1, 'o365accountid', 'o365accountid'),
	(2, 'ObjectId', 'id'),
	(3, 'DisplayName', 'displayName'),
	(4, 'UserPrincipalName', 'userPrincipalName'),
	(5, 'UserType', 'userType'),
	(6, 'GroupId', 'groupId'),
	(7, 'EmailAddress', 'mail'),
	(8, 'ObjectType', '@odata.type')
ON CONFLICT DO NOTHING;
INSERT INTO "O365ReportColumnDetails" ("COLUMN_ID", "REPORT_ID", "RESULT_TABLE_NAME", "RESULT_COLUMN_NAME", "COLUMN_DATA_TYPE", "ATTRIB_ID", "IS_UNIQUE_ID_ATTRIB", "UNIQUE_ID_ATTRIB_INDEX") VALUES
	(101, 1, 'O365Users', 'HASH_ID', 2401, NULL, FALSE, NULL),
	(102, 1, 'O365Users', 'O365_ACCOUNT_ID', 2402, 1, TRUE, 1),
	(103, 1, 'O365Users', 'OBJECT_ID', 2404, 2, TRUE, 2),
	(104, 1, 'O365Users', 'DISPLAY_NAME', 2000, 3, FALSE, NULL),
	(105, 1, 'O365Users', 'USER_PRINCIPAL_NAME', 2201, 4, FALSE, NULL),
	(106, 1, 'O365Users', 'O365_USER_TYPE', 2000, 5, FALSE, NULL),
	(201, 2, 'O365Groups', 'HASH_ID', 2401, NULL, FALSE, NULL),
	(202, 2, 'O365Groups', 'O365_ACCOUNT_ID', 2402, 1, TRUE, 1),
	(203, 2, 'O365Groups', 'GROUP_ID', 2404, 2, TRUE, 2),
	(204, 2, 'O365Groups', 'DISPLAY_NAME', 2000, 3, FALSE, NULL),
	(501, 5, 'O365GroupMembers', 'HASH_ID', 2401, NULL, FALSE, NULL),
	(502, 5, 'O365GroupMembers', 'O365_ACCOUNT_ID', 2402, 1, TRUE, 1),
	(503, 5, 'O365GroupMembers', 'GROUP_ID', 2404, 6, TRUE, 2),
	(504, 5, 'O365GroupMembers', 'OBJECT_ID', 2404, 2, TRUE, 3),
	(505, 5, 'O365GroupMembers', 'EMAIL_ADDRESS', 2203, 7, FALSE, NULL),
	(506, 5, 'O365GroupMembers', 'MEMBER_TYPE', 2113, 8, FALSE, NULL)
ON CONFLICT DO NOTHING;
INSERT INTO "O365RestAPIRequests" ("REQUEST_ID", "REPORT_ID", "PARENT_REQUEST_ID", "NAME", "PATH_NAME", "URL", "QUERY", "PATH_ATTRIBUTES", "RENAMES") VALUES
	(101, 1, NULL, 'GRAPH_API', 'ALL_USERS', 'https://graph.microsoft.com/v1.0/users', '{"$select": "id,displayName,userPrincipalName,userType"}', NULL, NULL),
	(201, 2, NULL, 'GRAPH_API', 'ALL_GROUPS', 'https://graph.microsoft.com/v1.0/groups', '{"$select": "id,displayName"}', NULL, NULL),
	(501, 5, NULL, 'GRAPH_API', 'GROUP_MEMBERS', 'https://graph.microsoft.com/v1.0/groups/{group_id}/members', '{"$select": "id,mail,userType"}',
		'{"{group_id}": "groupId"}', '{"GROUP_ID": "groupId"}')
ON CONFLICT DO NOTHING;

-- Sign-in: the product's service and the administrator it is installed with, a login of its own.
INSERT INTO "AaaService" ("SERVICE_ID", "NAME") VALUES (1, 'O365Server') ON CONFLICT DO NOTHING;
INSERT INTO "AaaUser" ("USER_ID", "FIRST_NAME") VALUES (1, 'admin') ON CONFLICT DO NOTHING;
INSERT INTO "AaaLogin" ("LOGIN_ID", "USER_ID", "NAME", "DOMAINNAME") VALUES (1, 1, 'admin', 'LOCAL') ON CONFLICT DO NOTHING;
INSERT INTO "AaaAccount" ("ACCOUNT_ID", "LOGIN_ID", "SERVICE_ID") VALUES (1, 1, 1) ON CONFLICT DO NOTHING;
SELECT setval(pg_get_serial_sequence('"AaaService"', 'SERVICE_ID'), (SELECT max("SERVICE_ID") FROM "AaaService")),
	setval(pg_get_serial_sequence('"AaaUser"', 'USER_ID'), (SELECT max("USER_ID") FROM "AaaUser")),
	setval(pg_get_serial_sequence('"AaaLogin"', 'LOGIN_ID'), (SELECT max("LOGIN_ID") FROM "AaaLogin")),
	setval(pg_get_serial_sequence('"AaaAccount"', 'ACCOUNT_ID'), (SELECT max("ACCOUNT_ID") FROM "AaaAccount"));

-- Exchange and calendar reports. The mailboxes (901) from the Exchange admin API's Get-Mailbox, the
-- app needing the role Exchange.ManageAsApp; the soft-deleted mailboxes (902), marked DELETED; the
-- calendar events of the mailboxes (903) from Graph, the child request reading a mailbox again from
-- the start when its delta link has expired. Then a per-mailbox report for each branch of
-- ExchangeObjectListener (911-922), whose cmdlet row only names what it runs.
INSERT INTO "O365ReportDetails" ("REPORT_ID", "REPORT_NAME", "DISPLAY_NAME", "CLASS_NAME", "OBJECT_TYPE", "OBJECT_TYPE_DETAILS", "BASE_TABLE_NAME", "GENERATION_TYPE", "EXTENDED_PROPERTIES") VALUES
	(901, 'O365_MAILBOX_PROXY_REPORT', 'Mailboxes', 'com.calvodex.o365.server.reports.listener.ExchangeRestAPIObjectSyncListener', 'MAILBOX', NULL, 'O365Mailboxes', 2,
		'{"REQUIRED_M365_ROLES": ["Exchange.ManageAsApp"]}'),
	(902, 'SOFT_DELETED_MAILBOXES', 'Soft-deleted mailboxes', 'com.calvodex.o365.server.reports.listener.SoftDeletedMailboxListener', 'MAILBOX', NULL, NULL, 2, NULL),
	(903, 'CALENDAR_EVENTS', 'Calendar events', 'com.calvodex.o365.server.reports.listener.EventRestAPIListener', 'CALENDAR_EVENT', NULL, 'O365CalendarEvents', 2, NULL),
	(911, 'CALENDAR_FOLDER_PERMISSION', 'Calendar permissions', 'com.calvodex.o365.server.reports.listener.ExchangeObjectListener', 'MAILBOX', 'MBX_FOLDER_PERMISSION', 'O365CalendarFolderPermissions', 1, NULL),
	(912, 'MAILBOX_FOLDER_STATISTICS', 'Mailbox folders', 'com.calvodex.o365.server.reports.listener.ExchangeObjectListener', 'MAILBOX', 'MAILBOX_FOLDER_STATISTICS', 'O365MailboxFolderStatistics', 1, NULL),
	(913, 'MAILBOX_INBOX_RULES', 'Inbox rules', 'com.calvodex.o365.server.reports.listener.ExchangeObjectListener', 'MAILBOX', 'MAILBOX_INBOX_RULES', 'O365MailboxInboxRules', 1, NULL),
	(914, 'MAILBOX_SWEEP_RULES', 'Sweep rules', 'com.calvodex.o365.server.reports.listener.ExchangeObjectListener', 'MAILBOX', 'MAILBOX_SWEEP_RULES', 'O365MailboxSweepRules', 1, NULL),
	(915, 'MAILBOX_AUTO_REPLY_CONFIGURATION', 'Automatic replies', 'com.calvodex.o365.server.reports.listener.ExchangeObjectListener', 'MAILBOX', 'MAILBOX_AUTO_REPLY_CONFIGURATION', 'O365MailboxAutoReplyConfig', 1, NULL),
	(916, 'MAILBOX_MESSAGE_CONFIGURATION', 'Message settings', 'com.calvodex.o365.server.reports.listener.ExchangeObjectListener', 'MAILBOX', 'MAILBOX_SMESSAGE_CONFIGURATION', 'O365MailboxMessageConfig', 1, NULL),
	(917, 'MAILBOX_JUNK_MAIL_CONFIG', 'Junk mail settings', 'com.calvodex.o365.server.reports.listener.ExchangeObjectListener', 'MAILBOX', 'MAILBOX_JUNK_MAIL_CONFIG', 'O365MailboxJunkEmailConfig', 1, NULL),
	(918, 'MAILBOX_CLUTTER_DETAILS', 'Clutter', 'com.calvodex.o365.server.reports.listener.ExchangeObjectListener', 'MAILBOX', 'MAILBOX_CLUTTER_DETAILS', 'O365MailboxClutter', 1, NULL),
	(919, 'MAILBOX_PERMISSIONS', 'Mailbox permissions', 'com.calvodex.o365.server.reports.listener.ExchangeObjectListener', 'MAILBOX', 'MBX_AND_PERMISSIONS', 'O365MailboxPermissions', 1, NULL),
	(920, 'CALENDAR_FOLDER_STATISTICS', 'Folders by mailbox', 'com.calvodex.o365.server.reports.listener.ExchangeObjectListener', 'MAILBOX', 'CALENDAR_FOLDER_STATISTICS', 'O365CalendarFolderStatistics', 1, NULL),
	(921, 'ARCHIVE_MAILBOX_SIZE', 'Archive sizes', 'com.calvodex.o365.server.reports.listener.ExchangeObjectListener', 'ARCHIVE_MAILBOX', 'ARCHIVE_MAILBOX_SIZE', 'O365ArchiveMailboxSize', 1, NULL),
	(922, 'MAILBOX_SIZE', 'Mailbox sizes', 'com.calvodex.o365.server.reports.listener.ExchangeObjectListener', 'MAILBOX', 'MAILBOX_SIZE', 'O365MailboxSize', 1, NULL)
ON CONFLICT ("REPORT_ID") DO UPDATE SET "REPORT_NAME" = EXCLUDED."REPORT_NAME", "DISPLAY_NAME" = EXCLUDED."DISPLAY_NAME", "CLASS_NAME" = EXCLUDED."CLASS_NAME",
	"OBJECT_TYPE" = EXCLUDED."OBJECT_TYPE", "OBJECT_TYPE_DETAILS" = EXCLUDED."OBJECT_TYPE_DETAILS", "BASE_TABLE_NAME" = EXCLUDED."BASE_TABLE_NAME",
	"GENERATION_TYPE" = EXCLUDED."GENERATION_TYPE", "EXTENDED_PROPERTIES" = EXCLUDED."EXTENDED_PROPERTIES";
INSERT INTO "O365ReportCmdletDetails" ("REPORT_ID", "CMDLET", "SESSION_TYPE") VALUES
	(911, 'Get-MailboxFolderPermission -FolderScope Calendar', 0), (912, 'Get-MailboxFolderStatistics', 0), (913, 'Get-InboxRule', 0), (914, 'Get-SweepRule', 0),
	(915, 'Get-MailboxAutoReplyConfiguration', 0), (916, 'Get-MailboxMessageConfiguration', 0), (917, 'Get-MailboxJunkEmailConfiguration', 0),
	(918, 'Get-Clutter -RecipientTypeDetails UserMailBox', 0), (919, 'Get-MailboxPermission; Get-RecipientPermission', 0), (920, 'Get-MailboxFolderStatistics', 0),
	(921, 'Get-MailboxStatistics -Archive', 0), (922, 'Get-MailboxStatistics', 0)
ON CONFLICT DO NOTHING;
INSERT INTO "O365ReportTableDetails" ("REPORT_ID", "RESULT_TABLE_NAME") VALUES
	(901, 'O365Mailboxes'), (901, 'O365MailboxProperties'), (901, 'O365ArchiveMailboxes'), (903, 'O365CalendarEvents'), (911, 'O365CalendarFolderPermissions'),
	(912, 'O365MailboxFolderStatistics'), (913, 'O365MailboxInboxRules'), (914, 'O365MailboxSweepRules'), (915, 'O365MailboxAutoReplyConfig'), (916, 'O365MailboxMessageConfig'),
	(917, 'O365MailboxJunkEmailConfig'), (918, 'O365MailboxClutter'), (919, 'O365MailboxPermissions'), (920, 'O365CalendarFolderStatistics'), (921, 'O365ArchiveMailboxSize'),
	(922, 'O365MailboxSize')
ON CONFLICT DO NOTHING;
INSERT INTO "O365AttributeDetails" ("ATTRIB_ID", "ATTRIB_NAME", "MS_GRAPH_ATTRIB_NAME") VALUES
	(901, 'ExchangeGuid', NULL), (902, 'Guid', NULL), (903, 'ExternalDirectoryObjectId', 'externalDirectoryObjectId'), (904, 'DistinguishedName', NULL),
	(905, 'PrimarySmtpAddress', NULL), (906, 'RecipientTypeDetails', NULL), (907, 'WhenChangedUTC', NULL), (908, 'ProhibitSendReceiveQuota', NULL), (909, 'ArchiveGuid', NULL),
	(910, 'SeriesMasterId', 'seriesMasterId'), (911, 'Subject', 'subject'), (912, 'IsCancelled', 'isCancelled'), (913, 'IsDeleted', 'isDeleted'),
	(914, 'FolderId', NULL), (915, 'User', NULL), (916, 'AccessRights', NULL), (917, 'Identity', NULL), (918, 'FolderPath', NULL), (919, 'ItemsInFolder', NULL),
	(920, 'FolderSize', NULL), (921, 'RuleIdentity', NULL), (922, 'Name', NULL), (923, 'Enabled', NULL), (924, 'ReceivedAfterDate', NULL), (925, 'RuleId', NULL),
	(926, 'AutoReplyState', NULL), (927, 'InternalMessage', NULL), (928, 'EndTime', NULL), (929, 'SignatureText', NULL), (930, 'AutoAddSignature', NULL),
	(931, 'TrustedSendersAndDomains', NULL), (932, 'BlockedSendersAndDomains', NULL), (933, 'TrustedRecipientsAndDomains', NULL), (934, 'IsClutterEnabled', NULL),
	(935, 'FullAccessMembers', NULL), (936, 'SendAsMembers', NULL), (937, 'MailboxGuid', NULL), (938, 'ArchiveSize', NULL), (939, 'ArchiveCount', NULL),
	(940, 'TotalItemSize', NULL), (941, 'ItemCount', NULL), (942, 'PercentageQuotaUsed', NULL), (943, 'LastLogonTime', NULL)
ON CONFLICT DO NOTHING;
-- Every table's key columns, HASH_ID (2401) and O365_ACCOUNT_ID (2402).
INSERT INTO "O365ReportColumnDetails" ("COLUMN_ID", "REPORT_ID", "RESULT_TABLE_NAME", "RESULT_COLUMN_NAME", "COLUMN_DATA_TYPE", "ATTRIB_ID", "IS_UNIQUE_ID_ATTRIB", "UNIQUE_ID_ATTRIB_INDEX")
SELECT r * 100 + t * 10 + c, r, tab, col, type, attrib, TRUE, idx FROM (VALUES
	(901, 0, 'O365Mailboxes', 2, 'OBJECT_ID', 2404, 901, 2), (901, 3, 'O365MailboxProperties', 2, 'OBJECT_ID', 2404, 901, 2),
	(901, 6, 'O365ArchiveMailboxes', 2, 'OBJECT_ID', 2404, 901, 2), (903, 0, 'O365CalendarEvents', 2, 'EVENT_ID', 2404, 2, 2),
	(911, 0, 'O365CalendarFolderPermissions', 2, 'MAILBOX_UPN', 2201, 4, 2), (911, 0, 'O365CalendarFolderPermissions', 3, 'FOLDER_ID', 2000, 914, 3),
	(911, 0, 'O365CalendarFolderPermissions', 4, 'USER_NAME', 2000, 915, 4), (912, 0, 'O365MailboxFolderStatistics', 2, 'FOLDER_ID', 2000, 914, 2),
	(913, 0, 'O365MailboxInboxRules', 2, 'OBJECT_ID', 2404, 901, 2), (913, 0, 'O365MailboxInboxRules', 3, 'RULE_IDENTITY', 2000, 921, 3),
	(914, 0, 'O365MailboxSweepRules', 2, 'OBJECT_ID', 2404, 901, 2), (914, 0, 'O365MailboxSweepRules', 3, 'RULE_ID', 2000, 925, 3),
	(915, 0, 'O365MailboxAutoReplyConfig', 2, 'OBJECT_ID', 2404, 901, 2), (916, 0, 'O365MailboxMessageConfig', 2, 'OBJECT_ID', 2404, 901, 2),
	(917, 0, 'O365MailboxJunkEmailConfig', 2, 'OBJECT_ID', 2404, 901, 2), (918, 0, 'O365MailboxClutter', 2, 'OBJECT_ID', 2404, 901, 2),
	(919, 0, 'O365MailboxPermissions', 2, 'OBJECT_ID', 2404, 901, 2), (920, 0, 'O365CalendarFolderStatistics', 2, 'MAILBOX_UPN', 2201, 4, 2),
	(920, 0, 'O365CalendarFolderStatistics', 3, 'FOLDER_ID', 2000, 914, 3), (921, 0, 'O365ArchiveMailboxSize', 2, 'OBJECT_ID', 2404, 937, 2),
	(922, 0, 'O365MailboxSize', 2, 'OBJECT_ID', 2404, 937, 2)
) AS k (r, t, tab, c, col, type, attrib, idx)
UNION ALL SELECT "REPORT_ID" * 100 + CASE "RESULT_TABLE_NAME" WHEN 'O365MailboxProperties' THEN 30 WHEN 'O365ArchiveMailboxes' THEN 60 ELSE 0 END + c, "REPORT_ID",
	"RESULT_TABLE_NAME", col, type, attrib, idx IS NOT NULL, idx FROM "O365ReportTableDetails"
	CROSS JOIN (VALUES (0, 'HASH_ID', 2401, NULL::BIGINT, NULL::INTEGER), (1, 'O365_ACCOUNT_ID', 2402, 1, 1)) AS a (c, col, type, attrib, idx) WHERE "REPORT_ID" BETWEEN 901 AND 922
ON CONFLICT DO NOTHING;
-- The other columns (ColumnDataType: 1001 a size in bytes, 1000 a number, 2000 text, 3000 a flag,
-- 4000 a time).
INSERT INTO "O365ReportColumnDetails" ("COLUMN_ID", "REPORT_ID", "RESULT_TABLE_NAME", "RESULT_COLUMN_NAME", "COLUMN_DATA_TYPE", "ATTRIB_ID") VALUES
	(90103, 901, 'O365Mailboxes', 'GUID', 2000, 902), (90104, 901, 'O365Mailboxes', 'EXT_OBJECT_ID', 2000, 903), (90105, 901, 'O365Mailboxes', 'MAILBOX_DN', 2000, 904),
	(90106, 901, 'O365Mailboxes', 'MAILBOX_UPN', 2201, 4), (90107, 901, 'O365Mailboxes', 'USER_PRINCIPAL_NAME', 2201, 4), (90108, 901, 'O365Mailboxes', 'MAILBOX_EMAIL', 2203, 905),
	(90109, 901, 'O365Mailboxes', 'RECIPIENT_TYPE_DETAILS', 2000, 906), (90110, 901, 'O365Mailboxes', 'WHEN_CHANGED', 4000, 907),
	(90135, 901, 'O365MailboxProperties', 'MAX_ITEM_SIZE', 1001, 908), (90165, 901, 'O365ArchiveMailboxes', 'ARCHIVE_GUID', 2000, 909),
	(90305, 903, 'O365CalendarEvents', 'SERIES_MASTER_ID', 2000, 910), (90306, 903, 'O365CalendarEvents', 'EXT_OBJECT_ID', 2000, 903),
	(90307, 903, 'O365CalendarEvents', 'MAIL', 2203, 7), (90308, 903, 'O365CalendarEvents', 'SUBJECT', 2000, 911),
	(90309, 903, 'O365CalendarEvents', 'IS_CANCELLED', 3000, 912), (90310, 903, 'O365CalendarEvents', 'IS_USER_DELETED', 3000, 913),
	(91105, 911, 'O365CalendarFolderPermissions', 'ACCESS_RIGHTS', 2000, 916),
	(91205, 912, 'O365MailboxFolderStatistics', 'FOLDER_IDENTITY', 2000, 917), (91206, 912, 'O365MailboxFolderStatistics', 'FOLDER_PATH', 2000, 918),
	(91207, 912, 'O365MailboxFolderStatistics', 'ITEMS_IN_FOLDER', 1000, 919), (91208, 912, 'O365MailboxFolderStatistics', 'FOLDER_SIZE', 1001, 920),
	(91305, 913, 'O365MailboxInboxRules', 'NAME', 2000, 922), (91306, 913, 'O365MailboxInboxRules', 'ENABLED', 3000, 923),
	(91307, 913, 'O365MailboxInboxRules', 'RECEIVED_AFTER_DATE', 4000, 924),
	(91405, 914, 'O365MailboxSweepRules', 'NAME', 2000, 922), (91406, 914, 'O365MailboxSweepRules', 'ENABLED', 3000, 923),
	(91505, 915, 'O365MailboxAutoReplyConfig', 'AUTO_REPLY_STATE', 2000, 926), (91506, 915, 'O365MailboxAutoReplyConfig', 'INTERNAL_MESSAGE', 2000, 927),
	(91507, 915, 'O365MailboxAutoReplyConfig', 'END_TIME', 4000, 928),
	(91605, 916, 'O365MailboxMessageConfig', 'SIGNATURE_TEXT', 2000, 929), (91606, 916, 'O365MailboxMessageConfig', 'AUTO_ADD_SIGNATURE', 3000, 930),
	(91705, 917, 'O365MailboxJunkEmailConfig', 'ENABLED', 3000, 923), (91706, 917, 'O365MailboxJunkEmailConfig', 'TRUSTED_SENDERS', 2000, 931),
	(91707, 917, 'O365MailboxJunkEmailConfig', 'BLOCKED_SENDERS', 2000, 932), (91708, 917, 'O365MailboxJunkEmailConfig', 'TRUSTED_RECIPIENTS', 2000, 933),
	(91805, 918, 'O365MailboxClutter', 'IS_CLUTTER_ENABLED', 3000, 934), (91806, 918, 'O365MailboxClutter', 'ITEMS_IN_FOLDER', 1000, 919),
	(91807, 918, 'O365MailboxClutter', 'FOLDER_SIZE', 1001, 920),
	(91905, 919, 'O365MailboxPermissions', 'FULL_ACCESS_MEMBERS', 2000, 935), (91906, 919, 'O365MailboxPermissions', 'SEND_AS_MEMBERS', 2000, 936),
	(92005, 920, 'O365CalendarFolderStatistics', 'FOLDER_PATH', 2000, 918), (92006, 920, 'O365CalendarFolderStatistics', 'ITEMS_IN_FOLDER', 1000, 919),
	(92007, 920, 'O365CalendarFolderStatistics', 'FOLDER_SIZE', 1001, 920),
	(92105, 921, 'O365ArchiveMailboxSize', 'ARCHIVE_SIZE', 1001, 938), (92106, 921, 'O365ArchiveMailboxSize', 'ARCHIVE_COUNT', 1000, 939),
	(92205, 922, 'O365MailboxSize', 'TOTAL_ITEM_SIZE', 1001, 940), (92206, 922, 'O365MailboxSize', 'ITEM_COUNT', 1000, 941),
	(92207, 922, 'O365MailboxSize', 'PERCENTAGE_QUOTA_USED', 1005, 942), (92208, 922, 'O365MailboxSize', 'PROHIBIT_SEND_RECEIVE_QUOTA', 1001, 908),
	(92209, 922, 'O365MailboxSize', 'LAST_LOGON_TIME', 4000, 943)
ON CONFLICT DO NOTHING;
INSERT INTO "O365RestAPIRequests" ("REQUEST_ID", "REPORT_ID", "PARENT_REQUEST_ID", "NAME", "PATH_NAME", "URL", "QUERY", "PAYLOAD") VALUES
	(901, 901, NULL, 'EXCHANGE_ADMIN_API', 'MAILBOXES', 'https://outlook.office365.com/adminapi/beta/{tenant}/InvokeCommand', NULL,
		'{"CmdletInput": {"CmdletName": "Get-Mailbox", "Parameters": {"ResultSize": "Unlimited"}}}'),
	(902, 902, NULL, 'EXCHANGE_ADMIN_API', 'SOFT_DELETED_MAILBOXES', 'https://outlook.office365.com/adminapi/beta/{tenant}/Mailbox?SoftDeletedMailbox=true', NULL, NULL),
	(903, 903, NULL, 'GRAPH_API', 'CALENDAR_EVENTS', 'https://graph.microsoft.com/v1.0/users/{id}/calendarView/delta',
		'{"startdatetime": "2010-01-01T00:00:00.0000000", "enddatetime": "2110-01-01T00:00:00.0000000"}', NULL),
	(904, 903, 903, 'GRAPH_API', 'CALENDAR_EVENTS', 'https://graph.microsoft.com/v1.0/users/{id}/calendarView/delta',
		'{"startdatetime": "2010-01-01T00:00:00.0000000", "enddatetime": "2110-01-01T00:00:00.0000000"}', NULL)
ON CONFLICT DO NOTHING;

-- Teams (3) by the Teams module's cmdlet; users by their changes (6, a delta link kept once the
-- licences are known); the groups of each user (7), one request per user of the users report's
-- table (data source 1), groups only (rule 701), a membership read again taking its user's
-- IS_DELETED (as a group member of 5, read again, takes its group's); the licences (8) with their
-- subscription, else by the MSOnline cmdlet, else without it.
INSERT INTO "O365ReportDetails" ("REPORT_ID", "REPORT_NAME", "DISPLAY_NAME", "CLASS_NAME", "OBJECT_TYPE", "OBJECT_TYPE_DETAILS", "BASE_TABLE_NAME", "GENERATION_TYPE") VALUES
	(3, 'ALL_TEAMS', 'All teams', 'com.calvodex.o365.server.reports.listener.TeamsListener', 'TEAM', NULL, 'O365Teams', 1),
	(6, 'USERS_DELTA', 'Users (changes)', 'com.calvodex.o365.server.reports.listener.DeltaSyncRestAPIListener', 'MS_GRAPH_REPORT', 'USER', 'O365Users', 2),
	(7, 'USER_MEMBER_OF', 'Group memberships of users', 'com.calvodex.o365.server.reports.listener.ObjectRelationshipListener', 'MS_GRAPH_REPORT', NULL, 'O365UserMemberOf', 2),
	(8, 'LICENSE_DETAILS', 'Licenses', 'com.calvodex.o365.server.reports.listener.LicenseReportListener', 'MS_GRAPH_REPORT', NULL, 'O365LicenseDetails', 1)
ON CONFLICT ("REPORT_ID") DO UPDATE SET "REPORT_NAME" = EXCLUDED."REPORT_NAME", "DISPLAY_NAME" = EXCLUDED."DISPLAY_NAME", "CLASS_NAME" = EXCLUDED."CLASS_NAME",
	"OBJECT_TYPE" = EXCLUDED."OBJECT_TYPE", "OBJECT_TYPE_DETAILS" = EXCLUDED."OBJECT_TYPE_DETAILS", "BASE_TABLE_NAME" = EXCLUDED."BASE_TABLE_NAME",
	"GENERATION_TYPE" = EXCLUDED."GENERATION_TYPE";
INSERT INTO "O365ReportCmdletDetails" ("REPORT_ID", "CMDLET", "SESSION_TYPE") VALUES (3, 'Get-Team', 5), (8, 'Get-MsolAccountSku', 1) ON CONFLICT DO NOTHING;
INSERT INTO "O365ReportTableDetails" ("REPORT_ID", "RESULT_TABLE_NAME", "JOIN_COLUMNS") VALUES
	(3, 'O365Teams', NULL), (6, 'O365Users', NULL), (7, 'O365UserMemberOf', NULL), (7, 'O365Users', '{"OBJECT_ID": "OBJECT_ID"}'), (8, 'O365LicenseDetails', NULL)
ON CONFLICT DO NOTHING;
INSERT INTO "O365AttributeDetails" ("ATTRIB_ID", "ATTRIB_NAME", "MS_GRAPH_ATTRIB_NAME") VALUES
	(9, 'SkuId', 'skuId'),
	(10, 'SkuPartNumber', 'skuPartNumber'),
	(11, 'ConsumedUnits', 'consumedUnits'),
	(12, NULL, 'nextLifecycleDateTime'),
	(13, NULL, 'createdDateTime'),
	(14, NULL, 'OBJECT_ID'),
	(15, NULL, 'IS_DELETED')
ON CONFLICT DO NOTHING;
INSERT INTO "O365ReportColumnDetails" ("COLUMN_ID", "REPORT_ID", "RESULT_TABLE_NAME", "RESULT_COLUMN_NAME", "COLUMN_DATA_TYPE", "ATTRIB_ID", "IS_UNIQUE_ID_ATTRIB", "UNIQUE_ID_ATTRIB_INDEX") VALUES
	(301, 3, 'O365Teams', 'HASH_ID', 2401, NULL, FALSE, NULL),
	(302, 3, 'O365Teams', 'O365_ACCOUNT_ID', 2402, 1, TRUE, 1),
	(303, 3, 'O365Teams', 'OBJECT_ID', 2404, 6, TRUE, 2),
	(304, 3, 'O365Teams', 'DISPLAY_NAME', 2000, 3, FALSE, NULL),
	(601, 6, 'O365Users', 'HASH_ID', 2401, NULL, FALSE, NULL),
	(602, 6, 'O365Users', 'O365_ACCOUNT_ID', 2402, 1, TRUE, 1),
	(603, 6, 'O365Users', 'OBJECT_ID', 2404, 2, TRUE, 2),
	(604, 6, 'O365Users', 'DISPLAY_NAME', 2000, 3, FALSE, NULL),
	(605, 6, 'O365Users', 'USER_PRINCIPAL_NAME', 2201, 4, FALSE, NULL),
	(606, 6, 'O365Users', 'O365_USER_TYPE', 2000, 5, FALSE, NULL),
	(701, 7, 'O365UserMemberOf', 'HASH_ID', 2401, NULL, FALSE, NULL),
	(702, 7, 'O365UserMemberOf', 'O365_ACCOUNT_ID', 2402, 1, TRUE, 1),
	(703, 7, 'O365UserMemberOf', 'OBJECT_ID', 2404, 14, TRUE, 2),
	(704, 7, 'O365UserMemberOf', 'GROUP_ID', 2404, 2, TRUE, 3),
	(705, 7, 'O365UserMemberOf', 'IS_DELETED', 3000, 15, FALSE, NULL),
	(507, 5, 'O365GroupMembers', 'IS_DELETED', 3000, 15, FALSE, NULL),
	(801, 8, 'O365LicenseDetails', 'HASH_ID', 2401, NULL, FALSE, NULL),
	(802, 8, 'O365LicenseDetails', 'O365_ACCOUNT_ID', 2402, 1, TRUE, 1),
	(803, 8, 'O365LicenseDetails', 'SKU_ID', 2000, 9, TRUE, 2),
	(804, 8, 'O365LicenseDetails', 'SKU_PART_NUMBER', 2000, 10, FALSE, NULL),
	(805, 8, 'O365LicenseDetails', 'CONSUMED_UNITS', 1000, 11, FALSE, NULL),
	(806, 8, 'O365LicenseDetails', 'NEXT_LIFECYCLE_DATE', 4000, 12, FALSE, NULL),
	(807, 8, 'O365LicenseDetails', 'DATE_CREATED', 4000, 13, FALSE, NULL)
ON CONFLICT DO NOTHING;
INSERT INTO "O365Rules" ("RULE_ID", "RULE_NAME") VALUES (701, 'Groups only') ON CONFLICT DO NOTHING;
INSERT INTO "O365Conditions" ("CONDITION_ID", "ATTRIB_NAME", "CONDITION_OPERATOR") VALUES (701, '@odata.type', 0) ON CONFLICT DO NOTHING;
INSERT INTO "O365RuleConditions" ("RULE_ID", "CONDITION_ID", "CONDITION_INDEX") VALUES (701, 701, 1) ON CONFLICT DO NOTHING;
INSERT INTO "O365ConditionValues" ("CONDITION_ID", "CONDITION_VALUE") VALUES (701, '#microsoft.graph.group') ON CONFLICT DO NOTHING;
INSERT INTO "O365DataSourceConfig" ("DATA_SOURCE_CONFIG_ID", "REPORT_ID") VALUES (1, 1), (2, 2) ON CONFLICT DO NOTHING;
INSERT INTO "O365ReportVsDataSource" ("REPORT_ID", "DATA_SOURCE_CONFIG_ID", "TYPE") VALUES (7, 1, 1), (5, 2, 1) ON CONFLICT DO NOTHING;
INSERT INTO "O365RestAPIRequests" ("REQUEST_ID", "REPORT_ID", "PARENT_REQUEST_ID", "NAME", "PATH_NAME", "URL", "QUERY", "PATH_ATTRIBUTES", "RULE_ID") VALUES
	(601, 6, NULL, 'GRAPH_API', 'USERS_DELTA', 'https://graph.microsoft.com/v1.0/users/delta', '{"$select": "id,displayName,userPrincipalName,userType"}', NULL, NULL),
	(701, 7, NULL, 'GRAPH_API', 'USER_MEMBER_OF', 'https://graph.microsoft.com/v1.0/users/{user_id}/memberOf', '{"$select": "id"}', '{"{user_id}": "OBJECT_ID"}', 701),
	(801, 8, NULL, 'GRAPH_API', 'SKUS', 'https://graph.microsoft.com/v1.0/subscribedSkus', NULL, NULL, NULL),
	(802, 8, 801, 'GRAPH_API', 'SUBSCRIPTIONS', 'https://graph.microsoft.com/v1.0/directory/subscriptions', '{"$filter": "skuId eq ''%skuId%''"}', NULL, NULL)
ON CONFLICT DO NOTHING;

-- Exchange recipients (1603), Get-Recipient through the Exchange admin API, of which each audit-log
-- run loads the account's recipients cache; its generations are of version 1.
INSERT INTO "O365ReportDetails" ("REPORT_ID", "REPORT_NAME", "DISPLAY_NAME", "CLASS_NAME", "OBJECT_TYPE", "BASE_TABLE_NAME", "GENERATION_TYPE", "REPORT_GENERATION_VERSION", "EXTENDED_PROPERTIES") VALUES
	(1603, 'EX_RECIPIENTS', 'Exchange recipients', 'com.calvodex.o365.server.reports.listener.ExchangeRestAPIObjectSyncListener', 'RECIPIENT', 'O365Recipients', 2, 1,
		'{"REQUIRED_M365_ROLES": ["Exchange.ManageAsApp"]}')
ON CONFLICT DO NOTHING;
INSERT INTO "O365ReportTableDetails" ("REPORT_ID", "RESULT_TABLE_NAME") VALUES (1603, 'O365Recipients') ON CONFLICT DO NOTHING;
INSERT INTO "O365AttributeDetails" ("ATTRIB_ID", "ATTRIB_NAME") VALUES (1609, 'RecipientType'), (1610, 'EmailAddresses'), (1611, 'Alias') ON CONFLICT DO NOTHING;
INSERT INTO "O365ReportColumnDetails" ("COLUMN_ID", "REPORT_ID", "RESULT_TABLE_NAME", "RESULT_COLUMN_NAME", "COLUMN_DATA_TYPE", "ATTRIB_ID", "IS_UNIQUE_ID_ATTRIB", "UNIQUE_ID_ATTRIB_INDEX") VALUES
	(160301, 1603, 'O365Recipients', 'HASH_ID', 2401, NULL, FALSE, NULL),
	(160302, 1603, 'O365Recipients', 'O365_ACCOUNT_ID', 2402, 1, TRUE, 1),
	(160303, 1603, 'O365Recipients', 'GUID', 2000, 902, TRUE, 2),
	(160304, 1603, 'O365Recipients', 'DISPLAY_NAME', 2000, 3, FALSE, NULL),
	(160305, 1603, 'O365Recipients', 'OBJECT_ID', 2000, 903, FALSE, NULL),
	(160306, 1603, 'O365Recipients', 'EX_GUID', 2000, 901, FALSE, NULL),
	(160307, 1603, 'O365Recipients', 'PRIMARY_SMTP_ADDRESS', 2000, 905, FALSE, NULL),
	(160308, 1603, 'O365Recipients', 'IDENTITY', 2000, 917, FALSE, NULL),
	(160309, 1603, 'O365Recipients', 'RECIPIENT_TYPE', 2000, 1609, FALSE, NULL),
	(160310, 1603, 'O365Recipients', 'RECIPIENT_TYPE_DETAILS', 2000, 906, FALSE, NULL),
	(160311, 1603, 'O365Recipients', 'EMAIL_ADDRESSES', 2000, 1610, FALSE, NULL),
	(160312, 1603, 'O365Recipients', 'ALIAS', 2000, 1611, FALSE, NULL)
ON CONFLICT DO NOTHING;
INSERT INTO "O365RestAPIRequests" ("REQUEST_ID", "REPORT_ID", "PARENT_REQUEST_ID", "NAME", "PATH_NAME", "URL", "PAYLOAD") VALUES
	(1603, 1603, NULL, 'EXCHANGE_ADMIN_API', 'RECIPIENTS', 'https://outlook.office365.com/adminapi/beta/{tenant}/InvokeCommand',
		'{"CmdletInput": {"CmdletName": "Get-Recipient", "Parameters": {"ResultSize": "Unlimited"}}}')
ON CONFLICT DO NOTHING;

-- Audit-log profiles of Exchange's records: all of them (1), its sent mails (2); their query
-- profiles: profile 1's rows (1), and profile 2's counted by user and day (2).
INSERT INTO "O365ProfileDetails" ("PROFILE_ID", "PROFILE_NAME", "PROFILE_DISPLAY_NAME", "PROFILE_TYPE", "DEPRECATION_STATUS", "CONTENT_TYPE", "OPERATIONS") VALUES
	(1, 'EXCHANGE_AUDIT_LOGS', 'o365.audit.profile.exchange_audit_logs', 1, 0, 'Audit.Exchange', NULL),
	(2, 'EXCHANGE_SENT_MAILS', 'o365.audit.profile.exchange_sent_mails', 1, 0, 'Audit.Exchange', '["Send"]')
ON CONFLICT DO NOTHING;
INSERT INTO "O365QueryProfiles" ("QUERY_PROFILE_ID", "PROFILE_ID", "SOURCE_TABLE", "TIME_COLUMN", "SELECT_COLUMNS", "GROUP_BY", "OPERATIONS") VALUES
	(1, 1, 'O365AuditLogs', 'CREATION_TIME', NULL, NULL, NULL),
	(2, 2, 'O365AuditLogs', 'CREATION_TIME', '["USER_ID", "CREATION_TIME"]', '["USER_ID", "DATE"]',
		'[{"OPERATOR": "DATE_INTERVAL_DAY", "COLUMN": "CREATION_TIME", "ALIAS": "DATE"}, {"OPERATOR": "COUNT", "ALIAS": "SENT_COUNT"}]')
ON CONFLICT DO NOTHING;

-- The audit-log reports: Exchange's records (1601) and the mails each user sent a day (1602), read
-- through the query profiles once their profiles have run.
INSERT INTO "O365ReportDetails" ("REPORT_ID", "REPORT_NAME", "DISPLAY_NAME", "CLASS_NAME", "OBJECT_TYPE", "BASE_TABLE_NAME", "GENERATION_TYPE", "OBJECT_TYPE_DETAILS", "PROFILE_ID_LIST", "QUERY_PROFILE_ID") VALUES
	(1601, 'EXCHANGE_AUDIT_LOGS', 'Exchange audit logs', 'com.calvodex.o365.server.reports.listener.LogsReportListener', 'AUDIT_LOG', 'O365ExchangeAuditReport', 1, 'AUDIT_LOG', '[1]', 1),
	(1602, 'USER_EMAIL_ACTIVITY', 'User email activity', 'com.calvodex.o365.server.reports.listener.LogsReportListener', 'AUDIT_LOG', 'O365UserEmailActivity', 1, 'USER_MAIL_ACTIVITY_SUMMARY', '[2]', 2)
ON CONFLICT DO NOTHING;
INSERT INTO "O365ReportTableDetails" ("REPORT_ID", "RESULT_TABLE_NAME") VALUES (1601, 'O365ExchangeAuditReport'), (1602, 'O365UserEmailActivity') ON CONFLICT DO NOTHING;
INSERT INTO "O365AttributeDetails" ("ATTRIB_ID", "ATTRIB_NAME") VALUES
	(1601, 'RECORD_ID'), (1602, 'CREATION_TIME'), (1603, 'OPERATION'), (1604, 'USER_ID'), (1605, 'CLIENT_IP'), (1606, 'MAILBOX_OWNER'), (1607, 'DATE'), (1608, 'SENT_COUNT')
ON CONFLICT DO NOTHING;
INSERT INTO "O365ReportColumnDetails" ("COLUMN_ID", "REPORT_ID", "RESULT_TABLE_NAME", "RESULT_COLUMN_NAME", "COLUMN_DATA_TYPE", "ATTRIB_ID", "IS_UNIQUE_ID_ATTRIB", "UNIQUE_ID_ATTRIB_INDEX") VALUES
	(160101, 1601, 'O365ExchangeAuditReport', 'HASH_ID', 2401, NULL, FALSE, NULL),
	(160102, 1601, 'O365ExchangeAuditReport', 'O365_ACCOUNT_ID', 2402, 1, TRUE, 1),
	(160103, 1601, 'O365ExchangeAuditReport', 'RECORD_ID', 2000, 1601, TRUE, 2),
	(160104, 1601, 'O365ExchangeAuditReport', 'CREATION_TIME', 1000, 1602, FALSE, NULL),
	(160105, 1601, 'O365ExchangeAuditReport', 'OPERATION', 2000, 1603, FALSE, NULL),
	(160106, 1601, 'O365ExchangeAuditReport', 'USER_ID', 2000, 1604, FALSE, NULL),
	(160107, 1601, 'O365ExchangeAuditReport', 'CLIENT_IP', 2000, 1605, FALSE, NULL),
	(160108, 1601, 'O365ExchangeAuditReport', 'MAILBOX_OWNER', 2000, 1606, FALSE, NULL),
	(160201, 1602, 'O365UserEmailActivity', 'HASH_ID', 2401, NULL, FALSE, NULL),
	(160202, 1602, 'O365UserEmailActivity', 'O365_ACCOUNT_ID', 2402, 1, TRUE, 1),
	(160203, 1602, 'O365UserEmailActivity', 'USER_ID', 2000, 1604, TRUE, 2),
	(160204, 1602, 'O365UserEmailActivity', 'DATE', 2000, 1607, TRUE, 3),
	(160205, 1602, 'O365UserEmailActivity', 'SENT_COUNT', 1000, 1608, FALSE, NULL)
ON CONFLICT DO NOTHING;

-- Report profile 1 shows profile 1's Exchange audit records of the last 7 days (by default);
-- schedule 1 exports it for account 1, schedule 2 the users report (both disabled: run by hand).
UPDATE "O365ProfileDetails" SET "UI_COMPONENTS" = '[{"COMPONENT_NAME": "DB_TIME_PERIOD", "DEFAULT_VALUE": "LAST_7_DAYS"}]' WHERE "PROFILE_ID" = 1 AND "UI_COMPONENTS" IS NULL;
INSERT INTO "O365ReportProfiles" ("REPORT_PROFILE_ID", "REPORT_PROFILE_NAME", "DESCRIPTION", "PROFILE_ID", "BUSINESS_HOUR_TYPE") VALUES
	(1, 'o365.report_profile.exchange_activities', 'o365.report_profile.exchange_activities.description', 1, 1)
ON CONFLICT DO NOTHING;
INSERT INTO "O365ProfileColumnDetails" ("COLUMN_ID", "PROFILE_ID", "COLUMN_NAME", "DISPLAY_NAME") VALUES
	(1, 1, 'CREATION_TIME', 'o365.audit.column.time'), (2, 1, 'USER_ID', 'o365.audit.column.user'), (3, 1, 'OPERATION', 'o365.audit.column.operation'),
	(4, 1, 'MAILBOX_OWNER', 'o365.audit.column.mailbox_owner'), (5, 1, 'CLIENT_IP', 'o365.audit.column.client_ip')
ON CONFLICT DO NOTHING;
INSERT INTO "O365ProfileVsColumns" ("REPORT_PROFILE_ID", "COLUMN_ID", "COLUMN_ORDER") VALUES (1, 1, 1), (1, 2, 2), (1, 3, 3), (1, 4, 4), (1, 5, 5) ON CONFLICT DO NOTHING;
INSERT INTO "O365Schedules" ("SCHEDULE_ID", "SCHEDULE_NAME", "MODULE", "EXECUTOR_CLASS", "USER_ID", "FILE_FORMAT") VALUES
	(1, 'o365.schedule.exchange_activities', 'AUDIT', 'com.calvodex.o365.server.scheduler.ReportProfilesSchedulerExecutor', 1, '.csv'),
	(2, 'o365.schedule.users_report', 'REPORTS', 'com.calvodex.o365.server.scheduler.ReportsSchedulerExecutor', 1, '.csv')
ON CONFLICT DO NOTHING;
INSERT INTO "O365ScheduleVsReports" ("SCHEDULE_ID", "REPORT_ID") VALUES (1, 1), (2, 1) ON CONFLICT DO NOTHING;
INSERT INTO "O365ScheduleVsAccounts" ("SCHEDULE_ID", "O365_ACCOUNT_ID") VALUES (1, 1), (2, 1) ON CONFLICT DO NOTHING;
UPDATE "O365ReportDetails" SET "DESCRIPTION" = 'o365.reports.description.all_users' WHERE "REPORT_ID" = 1 AND "DESCRIPTION" IS NULL;

-- While search is enabled, the calendar events (903) and Exchange's audit records (1601) go to
-- their tables' indices; the audit logs' documents are archived after 180 days.
UPDATE "O365ReportDetails" SET "RESULT_TABLE_INDEX_NAME" = lower("BASE_TABLE_NAME") WHERE "REPORT_ID" IN (903, 1601);
UPDATE "O365ReportTableDetails" SET "RESULT_TABLE_INDEX_NAME" = lower("RESULT_TABLE_NAME") WHERE "REPORT_ID" IN (903, 1601);
INSERT INTO "O365ReportColumnDetails" ("COLUMN_ID", "REPORT_ID", "RESULT_TABLE_NAME", "RESULT_COLUMN_NAME", "COLUMN_DATA_TYPE", "ATTRIB_ID", "IS_UNIQUE_ID_ATTRIB", "UNIQUE_ID_ATTRIB_INDEX") VALUES
	(160109, 1601, 'O365ExchangeAuditReport', 'BH_MINUTE_OF_DAY', 1301, 1602, FALSE, NULL),
	(160110, 1601, 'O365ExchangeAuditReport', 'BH_DAY_OF_WEEK', 1300, 1602, FALSE, NULL)
ON CONFLICT DO NOTHING;
INSERT INTO "ADSESIndexSplittingPolicy" ("INDEX_NAME", "DAYS_COLUMN", "DAYS_THRESHOLD") VALUES ('o365auditlogs', 'CREATION_TIME', 180) ON CONFLICT DO NOTHING;

-- Teams and SharePoint reports, each reading the rows of an earlier one (its data source) and
-- counting on them after the load. The members of each team of ALL_TEAMS (10) and each team's
-- channels with their members (4): a channel's row is written with each of its members (the same
-- row), since only a member row holds both; the root site and its subsites (11); each site's own
-- row (a subsite's names its parent) and its lists and document libraries (12), their template
-- read out of the list facet; the items of each list (13), their content type and a file's size
-- read out of their objects. GET_TEAM, LIST_CHANNELS, GET_SITE_COLLECTION and
-- SITE_COLLECTION_DETAILS are the path names whose 404 (a team, site or list the tenant lacks) the
-- collector skips; the lists and items reports are of version 1, whose steps compare the
-- GENERATION_ID of the rows.
INSERT INTO "O365ReportDetails" ("REPORT_ID", "REPORT_NAME", "DISPLAY_NAME", "CLASS_NAME", "OBJECT_TYPE", "BASE_TABLE_NAME", "GENERATION_TYPE", "REPORT_GENERATION_VERSION", "RENAMES", "POST_DB_UPDATION") VALUES
	(10, 'TEAM_MEMBERS', 'Team members', 'com.calvodex.o365.server.reports.listener.DBSourceRestAPIListener', 'TEAMS_MS_GRAPH_REPORT', 'O365TeamMembers', 1, NULL, NULL,
		'com.calvodex.o365.server.reports.postdbupdation.TeamSizePostDBUpdation'),
	(4, 'TEAM_CHANNELS', 'Team channels', 'com.calvodex.o365.server.reports.listener.DBSourceRestAPIListener', 'TEAMS_MS_GRAPH_REPORT', 'O365TeamChannels', 1, NULL, NULL,
		'com.calvodex.o365.server.reports.postdbupdation.TeamsChannelsSizePostDBUpdation'),
	(11, 'ALL_SITES', 'SharePoint sites', 'com.calvodex.o365.server.reports.listener.RestAPIListener', 'SHAREPOINT_MS_GRAPH_REPORT', 'O365SPSites', 1, NULL, NULL, NULL),
	(12, 'ALL_LISTS', 'SharePoint lists', 'com.calvodex.o365.server.reports.listener.SiteListsListener', 'SHAREPOINT_MS_GRAPH_REPORT', 'O365SPLists', 1, 1,
		'{"/list/template": "template"}', 'com.calvodex.o365.server.reports.postdbupdation.SiteStatsPostDBUpdation'),
	(13, 'LIST_ITEMS', 'SharePoint list items', 'com.calvodex.o365.server.reports.listener.DBSourceRestAPIListener', 'SHAREPOINT_MS_GRAPH_REPORT', 'O365SPListItems', 1, 1,
		'{"/contentType/name": "contentTypeName", "/fields/FileSizeDisplay": "fileSize"}', 'com.calvodex.o365.server.reports.postdbupdation.ListStatsPostDBUpdation')
ON CONFLICT ("REPORT_ID") DO UPDATE SET "REPORT_NAME" = EXCLUDED."REPORT_NAME", "DISPLAY_NAME" = EXCLUDED."DISPLAY_NAME", "CLASS_NAME" = EXCLUDED."CLASS_NAME",
	"OBJECT_TYPE" = EXCLUDED."OBJECT_TYPE", "BASE_TABLE_NAME" = EXCLUDED."BASE_TABLE_NAME", "GENERATION_TYPE" = EXCLUDED."GENERATION_TYPE",
	"REPORT_GENERATION_VERSION" = EXCLUDED."REPORT_GENERATION_VERSION", "RENAMES" = EXCLUDED."RENAMES", "POST_DB_UPDATION" = EXCLUDED."POST_DB_UPDATION";
INSERT INTO "O365ReportTableDetails" ("REPORT_ID", "RESULT_TABLE_NAME") VALUES
	(10, 'O365TeamMembers'), (4, 'O365TeamChannels'), (4, 'O365TeamChannelMembers'), (11, 'O365SPSites'), (12, 'O365SPLists'), (13, 'O365SPListItems')
ON CONFLICT DO NOTHING;
INSERT INTO "O365DataSourceConfig" ("DATA_SOURCE_CONFIG_ID", "REPORT_ID") VALUES (3, 3), (11, 11), (12, 12) ON CONFLICT DO NOTHING;
INSERT INTO "O365ReportVsDataSource" ("REPORT_ID", "DATA_SOURCE_CONFIG_ID", "TYPE") VALUES (10, 3, 1), (4, 3, 1), (12, 11, 1), (13, 12, 1) ON CONFLICT DO NOTHING;
INSERT INTO "O365AttributeDetails" ("ATTRIB_ID", "ATTRIB_NAME", "MS_GRAPH_ATTRIB_NAME") VALUES
	(16, NULL, 'userId'), (17, NULL, 'roles'), (18, NULL, 'channelId'), (19, NULL, 'channelName'), (20, NULL, 'parentSiteId'), (21, NULL, 'PARENT_SITE_ID'),
	(22, NULL, 'template'), (23, NULL, 'webUrl'), (24, NULL, 'SITE_ID'), (25, NULL, 'DISPLAY_NAME'), (26, NULL, 'contentTypeName'), (27, NULL, 'fileSize')
ON CONFLICT DO NOTHING;
-- ColumnDataType 2118: a team's or channel's member as Owner, Guest or User, by its roles.
INSERT INTO "O365ReportColumnDetails" ("COLUMN_ID", "REPORT_ID", "RESULT_TABLE_NAME", "RESULT_COLUMN_NAME", "COLUMN_DATA_TYPE", "ATTRIB_ID", "IS_UNIQUE_ID_ATTRIB", "UNIQUE_ID_ATTRIB_INDEX") VALUES
	(1001, 10, 'O365TeamMembers', 'HASH_ID', 2401, NULL, FALSE, NULL),
	(1002, 10, 'O365TeamMembers', 'O365_ACCOUNT_ID', 2402, 1, TRUE, 1),
	(1003, 10, 'O365TeamMembers', 'TEAM_ID', 2404, 14, TRUE, 2),
	(1004, 10, 'O365TeamMembers', 'OBJECT_ID', 2404, 16, TRUE, 3),
	(1005, 10, 'O365TeamMembers', 'MEMBER_TYPE', 2118, 17, FALSE, NULL),
	(401, 4, 'O365TeamChannels', 'HASH_ID', 2401, NULL, FALSE, NULL),
	(402, 4, 'O365TeamChannels', 'O365_ACCOUNT_ID', 2402, 1, TRUE, 1),
	(403, 4, 'O365TeamChannels', 'OBJECT_ID', 2404, 18, TRUE, 2),
	(404, 4, 'O365TeamChannels', 'TEAM_ID', 2404, 14, FALSE, NULL),
	(405, 4, 'O365TeamChannels', 'DISPLAY_NAME', 2000, 19, FALSE, NULL),
	(411, 4, 'O365TeamChannelMembers', 'HASH_ID', 2401, NULL, FALSE, NULL),
	(412, 4, 'O365TeamChannelMembers', 'O365_ACCOUNT_ID', 2402, 1, TRUE, 1),
	(413, 4, 'O365TeamChannelMembers', 'TEAM_CHANNEL_ID', 2404, 18, TRUE, 2),
	(414, 4, 'O365TeamChannelMembers', 'OBJECT_ID', 2404, 16, TRUE, 3),
	(415, 4, 'O365TeamChannelMembers', 'MEMBER_TYPE', 2118, 17, FALSE, NULL),
	(1101, 11, 'O365SPSites', 'HASH_ID', 2401, NULL, FALSE, NULL),
	(1102, 11, 'O365SPSites', 'O365_ACCOUNT_ID', 2402, 1, TRUE, 1),
	(1103, 11, 'O365SPSites', 'OBJECT_ID', 2404, 2, TRUE, 2),
	(1104, 11, 'O365SPSites', 'PARENT_SITE_ID', 2404, 20, FALSE, NULL),
	(1105, 11, 'O365SPSites', 'DISPLAY_NAME', 2000, 3, FALSE, NULL),
	(1201, 12, 'O365SPLists', 'HASH_ID', 2401, NULL, FALSE, NULL),
	(1202, 12, 'O365SPLists', 'O365_ACCOUNT_ID', 2402, 1, TRUE, 1),
	(1203, 12, 'O365SPLists', 'OBJECT_ID', 2404, 2, TRUE, 2),
	(1204, 12, 'O365SPLists', 'SITE_ID', 2404, 14, FALSE, NULL),
	(1205, 12, 'O365SPLists', 'PARENT_SITE_GUID', 2404, 21, FALSE, NULL),
	(1206, 12, 'O365SPLists', 'TEMPLATE_NAME', 2000, 22, FALSE, NULL),
	(1207, 12, 'O365SPLists', 'WEB_URL', 2000, 23, FALSE, NULL),
	(1208, 12, 'O365SPLists', 'DISPLAY_NAME', 2000, 3, FALSE, NULL),
	(1301, 13, 'O365SPListItems', 'HASH_ID', 2401, NULL, FALSE, NULL),
	(1302, 13, 'O365SPListItems', 'O365_ACCOUNT_ID', 2402, 1, TRUE, 1),
	(1303, 13, 'O365SPListItems', 'LIST_ID', 2404, 14, TRUE, 2),
	(1304, 13, 'O365SPListItems', 'OBJECT_ID', 2404, 2, TRUE, 3),
	(1305, 13, 'O365SPListItems', 'SITE_ID', 2404, 24, FALSE, NULL),
	(1306, 13, 'O365SPListItems', 'LIST_NAME', 2000, 25, FALSE, NULL),
	(1307, 13, 'O365SPListItems', 'CONTENT_TYPE', 2000, 26, FALSE, NULL),
	(1308, 13, 'O365SPListItems', 'ITEM_SIZE', 1001, 27, FALSE, NULL)
ON CONFLICT DO NOTHING;
INSERT INTO "O365RestAPIRequests" ("REQUEST_ID", "REPORT_ID", "PARENT_REQUEST_ID", "NAME", "PATH_NAME", "URL", "QUERY", "PATH_ATTRIBUTES", "RENAMES", "RELATIONSHIP_TYPE") VALUES
	(1001, 10, NULL, 'GRAPH_API', 'GET_TEAM', 'https://graph.microsoft.com/v1.0/teams/{team_id}/members', NULL, '{"{team_id}": "OBJECT_ID"}', NULL, NULL),
	(401, 4, NULL, 'GRAPH_API', 'LIST_CHANNELS', 'https://graph.microsoft.com/v1.0/teams/{team_id}/channels', NULL, '{"{team_id}": "OBJECT_ID"}', NULL, NULL),
	(402, 4, 401, 'GRAPH_API', 'LIST_CHANNEL_MEMBERS', 'https://graph.microsoft.com/v1.0/teams/{team_id}/channels/{channel_id}/members', NULL,
		'{"{team_id}": "OBJECT_ID", "{channel_id}": "channelId"}', '{"id": "channelId", "displayName": "channelName"}', NULL),
	(1101, 11, NULL, 'GRAPH_API', 'GET_SITE_COLLECTION', 'https://graph.microsoft.com/v1.0/sites/root', NULL, NULL, NULL, 2),
	(1102, 11, 1101, 'GRAPH_API', 'SITE_COLLECTION_DETAILS', 'https://graph.microsoft.com/v1.0/sites/{site_id}/sites', NULL, '{"{site_id}": "parentSiteId"}',
		'{"id": "parentSiteId"}', NULL),
	(1201, 12, NULL, 'GRAPH_API', 'GET_SITE_COLLECTION', 'https://graph.microsoft.com/v1.0/sites/{site_id}', NULL, '{"{site_id}": "OBJECT_ID"}', NULL, 2),
	(1202, 12, 1201, 'GRAPH_API', 'SITE_COLLECTION_DETAILS', 'https://graph.microsoft.com/v1.0/sites/{site_id}/lists', NULL, '{"{site_id}": "OBJECT_ID"}', NULL, NULL),
	(1301, 13, NULL, 'GRAPH_API', 'SITE_COLLECTION_DETAILS', 'https://graph.microsoft.com/v1.0/sites/{site_id}/lists/{list_id}/items', '{"$expand": "fields"}',
		'{"{site_id}": "SITE_ID", "{list_id}": "OBJECT_ID"}', NULL, NULL)
ON CONFLICT DO NOTHING;
