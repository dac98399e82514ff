/*
 * Runs one troubleshooting check on a thread named after its job, picking the check by the job's
 * module, and completes the job with the check's JSON result; any exception, an unknown module
 * included, ends the job in error with the exception's message instead.
 */
package com.calvodex.o365.server.troubleShooting;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Runs the check of a troubleshooting job on its own thread and completes the job with the
 * check's result.
 */
public class TroubleShootingExecutor extends Thread {

	private static final Logger LOGGER = Logger.getLogger("O365Logger");

	private final TroubleShootingJob job;
	private final JSONObject activityDetails;

	public TroubleShootingExecutor(TroubleShootingJob job, JSONObject activityDetails) {
		super("TroubleShooting-" + job.getJobId());
		this.job = job;
		this.activityDetails = activityDetails;
	}

	@Override
	public void run() {
		try {
			JSONObject result;
			switch (job.getModule()) {
				case "ENDPOINT":
					result = TroubleShootingHandler.getEndpointsStatus(job.tsType, job.getAccountId(), job.environment);
					break;
				case "PERMISSIONS":
					// PREV_JOB_STATUS must be an array in activityDetails for this module, else
					// getJSONArray throws and the job ends in error.
					result = TroubleShootingHandler.checkAppAccountPermissions(job.getAccountId(), activityDetails.getJSONArray("PREV_JOB_STATUS"));
					break;
				case "EXCHANGE_SESSION":
					result = TroubleShootingHandler.checkExchangeSession(job.getAccountId());
					break;
				case "CONNECTION":
					// Whether this server reaches the cloud at all, before any account is set up.
					result = TroubleShootingHandler.getEndpointsStatus(job.tsType, null, job.environment);
					// Error messages are looked up only when the endpoint check found errors.
					if (result.getBoolean("HAS_ERRORS")) {
						result.put("ERRORS", TroubleShootingHandler.getErrorMessages(new JSONObject().put("IS_MENU_ALLOWED", true).put("TS_TYPE", job.tsType), "CONNECTION"));
					}
					break;
				default:
					throw new IllegalArgumentException("Unknown troubleshooting module " + job.getModule());
			}
			job.complete(result);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Troubleshooting job " + job.getJobId() + " failed", e);
			// String.valueOf turns a null message into the text "null" rather than passing null
			// on.
			job.completeJobWithError(String.valueOf(e.getMessage()), false);
		}
	}
}
