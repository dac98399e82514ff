-- Definition rows of the O365 server; rows already present are kept.
INSERT INTO "O365ReportDetails" ("REPORT_ID", "REPORT_NAME") VALUES
	(1, 'ALL_USERS'),
	(2, 'ALL_GROUPS'),
	(3, 'ALL_TEAMS'),
	(4, 'TEAM_CHANNELS')
ON CONFLICT DO NOTHING;
