package com.calvodex.o365.server.management;

/**
 * The job of a task run for an automation policy.
 */
public class AutomationJob extends ManagementJob {

	/**
	 * automationId: the automation that started the run, if known.
	 */
	public AutomationJob(String taskTitle, Long userId, Long accountId, Long taskId, Long taskExecutionId, Long automationId, Boolean isUserGenerated) {
		super(taskTitle, userId, accountId, taskId, taskExecutionId, isUserGenerated);
	}
}
