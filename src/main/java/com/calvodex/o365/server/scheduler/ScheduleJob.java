/*
 * Represents one schedule run as a Job, adding the schedule and audit ids and counters for total,
 * succeeded, failed and exported items. Callers bump the counters as items finish, and isFinished
 * compares the results with the total. toJson and fromJson carry the state to and from JSON.
 * toJson writes a display form when a resource bundle is given and a storage form when it is not.
 */
package com.calvodex.o365.server.scheduler;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.jobs.Job;

import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleJob extends Job {

	private Long	scheduleId	= null, auditId = null;
	private int		totalCount	= 0, successCount = 0, failureCount = 0, exportedCount = 0;

	public ScheduleJob() {
	}

	/**
	 * isHidden is a Boolean that gets unboxed, so it must be non-null; the job starts out running
	 * under module SCHEDULE.
	 */
	public ScheduleJob(String name, Long scheduleId, Long userId, Long accountId, Long auditId, Boolean isHidden, boolean isUserGenerated) {
		super(userId, accountId, name);
		this.scheduleId = scheduleId;
		this.auditId = auditId;
		
		module = "SCHEDULE";
		this.isUserGenerated = isUserGenerated;
		setRunning(true);
		
		if (isHidden) {
			this.hideJob();
		}
	}

	public JSONObject toJson(ADSResourceBundle rb, SimpleDateFormat sdf) {
		JSONObject job = super.toJson(rb, sdf);
		
		try {
			job.put("SCHEDULE_ID", this.scheduleId);
			job.put("AUDIT_ID", this.auditId);
			job.put("EXPORTED_COUNT", this.exportedCount);
			job.put("SUCCESS_COUNT", this.successCount);
			job.put("FAILURE_COUNT", this.failureCount);
			job.put("SCHEDULE", true);
			job.put("MODULE_DISPLAY_NAME", "o365.jobs.module_schedule");
			
			// Only the bundle-less form writes TOTAL_COUNT, which fromJson reads back. That form
			// keeps the total through a round trip, while the display form reads it back as 0.
			if (rb != null) {
				// Null or -1 account id, or an account no longer there, gives no account name.
				JSONObject account = (this.accountId == null || this.accountId == -1L) ? null : Office365Handler.getAccountsCache(this.accountId);
				job.put("ACCOUNT_NAME", account == null ? null : StringUtils.lowerCase(account.optString("O365_ACCOUNT", null)));
				// The title key depends on hasError, and the job name, when non-null, is resolved
				// through the bundle as the title's argument.
				job.put("TITLE", rb.handleGetObject((hasError) ? "o365.jobs.btm_schedule_fail" : "o365.jobs.btm_schedule_success", new String[] { (this.name != null) ? rb.getString(this.name) : this.name }));
				job.put("UNIQUE_ID", (hasError && this.message != null) ? rb.getString(this.message) : this.message);
			} else {
				job.put("TOTAL_COUNT", this.totalCount);
			}
			
		} catch (JSONException e) {
			// A JSON failure is logged, and the fields put so far are still returned.
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return job;
	}

	public void fromJson(JSONObject json) {
		if (json == null) {
			return;
		}

		super.fromJson(json);

		// Absent ids become null and absent counters become 0.
		this.scheduleId = json.optLongObject("SCHEDULE_ID",null);
		this.auditId = json.optLongObject("AUDIT_ID",null);
		this.totalCount = json.optInt("TOTAL_COUNT");
		this.successCount = json.optInt("SUCCESS_COUNT");
		this.failureCount = json.optInt("FAILURE_COUNT");
		this.exportedCount = json.optInt("EXPORTED_COUNT");
	}
	
	public void notifyError(Set<String> errors) {
	}
	
	protected void printJobStatus() {
		
	}

	public void updateErrorStatus(int failure){
		// This method only sets hasError and never clears it; a count of 0 or less leaves hasError
		// as it was.
		if (failure > 0) {
			hasError = true;
		}
	}

	public JSONObject getFailureDetails() {
		JSONObject details = new JSONObject();
		try {
			// If the lookup fails, the error is logged and an empty object without DETAILS is
			// returned.
			JSONObject result = ScheduleHandler.getScheduleJobDetails(auditId);
			details.put("DETAILS", result);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return details;
	}
	
	public void completeJob() {
		super.completeJob();
	}
	
	public void increaseSuccessCount() {
		this.successCount++;
	}
	
	public void increaseFailureCount() {
		this.failureCount++;
	}
	
	public void increaseExportCount() {
		this.exportedCount++;
	}
	
	/*
	 * Getters & Setters
	 */
	
	public int getTotalCount() {
		return totalCount;
	}
	
	public void setTotalCount(int count) {
		this.totalCount = count;
	}
	
	public int getSuccessCount() {
		return successCount;
	}
	
	public int getFailureCount() {
		return failureCount;
	}
	
	public int getExportedCount() {
		return exportedCount;
	}
	
	/**
	 * Exported items are not counted. For example, a total of 5 with 3 successes and 2 failures is
	 * finished, and a total of 0 counts as finished before anything runs.
	 */
	public boolean isFinished() {
		return totalCount == (successCount + failureCount);
	}
}
