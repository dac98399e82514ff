package com.calvodex.o365.server.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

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
		Row row = getCmdletRow(reportId);
		if (row == null) {
			throw new Exception("Report " + reportId + " has no command");
		}
		return (String) row.get("CMDLET");
	}

	/**
	 * The report's row of O365ReportCmdletDetails, or null when it has none.
	 */
	public static Row getCmdletRow(Long reportId) throws DataAccessException {
		return CommonUtil.getPersistence().get(CMDLETS, new Criteria(Column.getColumn(CMDLETS, "REPORT_ID"), reportId, QueryConstants.EQUAL)).getFirstRow(CMDLETS);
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

	/**
	 * The command with its %selectColumns% made "| select" of the columns (nothing when there are
	 * none).
	 */
	public static String selectColumns(String command, String[] columns) {
		return command.replace("%selectColumns%", columns == null || columns.length == 0 ? "" : "| select " + String.join(",", columns));
	}

	/**
	 * Sets a parameter of the cmdlet an Exchange admin API payload runs
	 * ({"CmdletInput":{"CmdletName":…,"Parameters":{…}}}).
	 */
	public static void addPayloadParameter(JsonObject payload, String name, String value) {
		JsonObject input = payload.getAsJsonObject("CmdletInput");
		if (!input.has("Parameters")) {
			input.add("Parameters", new JsonObject());
		}
		input.getAsJsonObject("Parameters").addProperty(name, value);
	}

	/**
	 * The date range the run asks for (startDate and endDate, times in milliseconds in the
	 * settings), in the date format; empty when it asks for none.
	 */
	public static Properties loadCustomParams(Long reportId, Long loginId, JSONObject props, Object criteria, String dateFormat) {
		Properties params = new Properties();
		for (String name : new String[]{"startDate", "endDate"}) {
			if (props.has(name)) {
				params.setProperty(name, new SimpleDateFormat(dateFormat).format(new Date(props.getLong(name))));
			}
		}
		return params;
	}
}
