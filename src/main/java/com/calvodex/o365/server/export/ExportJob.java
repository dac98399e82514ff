package com.calvodex.o365.server.export;

import com.calvodex.o365.server.jobs.Job;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The job of one export: running until the file is written and sent or mailed, then done or in
 * error.
 */
public class ExportJob extends Job {

	boolean isMailExport;
	private final List<JobNotifier> notifiers = new CopyOnWriteArrayList<>();

	/**
	 * Hears of the export once it has completed without error.
	 */
	public interface JobNotifier {
		void onExportCompleted();
	}

	public ExportJob(String name, Long userId, Long accountId) {
		super(userId, accountId, name);
		module = "EXPORT";
		setRunning(true);
	}

	/**
	 * A hidden job (a print) is left out of the job list.
	 */
	public void setIsHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setIsMailExport(boolean isMailExport) {
		this.isMailExport = isMailExport;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public void addJobNotifier(JobNotifier notifier) {
		notifiers.add(notifier);
	}

	@Override
	public void completeJob() {
		super.completeJob();
		if (!hasError) {
			notifiers.forEach(JobNotifier::onExportCompleted);
		}
	}

	@Override
	protected void printJobStatus() {
		logger.info("Export " + name + (isMailExport ? " (mail)" : "") + (hasError ? " failed: " + message : " done"));
	}
}
