package com.calvodex.o365.server.reports;

/**
 * One report run, as the steps run after it (post DB updation) see it.
 */
public interface ReportTask {

	Long getGenerationId();

	Long getAccountId();

	Long getLoginId();
}
