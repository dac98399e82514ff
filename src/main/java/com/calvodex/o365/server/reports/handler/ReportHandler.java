package com.calvodex.o365.server.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.google.gson.JsonParser;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.msrestapi.token.AppCredential;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.ReportsThreadPool;
import com.calvodex.o365.server.reports.listener.AbstractListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.rules.Rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Report definitions (the rows of O365ReportDetails and their REST requests), and report runs.
 */
public class ReportHandler {

	static final String REPORT_TABLE = "O365ReportDetails";
	static final String REQUEST_TABLE = "O365RestAPIRequests";
	static final String GENERATION_TABLE = "O365ReportGenerationDetails";
	static final String EXCHANGE_URL = "https://outlook.office365.com/";

	/**
	 * Per account, the (lower-case) base tables whose duplicate rows are being handled; a report
	 * on one of them waits until it is done.
	 */
	public static Map<Long, List<String>> baseTableList = new ConcurrentHashMap<>();

	/**
	 * Id of the report with that REPORT_NAME, or null when there is none.
	 */
	public static Long getReportId(String reportName) {
		try {
			Row row = CommonUtil.getPersistence().get(REPORT_TABLE, new Criteria(Column.getColumn(REPORT_TABLE, "REPORT_NAME"), reportName, QueryConstants.EQUAL)).getFirstRow(REPORT_TABLE);
			return row == null ? null : (Long) row.get("REPORT_ID");
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "getReportId " + reportName, e);
			return null;
		}
	}

	/**
	 * The report's row: the columns that have a value (PROFILE_ID_LIST as a JSON array); null when
	 * there is no such report.
	 */
	public static JSONObject getReport(Long reportId) throws Exception {
		Row row = CommonUtil.getPersistence().get(REPORT_TABLE, new Criteria(Column.getColumn(REPORT_TABLE, "REPORT_ID"), reportId, QueryConstants.EQUAL)).getFirstRow(REPORT_TABLE);
		JSONObject report = row == null ? null : withValues(row);
		if (report != null && report.has("PROFILE_ID_LIST")) {
			report.put("PROFILE_ID_LIST", new JSONArray(report.getString("PROFILE_ID_LIST")));
		}
		if (report != null && report.has("EXTENDED_PROPERTIES")) {
			report.put("EXTENDED_PROPERTIES", new JSONObject(report.getString("EXTENDED_PROPERTIES")));
		}
		return report;
	}

	/**
	 * The row's set columns, their values as the row holds them.
	 */
	public static JSONObject withValues(Row row) {
		JSONObject values = new JSONObject();
		for (String column : row.getColumns()) {
			values.putOpt(column, row.get(column));
		}
		return values;
	}

	/**
	 * Starts a run of the report (REPORT_ID) for the account (O365_ACCOUNT_ID) as the user
	 * (USER_ID), as a graph (IS_GRAPH) or not; HIDE_JOB keeps its job off the job list and
	 * FORCE_FULL_SYNC makes a report that can collect the changes only collect all. The run gets a
	 * job and a generation; a report that is already running for the account is not started.
	 */
	public static void executeReport(JSONObject props) throws Exception {
		Long accountId = props.getLong("O365_ACCOUNT_ID"), userId = props.getLong("USER_ID"), reportId = props.getLong("REPORT_ID");
		JSONObject report = getReport(reportId);
		if (report == null) {
			throw new Exception("Unknown report " + reportId);
		}
		GenerationType generationType = GenerationType.getGenerationType(report.optIntegerObject("GENERATION_TYPE", null));
		String runType = props.getBoolean("IS_GRAPH") ? AbstractListener.RUN_TYPE_GRAPH : AbstractListener.RUN_TYPE_REPORT;
		synchronized (ReportsThreadPool.class) {
			if (AbstractListener.isReportRunningForAnyUser(accountId, reportId, runType, generationType)) {
				throw new Exception("Report " + report.getString("REPORT_NAME") + " is already running for the account (job "
						+ AbstractListener.getJobIDForRunningReport(accountId, new HashSet<>(List.of(reportId)), runType, generationType) + ")");
			}
			ReportsJob job = new ReportsJob(userId, accountId, report.getString("REPORT_NAME"), reportId, generationType);
			if (props.optBoolean("HIDE_JOB")) {
				job.hideJob();
			}
			int currentType = generationType == GenerationType.DELTA_SUPPORTED && !props.optBoolean("FORCE_FULL_SYNC")
					&& ReportsActionHandler.getReportGenRow(reportId, userId, accountId, true, null, false) != null ? 2 : 1;
			Row generation = new Row(GENERATION_TABLE);
			generation.set("REPORT_ID", reportId);
			generation.set("O365_ACCOUNT_ID", accountId);
			generation.set("USER_ID", userId);
			generation.set("STATUS", "IN_PROGRESS");
			generation.set("GENERATION_TIME", System.currentTimeMillis());
			generation.set("GENERATION_TYPE", currentType);
			generation.set("REPORT_GENERATION_VERSION", report.opt("REPORT_GENERATION_VERSION"));
			DataObject dataObject = new WritableDataObject();
			dataObject.addRow(generation);
			CommonUtil.getPersistence().add(dataObject);
			job.setGenId((Long) generation.get("REPORT_GENERATION_ID"));
			props.put("GENERATION_ID", generation.get("REPORT_GENERATION_ID")).put("JOB", job).put("CURRENT_GENERATION_TYPE", currentType);
			ReportsThreadPool.addReport(report, props);
		}
	}

	/**
	 * Stops the account's running run of the report, found as executeReport finds one; it stops at
	 * its next check. A report that is not running is left as it is.
	 */
	public static void stopReport(Long accountId, Long reportId) {
		ReportsThreadPool.stopReport(AbstractListener.getJobIDForRunningReport(accountId, new HashSet<>(List.of(reportId)), AbstractListener.RUN_TYPE_REPORT, GenerationType.NORMAL));
	}

	/**
	 * Starts the account's Microsoft Graph reports once its app is consented: each one that is not
	 * part of another report and reads no other report's rows (a data source, which a run reads at
	 * its start), as the default administrator, with its job hidden.
	 */
	public static void generateRestAPIReports(long accountId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(REPORT_TABLE, "OBJECT_TYPE"), "MS_GRAPH_REPORT", QueryConstants.EQUAL).and(new Criteria(Column.getColumn(REPORT_TABLE, "PARENT_REPORT_ID"), null, QueryConstants.EQUAL));
			DataObject reports = CommonUtil.getPersistence().get(REPORT_TABLE, criteria);
			reports.sortRows(REPORT_TABLE, new SortColumn[]{new SortColumn(Column.getColumn(REPORT_TABLE, "REPORT_ID"), true)});
			DataObject sources = CommonUtil.getPersistence().get("O365ReportVsDataSource", new Criteria(Column.getColumn("O365ReportVsDataSource", "TYPE"), 1, QueryConstants.EQUAL));
			Iterator<Row> rows = reports.getRows(REPORT_TABLE);
			while (rows.hasNext()) {
				Object reportId = rows.next().get("REPORT_ID");
				if (sources.getRow("O365ReportVsDataSource", new Criteria(Column.getColumn("O365ReportVsDataSource", "REPORT_ID"), reportId, QueryConstants.EQUAL)) != null) {
					continue;
				}
				try {
					executeReport(new JSONObject().put("O365_ACCOUNT_ID", accountId).put("USER_ID", RoleHandler.getDefaultAdminUserId()).put("REPORT_ID", reportId)
							.put("IS_GRAPH", false).put("HIDE_JOB", true));
				} catch (Exception e) {
					CommonConstants.logger.log(Level.INFO, "Report " + reportId + " of account " + accountId + " not started: " + e.getMessage());
				}
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "generateRestAPIReports " + accountId, e);
		}
	}

	/**
	 * The report's renames (its RENAMES: new attribute name to the old one), or null when it has
	 * none.
	 */
	public static JSONTransformer getJSONTransformer(Long reportId) throws Exception {
		return getJSONTransformer(reportId, false);
	}

	/**
	 * As getJSONTransformer(reportId); the flag is kept for callers.
	 */
	public static JSONTransformer getJSONTransformer(Long reportId, boolean isNative) throws Exception {
		JSONObject report = getReport(reportId);
		return report == null ? null : getJSONTransformer(report.opt("RENAMES"));
	}

	static JSONTransformer getJSONTransformer(Object renames) {
		return renames == null ? null : new JSONTransformer(toMap(renames));
	}

	/**
	 * A column that holds a JSON object of names to names.
	 */
	static Map<String, String> toMap(Object json) {
		Map<String, String> map = new HashMap<>();
		JSONObject object = new JSONObject(json.toString());
		for (String key : object.keySet()) {
			map.put(key, object.getString(key));
		}
		return map;
	}

	/**
	 * The report's chain of REST requests: the one without a parent, then its child and so on.
	 * Each is pointed at the Graph (or Exchange Online) endpoint of the account's cloud and gets
	 * its tokens from the account's app; one with a PAYLOAD sends it.
	 */
	public static RestAPIRequest getRestAPIRequestByReportId(Long reportId, Long accountId) throws Exception {
		String environment = Office365Handler.getOptAzureEnvironment(Office365Handler.getAccountsCache(accountId));
		String endpoint = MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject(environment).getString("GRAPH_ENDPOINT") + "/";
		AppCredential credential = MSRestAPIAuthentication.getAppCredential(accountId, Environment.getEnvironmentName(environment), false);
		DataObject requests = CommonUtil.getPersistence().get(REQUEST_TABLE, new Criteria(Column.getColumn(REQUEST_TABLE, "REPORT_ID"), reportId, QueryConstants.EQUAL));
		RestAPIRequest first = null, last = null;
		Row row = requests.getRow(REQUEST_TABLE, new Criteria(Column.getColumn(REQUEST_TABLE, "PARENT_REQUEST_ID"), null, QueryConstants.EQUAL));
		while (row != null) {
			boolean exchange = ((String) row.get("URL")).startsWith(EXCHANGE_URL);
			RestAPIRequest request = new RestAPIRequest(exchange ? EXCHANGE_URL : "https://graph.microsoft.com/", (String) row.get("URL"));
			request.setEndpoint(exchange ? Environment.getEnvironmentName(environment).exoRPSEndpoint() : endpoint);
			if (row.get("PAYLOAD") != null) {
				request.setPayload(JsonParser.parseString((String) row.get("PAYLOAD")).getAsJsonObject());
			}
			request.setName((String) row.get("NAME"));
			request.setPathName((String) row.get("PATH_NAME"));
			request.setResponseType((Integer) row.get("RESPONSE_TYPE"));
			if (row.get("QUERY") != null) {
				request.setQueryMap(toMap(row.get("QUERY")));
			}
			if (row.get("HEADERS") != null) {
				request.setHeadersMap(toMap(row.get("HEADERS")));
			}
			if (row.get("PATH_ATTRIBUTES") != null) {
				request.setAttributesMap(toMap(row.get("PATH_ATTRIBUTES")));
			}
			request.setJsonTransformer(getJSONTransformer(row.get("RENAMES")));
			request.setRelationShipType((Integer) row.get("RELATIONSHIP_TYPE"));
			if (row.get("RULE_ID") != null) {
				request.setRule(new Rule((Long) row.get("RULE_ID")));
			}
			request.setTokenClass(credential);
			if (first == null) {
				first = request;
			} else {
				last.setChildRequest(request);
			}
			last = request;
			row = requests.getRow(REQUEST_TABLE, new Criteria(Column.getColumn(REQUEST_TABLE, "PARENT_REQUEST_ID"), row.get("REQUEST_ID"), QueryConstants.EQUAL));
		}
		return first;
	}

	/**
	 * The parents of those of the reports that are part of another report; null when none is.
	 */
	public static List<Long> getParentReport(List<Long> reportIds) throws Exception {
		List<Long> parents = new ArrayList<>();
		Iterator<Row> rows = CommonUtil.getPersistence().get(REPORT_TABLE, new Criteria(Column.getColumn(REPORT_TABLE, "REPORT_ID"), reportIds, QueryConstants.IN)
				.and(new Criteria(Column.getColumn(REPORT_TABLE, "PARENT_REPORT_ID"), null, QueryConstants.NOT_EQUAL))).getRows(REPORT_TABLE);
		while (rows.hasNext()) {
			parents.add((Long) rows.next().get("PARENT_REPORT_ID"));
		}
		return parents.isEmpty() ? null : parents;
	}

	/**
	 * The report and the reports that share its base table (BASE_TABLE_NAME).
	 */
	public static List<Long> getParentAndSiblingReports(Long reportId) throws Exception {
		List<Long> reports = new ArrayList<>(List.of(reportId));
		JSONObject report = getReport(reportId);
		if (report != null && report.has("BASE_TABLE_NAME")) {
			Iterator<Row> rows = CommonUtil.getPersistence().get(REPORT_TABLE, new Criteria(Column.getColumn(REPORT_TABLE, "BASE_TABLE_NAME"), report.get("BASE_TABLE_NAME"), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(REPORT_TABLE, "REPORT_ID"), reportId, QueryConstants.NOT_EQUAL))).getRows(REPORT_TABLE);
			while (rows.hasNext()) {
				reports.add((Long) rows.next().get("REPORT_ID"));
			}
		}
		return reports;
	}

	/**
	 * When the account's newest successful generation of the report started, or null.
	 */
	public static Long getLastSuccessGenerationTime(Long reportId, Long accountId) {
		Row row = ReportsActionHandler.getReportGenRow(reportId, null, accountId, true, null, false);
		return row == null ? null : (Long) row.get("GENERATION_TIME");
	}

	/**
	 * After a successful full generation, the account's earlier generations of the report are no
	 * longer needed and are deleted.
	 */
	public static void cleanReportsGenerationTable(Long generationId, String status, Long reportId, Long userId, Long accountId, Integer generationType) throws Exception {
		if ("SUCCESS".equals(status) && GenerationType.getGenerationType(generationType) == GenerationType.NORMAL) {
			DeleteQueryImpl delete = new DeleteQueryImpl(GENERATION_TABLE);
			delete.setCriteria(new Criteria(Column.getColumn(GENERATION_TABLE, "REPORT_ID"), reportId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(GENERATION_TABLE, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn(GENERATION_TABLE, "REPORT_GENERATION_ID"), generationId, 7)));
			CommonUtil.getPersistence().delete(delete);
		}
	}

	/**
	 * How a report generation collects its data, stored as GENERATION_TYPE: 1 is a full
	 * collection, 2 a delta collection.
	 */
	public enum GenerationType {
		NORMAL(1), DELTA_SUPPORTED(2), PARALLEL_GENERATION_ALLOWED(3);

		final int type;

		GenerationType(int type) {
			this.type = type;
		}

		/**
		 * A null type is a full collection.
		 */
		public static GenerationType getGenerationType(Integer type) {
			for (GenerationType generationType : values()) {
				if (type != null && generationType.type == type) {
					return generationType;
				}
			}
			return NORMAL;
		}
	}

	/**
	 * How a child request's rows relate to the row of its parent (RELATIONSHIP_TYPE):
	 * OPTIONAL_SIBLING (1) stores the parent's row alone when the child gives none;
	 * UPDATE_AND_PROCEED (2) stores the parent's row too before the child runs.
	 */
	public enum RelationShipType {
		OPTIONAL_SIBLING(1), UPDATE_AND_PROCEED(2);

		final int type;

		RelationShipType(int type) {
			this.type = type;
		}

		/**
		 * Null for a null or unknown type.
		 */
		public static RelationShipType getRelationShipType(Integer type) {
			for (RelationShipType relationShipType : values()) {
				if (type != null && relationShipType.type == type) {
					return relationShipType;
				}
			}
			return null;
		}
	}
}
