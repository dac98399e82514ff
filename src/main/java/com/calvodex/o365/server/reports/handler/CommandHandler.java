package com.calvodex.o365.server.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The PowerShell commands of reports (O365ReportCmdletDetails: CMDLET, and the SESSION_TYPE it
 * runs in).
 */
public class CommandHandler {

	static final String CMDLETS = "O365ReportCmdletDetails";

	/**
	 * The report's command; the run's settings are kept for callers.
	 */
	public static String buildCommand(Long reportId, Long loginId, JSONObject props) throws Exception {
		Row row = CommonUtil.getPersistence().get(CMDLETS, new Criteria(Column.getColumn(CMDLETS, "REPORT_ID"), reportId, 0)).getFirstRow(CMDLETS);
		if (row == null) {
			throw new Exception("Report " + reportId + " has no command");
		}
		return (String) row.get("CMDLET");
	}

	/**
	 * The attributes (PowerShell names) the report's columns are filled from: the output the
	 * command is read for.
	 */
	public static String[] getColumns(Long reportId) throws Exception {
		List<String> attributes = new ArrayList<>();
		for (Object table : AttributeHandler.getTableDetails(reportId, false)) {
			JSONArray columns = AttributeHandler.getTableColumns(((JSONObject) table).getString("RESULT_TABLE_NAME"), reportId, false, null);
			for (int i = 0; i < columns.length(); i++) {
				String attribute = columns.getJSONObject(i).optString("ATTRIB_NAME", null);
				if (attribute != null && !attributes.contains(attribute)) {
					attributes.add(attribute);
				}
			}
		}
		return attributes.toArray(new String[0]);
	}
}
