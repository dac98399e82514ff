package com.calvodex.o365.server.reports;

import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.util.logging.Level;

/**
 * The job of a report run: the report the user asked for, the generation it writes and how it
 * collects.
 */
public class ReportsJob extends Job {

	private final Long reportId;
	private final ReportHandler.GenerationType generationType;
	private Long genId;
	private volatile boolean stopped;

	public ReportsJob(Long userId, Long accountId, String name, Long reportId, ReportHandler.GenerationType generationType) {
		super(userId, accountId, name);
		this.module = "REPORTS";
		this.reportId = reportId;
		this.generationType = generationType;
	}

	public Long getJobId() {
		return jobId;
	}

	public Long getReportId() {
		return reportId;
	}

	public ReportHandler.GenerationType getGenerationType() {
		return generationType;
	}

	public Long getGenId() {
		return genId;
	}

	public void setGenId(Long genId) {
		this.genId = genId;
	}

	/**
	 * A run that ends with an error before it has written how it ended ends its generation as
	 * FAILURE.
	 */
	@Override
	public void completeJobWithError(String message, boolean notify) {
		if (genId != null) {
			AbstractListener.setGenerationStatus(genId, "FAILURE", message);
		}
		super.completeJobWithError(message, notify);
	}

	/**
	 * Asks the run to stop; it stops at its next check.
	 */
	public void stopJob() {
		stopped = true;
	}

	public boolean isStopped() {
		return stopped;
	}

	public boolean isCompleted() {
		return completed;
	}

	/**
	 * One more row collected.
	 */
	public synchronized void increaseCount() {
		count++;
	}

	@Override
	protected void printJobStatus() {
		logger.log(Level.INFO, "Report job " + jobId + " (" + name + ", account " + accountId + ") " + (stopped ? "stopped" : hasError ? "failed: " + message : "completed") + ", " + count + " rows");
	}
}
