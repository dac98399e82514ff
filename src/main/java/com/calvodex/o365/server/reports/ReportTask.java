package com.calvodex.o365.server.reports;

import org.json.JSONObject;

/**
 * One report run, as the report engine drives it and the steps run after it (post DB updation)
 * see it.
 */
public interface ReportTask {

	/**
	 * Reads the report's definition (its row and the run's settings) before the run.
	 */
	void init(JSONObject report);

	/**
	 * Starts the run with the run's settings.
	 */
	void executeTask(JSONObject props);

	Long getGenerationId();

	void setGenerationId(Long generationId);

	Long getAccountId();

	void setAccountId(Long accountId);

	Long getLoginId();

	void setLoginId(Long loginId);

	Long getReportId();

	void stopReport();

	/**
	 * Ends the generation: FAILURE with the error's NATIVE_ERROR_MESSAGE, else STOPPED or SUCCESS.
	 */
	void setErrorMessage(Long generationId, JSONObject error);

	Thread.State getReportStatus();

	void setReportJob(ReportsJob reportJob);
}
