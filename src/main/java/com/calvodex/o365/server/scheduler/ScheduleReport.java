package com.calvodex.o365.server.scheduler;

import org.json.JSONObject;

/**
 * One report (or report profile) of a schedule run for one account, with the status of each stage
 * of its export.
 */
public class ScheduleReport {

	protected final Long reportId, accountId;
	protected String displayName, description, name;
	protected boolean isDeprecated;
	/**
	 * The run's audit id.
	 */
	Long auditId;
	final JSONObject status = new JSONObject();

	public ScheduleReport(Long reportId, Long accountId) {
		this.reportId = reportId;
		this.accountId = accountId;
	}

	public Long getReportId() {
		return reportId;
	}

	public Long getAccountId() {
		return accountId;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Sets key of the stage's status, such as START_TIME, END_TIME, COMPLETED or MESSAGE.
	 */
	public synchronized void addStatus(ScheduleConstants.ScheduleStage stage, String key, Object value) {
		if (!status.has(stage.name())) {
			status.put(stage.name(), new JSONObject());
		}
		status.getJSONObject(stage.name()).put(key, value);
	}
}
