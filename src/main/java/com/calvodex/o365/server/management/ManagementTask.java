/*
 * Runs one management task execution as a queued job. The constructor derives the session module
 * and required session types from the task's operations. When sessions are ready,
 * onSessionPrepared starts a thread whose run() builds the input provider, counts leftover rows,
 * creates the task object and then executes each input row in turn. Each row's result feeds the
 * job's success and error counts, the per-input status store and, through updateMETrack, the
 * report counters. stopTask and onFailed end the work from outside that thread, and
 * afterTaskExecution runs last on the thread to release the session and finish the job.
 */
package com.calvodex.o365.server.management;

import com.adventnet.persistence.Row;
import com.google.common.base.Function;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.management.input.InputStatusHandler;
import com.calvodex.o365.server.management.input.TaskInputPreprocessor;
import com.calvodex.o365.server.management.input.TaskInputProvider;
import com.calvodex.o365.server.management.input.UIInputHandler;
import com.calvodex.o365.server.management.task.TaskInterface;
import com.calvodex.o365.server.management.task.operation.OperationInterface;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.metrack.METrackHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.QueueObject;
import com.calvodex.o365.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagementTask extends QueueObject implements Runnable {

	public Long taskId;
	private Long userId;
	public JSONObject taskProps;
	public Long taskExecutionId;
	public Long taskInputId;
	public UIInputHandler uiInputHandler;
	private InputStatusHandler inputStatusHandler;
	public TaskInputProvider inputProvider;
	public ManagementJob managementJob = null;
	/**
	 * Volatile because stopTask sets it from another thread while the worker thread reads it
	 * before each row; a row already being executed still finishes.
	 */
	public volatile Boolean isStopping = false;
	/**
	 * Set only near the end of afterTaskExecution, so getCompleted reports true only once the
	 * session has been released.
	 */
	private boolean isCompleted = false;
	public List<OperationInterface> list = new ArrayList<>();
	public static Logger logger = Logger.getLogger("O365Logger");
	public TaskInterface task;
	/**
	 * Once true it stays true, and afterTaskExecution then leaves the delay schedule enabled.
	 */
	private Boolean isPaused = false;//to check whether the task is paused
	/**
	 * Taken from SCHEDULE_ID when present, otherwise created on the first paused row and reused
	 * for every later paused row.
	 */
	private Long scheduleId = null;//Schedule ID of the task

	private Boolean inputProviderSet = false;

	public void setTaskInputId(Long taskInputId) {
		this.taskInputId = taskInputId;
	}


	/**
	 * The credential and required sessions are resolved in the super call before any field is set,
	 * so a missing O365_ACCOUNT_ID, USER_ID or OPERATION_DETAILS key throws there. TASK_ID,
	 * TASK_EXECUTION_ID and TASK_INPUT_ID are also required; SCHEDULE_ID is optional.
	 */
	public ManagementTask(JSONObject taskProps) throws Exception {
		super(getModule(taskProps), true,
				Office365Handler.getCredential(taskProps.getLong("O365_ACCOUNT_ID"), taskProps.getLong("USER_ID")),
				1,
				TaskUtils.getRequiredSessions(
						TaskUtils.getRequiredModules(TaskUtils.getModules(taskProps.getJSONArray("OPERATION_DETAILS"))),
						Office365Handler.getCredential(taskProps.getLong("O365_ACCOUNT_ID"), taskProps.getLong("USER_ID"))
				));

		this.userId = taskProps.getLong("USER_ID");

		this.taskProps = taskProps;
		this.taskId = taskProps.getLong("TASK_ID");
		if(taskProps.has("SCHEDULE_ID")) {
			this.scheduleId = taskProps.getLong("SCHEDULE_ID");
		}
		this.taskExecutionId = taskProps.getLong("TASK_EXECUTION_ID");
		// The provider is configured here but not built until setInputProvider runs on the worker
		// thread.
		inputProvider = new TaskInputProvider(taskProps.getLong("TASK_INPUT_ID"));
		inputProvider.setScheduleId(this.scheduleId);
		inputProvider.setTaskInterceptor(taskId);

		inputProvider.setTaskProps(taskProps);

		// Automation runs get an AutomationJob; otherwise the last ManagementJob argument is the
		// negation of IS_RESUME, e.g. IS_RESUME true passes false.
		if(taskProps.optBoolean("IS_AUTOMATION")) {
			this.managementJob = new AutomationJob(
					taskProps.optString("TASK_TITLE", null), Long.valueOf(this.taskProps.getLong("USER_ID")),
					Long.valueOf(this.taskProps.getLong("O365_ACCOUNT_ID")), taskId, taskExecutionId
					, null, Boolean.valueOf(true));
		} else {
			this.managementJob = new ManagementJob(
					taskProps.optString("TASK_TITLE", null), Long.valueOf(this.taskProps.getLong("USER_ID")),
					Long.valueOf(this.taskProps.getLong("O365_ACCOUNT_ID")), taskId, taskExecutionId
					, Boolean.valueOf(!taskProps.optBoolean("IS_RESUME")));
		}
		// Exposes the same job object through the inherited job field.
		this.job = this.managementJob;
	}

	/**
	 * build() is called after every setter so the provider is built with the data table,
	 * operations, identifiers and resume flag already in place.
	 */
	private void setInputProvider(JSONArray operations, List<String> identifiers) throws Exception{
		if (taskProps.has("TASK_INPUT_ID")) {
			this.taskInputId = taskProps.getLong("TASK_INPUT_ID");
		}
		inputProvider.setDataTable(taskProps.optString("DATA_TABLE_NAME", null));
		inputProvider.setOperationDetails(operations);
		inputProvider.setIdentifiers(identifiers);
		inputProvider.setResume(taskProps.optBoolean("IS_RESUME"));
		inputProvider.build();

		inputProviderSet = true;
	}

	/**
	 * Counts rows left unprocessed by an earlier run as errors up front. They are flagged
	 * processed only when there are any. A failure is thrown to run(), which records it on the
	 * job.
	 */
	private void preSessionPrepared() throws Exception {
		try {
			// VALUE_MAP_ID and TEMPLATE_ID are optional; an absent key is passed as null.
			uiInputHandler = new UIInputHandler(
					this.taskProps.has("VALUE_MAP_ID") ? Long.valueOf(this.taskProps.getLong("VALUE_MAP_ID")) : null,
							this.taskProps.has("TEMPLATE_ID") ? Long.valueOf(this.taskProps.getLong("TEMPLATE_ID")) : null,
									userId
			);
			inputStatusHandler = new InputStatusHandler(taskProps, userId);

			// Leftover rows are added as errors before any row runs, e.g. a total of 10 with 3 not
			// processed adds 3 to the error count.
			managementJob.setTotal(inputProvider.getCount());
			Long notProcessedCount = inputProvider.getNotProcessedCount();
			managementJob.increaseErrorCount(notProcessedCount);
			if (notProcessedCount > 0) {
				inputProvider.updateProcessedFlag();
			}
			TaskStatusHandler.updateTaskGenerationDetails(taskExecutionId, TaskStatusHandler.RUNNING,"Task is running Running");
		} catch (Exception e) {
			logger.log(Level.INFO, "ManagementTask::preSessionPrepared() -> ", e);
			throw e;
		}
	}

	@Override
	public Boolean getCompleted() {
		return this.isCompleted;
	}

	@Override
	public String toString() {
		return "ManagementTask{" +
				"taskId=" + taskId +
				", taskProps=" + taskProps +
				", taskExecutionId=" + taskExecutionId +
				'}';
	}

	@Override
	public void onSessionPrepared() {
		// Work runs on a new thread, so this returns at once while run() proceeds; the job is
		// marked running right after the thread starts.
		this.runningStatus = 0;
		Thread t = new Thread(this);
		t.start();
		this.managementJob.setRunning(true);
	}

	/**
	 * Processes rows one at a time until the provider is exhausted or isStopping is set;
	 * updateMETrack runs afterwards whether the loop ended normally or by exception.
	 */
	private void startTaskExecution() {
		try {
			while (inputProvider.hasNext() && (!isStopping)) {
				JSONObject inputObj = inputProvider.next();
				// A password is generated only for create-type tasks whose OBJECT_TYPE is USER.
				boolean generatePwd = (SubOperationImpl.Type.isCreateType(taskProps.getInt("TASK_TYPE")) && "USER".equals(taskProps.optString("OBJECT_TYPE")));
				inputObj.put("INPUT_ROW", TaskInputPreprocessor.processData(uiInputHandler,
						inputObj.getJSONObject("INPUT_ROW"), generatePwd, inputProvider.executor,
						true));
				Hashtable result = task.executeOperation(inputObj);
				// A missing or false JOB_ERROR counts the row as a success.
				if (result.containsKey("JOB_ERROR") && ((Boolean) result.get("JOB_ERROR")).booleanValue()) {
					this.managementJob.increaseErrorCount();
				} else {
					this.managementJob.increaseSuccessCount();
				}
				inputStatusHandler.addInputStatus(inputProvider.getCurrentObject(), (Hashtable) result.get("RESULT_ATTRIBUTES")
						, inputObj, (Integer) result.get("STATUS"), (ArrayList) result.get("ATTRIBUTES")
						, (String) inputProvider.getCorrelationId(), uiInputHandler.getUIElements());

				// A paused row is stored with status PENDING_DELAYED_TASK and linked to the
				// schedule ID; any other row is stored without a schedule ID.
				if ((Integer) result.get("STATUS") == TaskStatus.getStatusCode(TaskStatus.PAUSE)) {
					isPaused = true;
					// Only one delayed task is created per execution; later paused rows reuse its
					// ID.
					if (scheduleId == null) {
						scheduleId = DelayTaskUtil.createDelayedTask(taskExecutionId, null);
					}
					result.put("STATUS", TaskStatus.getStatusCode(TaskStatus.PENDING_DELAYED_TASK));
					inputProvider.updateCurrentObject(result, true, taskId, scheduleId);
				} else {
					inputProvider.updateCurrentObject(result, true, taskId, null);
					inputProvider.updateDelaySchedule(null);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "ManagementTask -> startTaskExecution", e);
			// The job fails with the error, and the rows not reached fail with its message.
			this.managementJob.setError(String.valueOf(e.getMessage()), true);
			inputProvider.updateObjectsStateInBulk(String.valueOf(e.getMessage()), TaskStatus.getStatusCode(TaskStatus.FAILURE));
		}
		this.updateMETrack();
	}

	@Override
	public void onFailed(Exception e) {
		logger.log(Level.INFO, "Getting Session failed. Triggered onFailed() callback.");
		String message = "STOPPED";
		this.runningStatus = 2;
		if (e instanceof NativeException){
			for (O365SessionHandler.SessionType type : requiredSessions) {
				if (type == O365SessionHandler.SessionType.EXCHANGE) {
					String exoMsg = CommonUtil.getEXOErrorMessage((NativeException) e);
					if (exoMsg != null) {
						message = exoMsg;
					}
					// Stops at the first EXCHANGE type; the other session types play no part in
					// the message.
					break;
				}
			}
			if (message.equals("STOPPED")) {
				message = ((NativeException)e).getErrorMessage() != null ? ((NativeException)e).getErrorMessage().optString("NATIVE_ERROR_MESSAGE",null) : "STOPPED";
			}
		}
		TaskStatusHandler.updateTaskGenerationDetails(taskExecutionId,TaskStatusHandler.STOPPED,message);
		ManagementThreadPool.tasks.remove(this);
		this.managementJob.completeJobWithError(message, true);
		this.updateMETrack();
		inputProvider.updateObjectsStateInBulk(message, TaskStatus.getStatusCode(TaskStatus.FAILURE));
	}

	@Override
	public int getType() {
		return 1;
	}

	private void afterTaskExecution() {
		// Exception handling inside this is absolutely necessary if we write any code inside this
		if (!isPaused) {
			if (scheduleId != null) {
				try {
					DelayTaskUtil.enableDisableSchedule(scheduleId, false);
				} catch (Exception e) {
					logger.log(Level.INFO, "ManagementTask::afterTaskExecution() -> ", e);
				}
			}
		}
		sessionInfo.releaseSession();
		// Set before removeFinishedTasks is called, so getCompleted already returns true when the
		// pool cleans up.
		isCompleted = true;
		TaskStatusHandler.updateTaskGenerationDetails(taskExecutionId, TaskStatusHandler.FINISHED, "Task is finished");
		logger.log(Level.INFO, "Releasing session for executionId ::" + this.taskExecutionId + ", session id: " + sessionInfo);
		this.managementJob.completeJob();
		ManagementThreadPool.removeFinishedTasks();
	}

	/**
	 * Marks unprocessed rows STOPPED and completes the job without waiting for the worker thread,
	 * which sees isStopping before its next row; a database failure is logged and does not prevent
	 * completeJob.
	 */
	public void stopTask() {
		isStopping = true;
		try {
			ManagementTaskHandler.updateStoppedGenerationForUnprocessedObjects(taskInputId);
		} catch (Exception e) {
			logger.log(Level.INFO, "ManagementTask -> stopTask", e);
		}
		this.managementJob.completeJob();
	}

	/**
	 * Adds this job's error and success counts to the failure and success counts
	 * already stored in the task's METrack row.
	 */
	private void updateMETrack() {
		try {
			// Automation runs leave the METrack row unchanged. Example: a stored 3 failed and 7
			// succeeded, plus a job with 2 errors and 5 successes, gives 5 and 12. Any failure is
			// logged at FINE and never reaches the caller.
			if (!taskProps.optBoolean("IS_AUTOMATION")) {
				METrackHandler.getInstance().updateTaskRow(
						taskId,
						new Function<Row, Row>() {
							@Override
							public Row apply(Row row) {
								Long failureCount = (Long) row.get("FAILED_COUNT");
								Long successCount = (Long) row.get("SUCCESS_COUNT");
								row.set("FAILED_COUNT", failureCount + ManagementTask.this.managementJob.getErrors());
								row.set("SUCCESS_COUNT", successCount + ManagementTask.this.managementJob.getSuccessCount());
								return row;
							}
						}
				);
			}
		} catch (Exception ex) {
			logger.log(Level.FINE, "Exception while updating failure count in report metrack -> " + ex.getMessage(), ex);
		}
	}

	@Override
	public void run() {
		// The provider must be built before preSessionPrepared reads its counts, and
		// uiInputHandler must exist before getTaskObject receives it. Any exception is recorded on
		// the job, and afterTaskExecution still runs.
		try {
			setInputProvider(taskProps.getJSONArray("OPERATION_DETAILS")
					, Arrays.asList(taskProps.optString("OBJECT_IDENTIFIER_ATTRIB_NAME", null).split(",")));
			preSessionPrepared();
			task = TaskUtils.getTaskObject(taskProps, uiInputHandler, sessionInfo); // initialize the actual task object based on the task type in the task properties 
			startTaskExecution();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while running management task thread.", e);
			this.managementJob.setError(e.getMessage(), true);
		} finally {
			// Exception handling inside this is absolutely necessary
			afterTaskExecution();
		}
	}

	/**
	 * Static because it feeds the super constructor. With a credential it returns "MANAGEMENT_"
	 * plus the credential's maximum session count for the first required session type, e.g. 3
	 * gives "MANAGEMENT_3"; with no credential it returns plain "MANAGEMENT".
	 */
	private static String getModule(JSONObject taskProps) throws Exception {
		String module = "MANAGEMENT";
		O365CredentialProvider.O365Credential credential = Office365Handler.getCredential(
				taskProps.getLong("O365_ACCOUNT_ID"), taskProps.getLong("USER_ID"));
		O365SessionHandler.SessionType[] requiredSessions = TaskUtils.getRequiredSessions(
				TaskUtils.getModules(taskProps.getJSONArray("OPERATION_DETAILS")), credential
		);
		return credential != null ? module + "_" +	credential.getMaxSessionCount(requiredSessions[0]) :  module;
	}

	@Override
	public int getRunningCount() {
		// Counts running tasks for this job's account only, not across all accounts.
		return ManagementThreadPool.getRunningCount(this.managementJob.getAccountId());
	}
}
