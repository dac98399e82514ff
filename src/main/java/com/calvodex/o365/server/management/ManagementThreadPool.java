package com.calvodex.o365.server.management;

import com.calvodex.o365.server.powershell.NativeExecutionQueue;
import com.calvodex.o365.server.scheduler.SchedulerUtil;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * The management task runs that are queued for their sessions or running.
 */
public class ManagementThreadPool {

	public static final Collection<ManagementTask> tasks = new ConcurrentLinkedQueue<>();

	/**
	 * Queues a run of the task details: an automation run (IS_AUTOMATION) as an AutomationMgmtTask.
	 */
	public static Object addTaskToQueue(JSONObject taskDetails) throws Exception {
		ManagementTask task = taskDetails.optBoolean("IS_AUTOMATION") ? new AutomationMgmtTask(taskDetails) : new ManagementTask(taskDetails);
		task.setTaskInputId(task.taskProps.getLong("TASK_INPUT_ID"));
		tasks.add(task);
		return NativeExecutionQueue.getInstance().addToQueue(task);
	}

	/**
	 * Stops the run, which ends stopped: a run still waiting leaves the queue (its job completed,
	 * the queue does not put it back); a running one ends after its current object (it is not taken
	 * off the queue, which would free the sessions it runs in). An unknown run is left alone.
	 */
	public static void removeTaskFromQueue(long taskExecutionId) {
		for (ManagementTask task : tasks) {
			if (task.taskExecutionId == taskExecutionId) {
				task.stopTask();
				if (task.runningStatus == -1) {
					NativeExecutionQueue.getInstance().removeFromQueue(task);
				}
				while (task.runningStatus == 0 && !task.getCompleted()) {
					SchedulerUtil.safeSleep(100);
				}
				tasks.remove(task);
				TaskStatusHandler.stopTask(taskExecutionId);
				return;
			}
		}
	}

	public static void removeFinishedTasks() {
		tasks.removeIf(ManagementTask::getCompleted);
	}

	/**
	 * The runs of the account that are running.
	 */
	public static int getRunningCount(Long accountId) {
		return (int) tasks.stream().filter(task -> task.runningStatus == 0 && !task.getCompleted() && accountId.equals(task.managementJob.getAccountId())).count();
	}
}
