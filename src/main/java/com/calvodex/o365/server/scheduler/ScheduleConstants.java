package com.calvodex.o365.server.scheduler;

/**
 * The stages, states and modules of scheduled exports.
 */
public class ScheduleConstants {

	/**
	 * The stages of a scheduled report's run, each with its own status in the audit.
	 */
	public enum ScheduleStage {
		EXPORT
	}

	public enum ScheduleStatus {
		RUNNING, SUCCESS, FAILURE
	}

	/**
	 * What a schedule exports: report profiles of audit logs or of alerts, or reports.
	 */
	public enum Module {
		AUDIT, ALERT, REPORTS
	}
}
