package com.calvodex.o365.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.profiles.ProfileConstants;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One run of a schedule (O365Schedules): its reports, each for each of its accounts, checked and
 * exported into ${server.home}/exports/schedules/<schedule id>, with an audit of the run and of
 * each report, and a job.
 */
public abstract class ScheduleExecutorImpl {

	static final String PARAMS_TABLE = "O365ScheduleParams";

	protected Long scheduleId, auditId, userId;
	protected ADSResourceBundle rb;
	protected SimpleDateFormat sdf;
	protected String fileFormat, storagePath;
	protected ScheduleConstants.Module module;
	protected ScheduleJob scheduleJob;
	/**
	 * The scheduled report of each report and account.
	 */
	protected final Table<Long, Long, ScheduleReport> reportAccountsMap = HashBasedTable.create();
	/**
	 * The reports that passed the checks; null when none did.
	 */
	protected List<ScheduleReport> permittedReports;
	private final Set<Long> reportIds = new LinkedHashSet<>(), accountIds = new LinkedHashSet<>();
	private long runTime;

	public void setScheduleId(Long scheduleId) {
		this.scheduleId = scheduleId;
	}

	public Long getAuditId() {
		return auditId;
	}

	/**
	 * Reads the schedule, opens its audit (RUNNING) and its job (hidden unless run by hand; for
	 * several accounts the job's account is -1) and schedules each report for each account.
	 */
	public void executeSchedule(boolean isManualRun) throws Exception {
		Row schedule = ScheduleHandler.getSchedule(scheduleId);
		userId = (Long) schedule.get("USER_ID");
		module = ScheduleConstants.Module.valueOf((String) schedule.get("MODULE"));
		fileFormat = (String) schedule.get("FILE_FORMAT");
		rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
		// Users have no time zone of their own here: the server's.
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		storagePath = Paths.get(System.getProperty("server.home", ""), "exports", "schedules", String.valueOf(scheduleId)).toString();
		runTime = System.currentTimeMillis();
		readIds("O365ScheduleVsReports", "REPORT_ID", reportIds);
		readIds("O365ScheduleVsAccounts", "O365_ACCOUNT_ID", accountIds);

		auditId = ScheduleHandler.addScheduleAudit(scheduleId, isManualRun, runTime);
		scheduleJob = new ScheduleJob((String) schedule.get("SCHEDULE_NAME"), scheduleId, userId, accountIds.size() == 1 ? accountIds.iterator().next() : -1L, auditId,
				!isManualRun, isManualRun);
		ScheduleHandler.setJobId(auditId, scheduleJob.getJobId());
		for (Long reportId : reportIds) {
			for (Long accountId : accountIds) {
				ScheduleReport report = scheduleReport(reportId, accountId);
				report.auditId = auditId;
				reportAccountsMap.put(reportId, accountId, report);
			}
		}
		scheduleJob.setTotalCount(reportAccountsMap.size());
	}

	private void readIds(String table, String column, Set<Long> ids) throws Exception {
		Iterator<Row> rows = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).getRows(table);
		while (rows.hasNext()) {
			ids.add((Long) rows.next().get(column));
		}
	}

	public Collection<Long> getReportIds() {
		return reportIds;
	}

	public Iterable<Long> getAccountIds() {
		return accountIds;
	}

	/**
	 * A report that cannot run fails here (its audit, the job's count); the others are the
	 * permitted reports. With none left the run ends.
	 */
	public void checkPreRequisites() throws Exception {
		List<ScheduleReport> permitted = new ArrayList<>();
		for (ScheduleReport report : reportAccountsMap.values()) {
			String message = checkReport(report);
			if (message == null) {
				permitted.add(report);
			} else {
				log(Level.INFO, "Report " + report.getReportId() + " of account " + report.getAccountId() + " not exported: " + message);
				report.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "MESSAGE", message);
				ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.FAILURE, report);
				completeReport(report, true);
			}
		}
		permittedReports = permitted.isEmpty() ? null : permitted;
		if (permittedReports == null) {
			completeRun();
		}
	}

	/**
	 * Why the report cannot run (a text key), or null: it has no details or is deprecated.
	 */
	protected String checkReport(ScheduleReport report) throws Exception {
		if (report.getDisplayName() == null) {
			return "o365.admin.schedule_reports.report_not_found";
		}
		return report.isDeprecated ? "o365.admin.schedule_reports.report_deprecated" : null;
	}

	/**
	 * Exports each permitted report and waits until all have ended, then ends the run.
	 */
	public void processPermittedReports() throws Exception {
		for (ScheduleReport report : permittedReports) {
			exportReport(report.getReportId(), report.getAccountId(), null);
		}
		while (!scheduleJob.isFinished()) {
			SchedulerUtil.safeSleep(500);
		}
		completeRun();
	}

	/**
	 * The run's audit and job end: FAILURE when a report failed.
	 */
	void completeRun() {
		boolean failed = scheduleJob.getFailureCount() > 0;
		ScheduleHandler.updateScheduleAudit(auditId, failed ? ScheduleConstants.ScheduleStatus.FAILURE : ScheduleConstants.ScheduleStatus.SUCCESS, null);
		scheduleJob.updateErrorStatus(scheduleJob.getFailureCount());
		scheduleJob.completeJob();
		log(Level.INFO, "Run " + auditId + " ended: " + scheduleJob.getSuccessCount() + " exported, " + scheduleJob.getFailureCount() + " failed");
	}

	public synchronized void completeReport(ScheduleReport report, boolean failed) {
		if (failed) {
			scheduleJob.increaseFailureCount();
		} else {
			scheduleJob.increaseSuccessCount();
		}
	}

	/**
	 * Any failure of an export closes its stage as completed with a generic message key, records
	 * FAILURE and completes the report with the failure flag.
	 */
	public void failExport(ScheduleReport report, Exception e) {
		report.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "END_TIME", System.currentTimeMillis());
		report.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "MESSAGE", "o365.admin.schedule_reports.unexpected_error");
		report.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "COMPLETED", true);
		ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.FAILURE, report);
		completeReport(report, true);
		log(Level.SEVERE, e, report);
	}

	/**
	 * The report's file name: its name, the account and the time of the run.
	 */
	public String getExportName(ScheduleReport report) {
		JSONObject account = Office365Handler.getAccountsCache(report.getAccountId());
		return rb.getString(report.name) + "_" + (account == null ? report.getAccountId() : account.optString("O365_ACCOUNT")) + "_"
				+ new SimpleDateFormat("yyyyMMdd_HHmmss").format(runTime);
	}

	/**
	 * COLUMNS: the report profile's columns in their order, each {COLUMN_NAME, DISPLAY_NAME}.
	 */
	public void setExportColumns(JSONObject exportDetails, Long reportProfileId) throws Exception {
		DataObject columns = CommonUtil.getPersistence().get(List.of(ProfileConstants.REPORT_PROFILE_COLUMN_TABLE, ProfileConstants.PROFILE_COLUMN_DETAILS_TABLE),
				new Criteria(Column.getColumn(ProfileConstants.REPORT_PROFILE_COLUMN_TABLE, "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
		columns.sortRows(ProfileConstants.REPORT_PROFILE_COLUMN_TABLE, new SortColumn[]{new SortColumn(ProfileConstants.REPORT_PROFILE_COLUMN_TABLE, "COLUMN_ORDER", true)});
		JSONArray result = new JSONArray();
		Iterator<Row> rows = columns.getRows(ProfileConstants.REPORT_PROFILE_COLUMN_TABLE);
		while (rows.hasNext()) {
			Row column = columns.getRow(ProfileConstants.PROFILE_COLUMN_DETAILS_TABLE, rows.next());
			result.put(new JSONObject().put("COLUMN_NAME", column.get("COLUMN_NAME")).put("DISPLAY_NAME", column.get("DISPLAY_NAME")));
		}
		exportDetails.put("COLUMNS", result);
	}

	/**
	 * The report's parameters saved with the schedule (O365ScheduleParams) become its filter.
	 */
	public void setExportFilter(JSONObject exportDetails, Long reportId) throws Exception {
		DataObject params = CommonUtil.getPersistence().get(PARAMS_TABLE, new Criteria(Column.getColumn(PARAMS_TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)
				.and(Column.getColumn(PARAMS_TABLE, "REPORT_ID"), reportId, QueryConstants.EQUAL));
		convertToFilter(exportDetails, params, PARAMS_TABLE);
	}

	public void log(Level level, String message) {
		CommonConstants.logger.log(level, "Schedule " + scheduleId + ": " + message);
	}

	public void log(Level level, Exception e, ScheduleReport report) {
		CommonConstants.logger.log(level, "Schedule " + scheduleId + ": report " + report.getReportId() + " of account " + report.getAccountId() + " failed", e);
	}

	/**
	 * The run fails: its audit and its job end with the exception's message.
	 */
	public void onException(Exception e) {
		CommonConstants.logger.log(Level.SEVERE, "Schedule " + scheduleId + " failed", e);
		String message = e.getMessage() == null ? "o365.admin.schedule_reports.unexpected_error" : e.getMessage();
		if (auditId != null) {
			ScheduleHandler.updateScheduleAudit(auditId, ScheduleConstants.ScheduleStatus.FAILURE, message);
		}
		if (scheduleJob != null) {
			scheduleJob.completeJobWithError(message, false);
		}
	}

	public abstract ScheduleReport scheduleReport(Long reportId, Long accountId) throws Exception;

	public abstract void exportReport(Long reportId, Long accountId, Long generationId);

	/**
	 * Turns the saved parameters (the rows of paramTableName in obj) into the export's filter.
	 */
	public abstract void convertToFilter(JSONObject exportDetails, DataObject obj, String paramTableName) throws Exception;
}
