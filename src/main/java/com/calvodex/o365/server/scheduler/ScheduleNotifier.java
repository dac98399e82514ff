/*
 * Runs when the export of one scheduled report for one account ends: records the EXPORT stage as
 * ended and completed, saves that report's audit as SUCCESS, counts the export on the run's job
 * and then has the executor complete the report.
 */
package com.calvodex.o365.server.scheduler;

import com.calvodex.o365.server.export.ExportJob;

/**
 * Hears of a scheduled report's export that has ended: its stage, audit and job counts.
 */
public class ScheduleNotifier implements ExportJob.JobNotifier {

	private final ScheduleExecutorImpl executor;
	private final ExportJob exportJob;
	private final Long reportId;

	public ScheduleNotifier(ScheduleExecutorImpl executor, ExportJob exportJob, Long reportId) {
		this.executor = executor;
		this.exportJob = exportJob;
		this.reportId = reportId;
	}

	@Override
	public void onExportCompleted() {
		// Looked up by the report and the export's account.
		ScheduleReport report = executor.reportAccountsMap.get(reportId, exportJob.getAccountId());
		report.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "END_TIME", System.currentTimeMillis());
		report.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "COMPLETED", true);
		ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.SUCCESS, report);
		executor.scheduleJob.increaseExportCount();
		executor.completeReport(report, false);
	}
}
