package com.calvodex.o365.server.troubleShooting;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.jobs.Job;

import java.text.SimpleDateFormat;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * One troubleshooting check (its module is the check's TS_MODULE) and, once it is done, its
 * result: HAS_ERRORS and ERRORS.
 */
public class TroubleShootingJob extends Job {

	final int tsType;
	final String environment;
	private JSONObject result = new JSONObject();

	public TroubleShootingJob(String name, Long userId, Long accountId, int tsType, String tsModule, String environment) {
		super(userId, accountId, name);
		this.module = tsModule;
		this.tsType = tsType;
		this.environment = environment;
		this.running = true;
	}

	String getModule() {
		return module;
	}

	void complete(JSONObject result) {
		this.result = result;
		completeJob();
	}

	/**
	 * Also TS_TYPE, ENVIRONMENT and the check's HAS_ERRORS, ERRORS and IS_SUCCESS; with MODULE it
	 * is an entry of the PREV_JOB_STATUS that a later check is given.
	 */
	@Override
	public JSONObject toJson(ADSResourceBundle rb, SimpleDateFormat sdf) {
		boolean hasErrors = hasError || result.optBoolean("HAS_ERRORS");
		return super.toJson(rb, sdf).put("TS_TYPE", tsType).put("ENVIRONMENT", environment).put("HAS_ERRORS", hasErrors).put("ERRORS", result.optJSONArray("ERRORS"))
				.put("IS_SUCCESS", completed && !hasErrors);
	}

	@Override
	protected void printJobStatus() {
		logger.log(Level.INFO, "Troubleshooting job " + jobId + " " + module + " of account " + accountId + " ended: " + (hasError ? message : result));
	}
}
