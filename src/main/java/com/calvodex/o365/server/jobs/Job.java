/*
 * Base of the jobs in the job list. The constructor gives each job an id and registers it with
 * JobManager, so it can be found at once. toJson and fromJson save and restore the job's state.
 * completeJob and setError change that state and tell JobManager; subclasses supply printJobStatus
 * and may send error notices.
 */
package com.calvodex.o365.server.jobs;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A unit of work shown in the job list: a report run, a management task, a profile or a
 * schedule.
 */
public abstract class Job {

	protected static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Seeded with the clock when the class loads, then increased by one for each job (a seed of
	 * 1000 gives the first job 1001), so ids never repeat within a run.
	 */
	private static final AtomicLong LAST_ID = new AtomicLong(System.currentTimeMillis());

	protected Long jobId;
	protected String module, name, message;
	protected boolean hasError;
	protected Long userId, accountId;
	protected long count;
	protected Boolean isUserGenerated = false;
	protected long startTime, endTime, collectionEndTime;
	protected boolean running, hidden, completed;

	/**
	 * A job built this way has no id and is not registered with JobManager.
	 */
	public Job() {
	}

	public Job(Long userId, Long accountId, String name) {
		this.jobId = LAST_ID.incrementAndGet();
		this.userId = userId;
		this.accountId = accountId;
		this.name = name;
		this.startTime = System.currentTimeMillis();
		JobManager.getInstance().addJob(this);
	}

	/**
	 * With rb null the job's state as it is saved; with a bundle the same for display, with dates
	 * formatted by sdf.
	 */
	public JSONObject toJson(ADSResourceBundle rb, SimpleDateFormat sdf) {
		JSONObject json = new JSONObject();
		json.put("JOB_ID", jobId);
		json.put("MODULE", module);
		json.put("NAME", name);
		json.put("MESSAGE", message);
		json.put("HAS_ERROR", hasError);
		json.put("USER_ID", userId);
		json.put("ACCOUNT_ID", accountId);
		json.put("COUNT", count);
		json.put("IS_USER_GENERATED", isUserGenerated);
		json.put("RUNNING", running);
		json.put("HIDDEN", hidden);
		json.put("COMPLETED", completed);
		// Times stay epoch milliseconds unless both rb and sdf are given; an END_TIME of 0 (not
		// finished) stays 0 rather than showing as the epoch date.
		json.put("START_TIME", rb == null || sdf == null ? startTime : sdf.format(new Date(startTime)));
		json.put("END_TIME", rb == null || sdf == null || endTime == 0 ? endTime : sdf.format(new Date(endTime)));
		json.put("COLLECTION_END_TIME", collectionEndTime);
		return json;
	}

	public void fromJson(JSONObject json) {
		jobId = json.optLongObject("JOB_ID", null);
		module = json.optString("MODULE", null);
		name = json.optString("NAME", null);
		message = json.optString("MESSAGE", null);
		hasError = json.optBoolean("HAS_ERROR");
		userId = json.optLongObject("USER_ID", null);
		accountId = json.optLongObject("ACCOUNT_ID", null);
		count = json.optLong("COUNT");
		isUserGenerated = json.optBoolean("IS_USER_GENERATED");
		running = json.optBoolean("RUNNING");
		hidden = json.optBoolean("HIDDEN");
		completed = json.optBoolean("COMPLETED");
		// Only the saved form (rb null) restores its times; a formatted date string gives 0 here.
		startTime = json.optLong("START_TIME");
		endTime = json.optLong("END_TIME");
		collectionEndTime = json.optLong("COLLECTION_END_TIME");
	}

	public void completeJob() {
		running = false;
		completed = true;
		endTime = System.currentTimeMillis();
		// The collection end defaults to the completion time only if nothing set it earlier.
		if (collectionEndTime == 0) {
			collectionEndTime = endTime;
		}
		printJobStatus();
		JobManager.getInstance().updateLastModifiedTime();
	}

	public void completeJobWithError(String message, boolean notify) {
		// Set first, so printJobStatus in completeJob already sees the error and its message.
		setError(message, notify);
		completeJob();
	}

	public void setError(String message, boolean notify) {
		this.hasError = true;
		this.message = message;
		if (notify) {
			// Set.of throws NullPointerException when notify is true and message is null.
			notifyError(Set.of(message));
		}
		JobManager.getInstance().updateLastModifiedTime();
	}

	/**
	 * Does nothing here; subclasses override it to send error notices.
	 */
	public void notifyError(Set<String> errors) {
	}

	protected abstract void printJobStatus();

	public JSONObject getFailureDetails() {
		return null;
	}

	public Long getCollectionStartTime() {
		return null;
	}

	public void hideJob() {
		hidden = true;
	}

	public void setRunning(boolean running) {
		this.running = running;
		JobManager.getInstance().updateLastModifiedTime();
	}

	/**
	 * A job goes on until it is completed.
	 */
	public boolean canResume() {
		// A job with an error can still resume while it is not completed.
		return !completed;
	}

	public Long getJobId() {
		return jobId;
	}

	public boolean isHasError() {
		return hasError;
	}

	public String getMessage() {
		return message;
	}

	public Long getAccountId() {
		return accountId;
	}

	public String getName() {
		return name;
	}

	public long getCount() {
		return count;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public long getCollectionEndTime() {
		return collectionEndTime;
	}
}
