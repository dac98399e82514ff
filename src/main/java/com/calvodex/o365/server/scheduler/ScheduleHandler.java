package com.calvodex.o365.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.db.DBUtil;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Schedules: running one by hand or when it is due, and the audit of their runs
 * (O365ScheduleAudit, and O365ScheduleReportAudit for each report and account of a run).
 */
public class ScheduleHandler {

	static final String SCHEDULE_TABLE = "O365Schedules", AUDIT_TABLE = "O365ScheduleAudit", REPORT_AUDIT_TABLE = "O365ScheduleReportAudit";

	/**
	 * Runs the schedule now, on a thread of its own, and answers with the run's audit id (null
	 * when the run failed before it had one).
	 */
	public static Long runSchedule(Long scheduleId) throws Exception {
		ScheduleExecutorImpl executor = getExecutor(scheduleId);
		Thread thread = new Thread(() -> execute(executor, true), "Schedule-" + scheduleId);
		thread.start();
		while (executor.getAuditId() == null && thread.isAlive()) {
			SchedulerUtil.safeSleep(20);
		}
		return executor.getAuditId();
	}

	/**
	 * Executors handle their own failures; a failure of one that does not goes to onException.
	 */
	static void execute(ScheduleExecutorImpl executor, boolean isManualRun) {
		try {
			executor.executeSchedule(isManualRun);
		} catch (Exception e) {
			executor.onException(e);
		}
	}

	static Row getSchedule(Long scheduleId) throws Exception {
		Row schedule = CommonUtil.getPersistence().get(SCHEDULE_TABLE, new Criteria(Column.getColumn(SCHEDULE_TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).getFirstRow(SCHEDULE_TABLE);
		if (schedule == null) {
			throw new Exception("Unknown schedule " + scheduleId);
		}
		return schedule;
	}

	static ScheduleExecutorImpl getExecutor(Long scheduleId) throws Exception {
		ScheduleExecutorImpl executor = (ScheduleExecutorImpl) Class.forName((String) getSchedule(scheduleId).get("EXECUTOR_CLASS")).getDeclaredConstructor().newInstance();
		executor.setScheduleId(scheduleId);
		return executor;
	}

	/**
	 * Checks every minute for due schedules.
	 */
	public static void startScheduler() {
		Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "Scheduler");
			thread.setDaemon(true);
			return thread;
		}).scheduleWithFixedDelay(ScheduleHandler::runDueSchedules, 0, 1, TimeUnit.MINUTES);
	}

	/**
	 * Runs each enabled schedule whose NEXT_RUN_TIME has passed, one after the other, after moving
	 * its NEXT_RUN_TIME on by INTERVAL_MINUTES past now.
	 */
	public static void runDueSchedules() {
		try {
			long now = System.currentTimeMillis();
			Iterator<Row> due = CommonUtil.getPersistence().get(SCHEDULE_TABLE, new Criteria(Column.getColumn(SCHEDULE_TABLE, "ENABLED"), true, QueryConstants.EQUAL)
					.and(Column.getColumn(SCHEDULE_TABLE, "NEXT_RUN_TIME"), now, 6)).getRows(SCHEDULE_TABLE);
			while (due.hasNext()) {
				Row schedule = due.next();
				long next = (Long) schedule.get("NEXT_RUN_TIME"), interval = (Integer) schedule.get("INTERVAL_MINUTES") * 60000L;
				while (next <= now) {
					next += interval;
				}
				UpdateQuery update = new UpdateQueryImpl(SCHEDULE_TABLE);
				update.setCriteria(new Criteria(Column.getColumn(SCHEDULE_TABLE, "SCHEDULE_ID"), schedule.get("SCHEDULE_ID"), QueryConstants.EQUAL));
				update.setUpdateColumn("NEXT_RUN_TIME", next);
				CommonUtil.getPersistence().update(update);
				execute(getExecutor((Long) schedule.get("SCHEDULE_ID")), false);
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.SEVERE, "Due schedules not run", e);
		}
	}

	static Long addScheduleAudit(Long scheduleId, boolean isManualRun, long startTime) throws Exception {
		Row audit = new Row(AUDIT_TABLE);
		audit.set("SCHEDULE_ID", scheduleId);
		audit.set("IS_MANUAL", isManualRun);
		audit.set("STATUS", ScheduleConstants.ScheduleStatus.RUNNING.name());
		audit.set("START_TIME", startTime);
		DataObject added = CommonUtil.getPersistence().constructDataObject();
		added.addRow(audit);
		CommonUtil.getPersistence().add(added);
		return (Long) audit.get("AUDIT_ID");
	}

	static void setJobId(Long auditId, Long jobId) throws Exception {
		CommonUtil.updateRow(AUDIT_TABLE, new Criteria(Column.getColumn(AUDIT_TABLE, "AUDIT_ID"), auditId, QueryConstants.EQUAL), new JSONObject().put("JOB_ID", jobId));
	}

	/**
	 * The run ends with status; a message tells why it failed.
	 */
	static void updateScheduleAudit(Long auditId, ScheduleConstants.ScheduleStatus status, String message) {
		try {
			CommonUtil.updateRow(AUDIT_TABLE, new Criteria(Column.getColumn(AUDIT_TABLE, "AUDIT_ID"), auditId, QueryConstants.EQUAL),
					new JSONObject().put("STATUS", status.name()).put("END_TIME", System.currentTimeMillis()).putOpt("MESSAGE", message));
		} catch (Exception e) {
			CommonConstants.logger.log(Level.SEVERE, "Audit " + auditId + " not updated", e);
		}
	}

	/**
	 * The report's row of its run's audit: its status and its stages' status (STAGES, JSON).
	 */
	public static synchronized void updateScheduleReportAudit(ScheduleConstants.ScheduleStatus status, ScheduleReport report) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(REPORT_AUDIT_TABLE, "AUDIT_ID"), report.auditId, QueryConstants.EQUAL).and(Column.getColumn(REPORT_AUDIT_TABLE, "REPORT_ID"), report.getReportId(), QueryConstants.EQUAL)
					.and(Column.getColumn(REPORT_AUDIT_TABLE, "O365_ACCOUNT_ID"), report.getAccountId(), QueryConstants.EQUAL);
			DataObject audit = CommonUtil.getPersistence().get(REPORT_AUDIT_TABLE, criteria);
			Row row = audit.getFirstRow(REPORT_AUDIT_TABLE);
			if (row == null) {
				row = new Row(REPORT_AUDIT_TABLE);
				row.set("AUDIT_ID", report.auditId);
				row.set("REPORT_ID", report.getReportId());
				row.set("O365_ACCOUNT_ID", report.getAccountId());
				audit.addRow(row);
			}
			row.set("STATUS", status.name());
			synchronized (report) {
				row.set("STAGES", report.status.toString());
			}
			audit.updateRow(row);
			CommonUtil.getPersistence().update(audit);
		} catch (Exception e) {
			CommonConstants.logger.log(Level.SEVERE, "Audit of report " + report.getReportId() + " not updated", e);
		}
	}

	/**
	 * The run's audit (AUDIT_ID, SCHEDULE_ID, JOB_ID, IS_MANUAL, STATUS, START_TIME, END_TIME,
	 * MESSAGE) and REPORTS, a row for each report and account (REPORT_ID, O365_ACCOUNT_ID, STATUS,
	 * STAGES); empty for an unknown run.
	 */
	public static JSONObject getScheduleJobDetails(Long auditId) throws Exception {
		DataObject audit = CommonUtil.getPersistence().get(AUDIT_TABLE, new Criteria(Column.getColumn(AUDIT_TABLE, "AUDIT_ID"), auditId, QueryConstants.EQUAL));
		if (audit.isEmpty()) {
			return new JSONObject();
		}
		JSONObject details = DBUtil.rowToJson(audit.getFirstRow(AUDIT_TABLE));
		JSONArray reports = new JSONArray();
		Iterator<Row> rows = CommonUtil.getPersistence().get(REPORT_AUDIT_TABLE, new Criteria(Column.getColumn(REPORT_AUDIT_TABLE, "AUDIT_ID"), auditId, QueryConstants.EQUAL)).getRows(REPORT_AUDIT_TABLE);
		while (rows.hasNext()) {
			JSONObject report = DBUtil.rowToJson(rows.next());
			reports.put(report.put("STAGES", new JSONObject(report.optString("STAGES", "{}"))));
		}
		return details.put("REPORTS", reports);
	}

	/**
	 * The parameters in obj's rows of paramTable, by PARAM_NAME; a PARAM_VALUE in JSON array or
	 * object form is read as one.
	 */
	public static JSONObject getParamDetails(DataObject obj, String paramTable) {
		JSONObject params = new JSONObject();
		Iterator<Row> rows = obj.getRows(paramTable);
		while (rows.hasNext()) {
			Row row = rows.next();
			String value = (String) row.get("PARAM_VALUE");
			params.put((String) row.get("PARAM_NAME"), value.startsWith("[") ? new JSONArray(value) : value.startsWith("{") ? new JSONObject(value) : value);
		}
		return params;
	}

	/**
	 * START_DATE and END_DATE (ms) of the period (TODAY, YESTERDAY, LAST_7_DAYS or LAST_30_DAYS, the
	 * last days ending today), from the first day's start to the end of the last. With a time
	 * zone, the days are UTC's shifted by offsetMillis, and IS_UTC is true; else the server's.
	 */
	public static JSONObject getDateObject(Object period, TimeZone timeZone, Long offsetMillis) {
		ZoneId zone = timeZone == null ? ZoneId.systemDefault() : ZoneOffset.ofTotalSeconds((int) (offsetMillis / 1000));
		LocalDate today = LocalDate.now(zone);
		LocalDate first = today, last = today;
		switch (String.valueOf(period)) {
			case "YESTERDAY":
				first = last = today.minusDays(1);
				break;
			case "LAST_7_DAYS":
				first = today.minusDays(6);
				break;
			case "LAST_30_DAYS":
				first = today.minusDays(29);
				break;
			default:
		}
		Instant start = first.atStartOfDay(zone).toInstant(), end = last.plusDays(1).atStartOfDay(zone).toInstant().minusMillis(1);
		return new JSONObject().put("START_DATE", start.toEpochMilli()).put("END_DATE", end.toEpochMilli()).put("IS_UTC", timeZone != null);
	}
}
