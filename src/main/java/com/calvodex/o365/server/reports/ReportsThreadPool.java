package com.calvodex.o365.server.reports;

import com.adventnet.persistence.Row;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.powershell.NativeExecutionQueue;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.QueueObject;
import com.calvodex.o365.server.reports.handler.CommandHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;
import com.calvodex.o365.server.reports.listener.DBSourceRestAPIListener;
import com.calvodex.o365.server.restapi.AdvancedRESTAPIQueue;
import com.calvodex.o365.server.restapi.RestAPILifeCycleListener;
import com.calvodex.o365.server.restapi.RestAPIQueue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Runs the reports: a Microsoft Graph report (its class a RestAPILifeCycleListener) on the REST
 * queue, one that reads its records from a data source on the advanced REST queue; any other
 * waits in the PowerShell queue for a session of its cmdlet's type, or starts at once when it has
 * no cmdlet. Each run is in the running-report registry until it finishes.
 */
public class ReportsThreadPool {

	private static final List<Report> REPORTS = new CopyOnWriteArrayList<>();

	/**
	 * A report run: the request (the report's settings and the run's: USER_ID, IS_GRAPH,
	 * GENERATION_ID, JOB…), its account and report, its job and the task (the report's class)
	 * that runs it.
	 */
	public static class Report extends QueueObject {
		public JSONObject request;
		public Long accountId;
		public Long reportId;
		public ReportsJob reportJob;
		final ReportTask task;

		Report(JSONObject request, ReportTask task, O365SessionHandler.SessionType[] requiredSessions) throws Exception {
			super("REPORTS", true, requiredSessions.length == 0 ? null : Office365Handler.getCredential(request.getLong("O365_ACCOUNT_ID"), request.getLong("USER_ID")), 0,
					requiredSessions);
			this.request = request;
			this.accountId = request.getLong("O365_ACCOUNT_ID");
			this.reportId = request.getLong("REPORT_ID");
			this.reportJob = (ReportsJob) request.get("JOB");
			this.job = reportJob;
			this.task = task;
		}

		/**
		 * Hands the task its ids and job, then its definition and the sessions it got (a list of
		 * them, SESSION_INFOS, for a task that asked for several of one type).
		 */
		@Override
		public void onSessionPrepared() throws Exception {
			task.setGenerationId(request.getLong("GENERATION_ID"));
			task.setAccountId(accountId);
			task.setLoginId(request.getLong("USER_ID"));
			task.setReportJob(reportJob);
			task.init(request);
			if (requiredSessions.length > 0) {
				request.put("SESSION_INFO", sessionInfo).put("SESSION_TYPE", requiredSessions[0]).put("SESSION_INFOS", (Object) sessionInfos);
			}
			executingThread = task instanceof Thread ? (Thread) task : Thread.currentThread();
			task.executeTask(request);
		}

		@Override
		public void onFailed(Exception e) {
			ReportConstants.logger.log(Level.INFO, "Report " + reportId + " of account " + accountId + " failed", e);
			reportJob.completeJobWithError(e.getMessage(), true);
			AbstractListener.updateMETrack(reportId, reportJob);
			removeFinishedReports(request.getLong("USER_ID"), accountId, reportId);
		}

		@Override
		public Boolean getCompleted() {
			return reportJob.isCompleted();
		}

		@Override
		public int getType() {
			return 0;
		}

		/**
		 * The reports of the account that are running or waiting.
		 */
		@Override
		public int getRunningCount() {
			return (int) REPORTS.stream().filter(report -> report.accountId.equals(accountId)).count();
		}
	}

	/**
	 * Starts a run of the report (its row's settings, added to the request's) and registers it
	 * as running.
	 */
	public static synchronized void addReport(JSONObject reportRow, JSONObject request) throws Exception {
		for (String key : reportRow.keySet()) {
			if (!request.has(key)) {
				request.put(key, reportRow.get(key));
			}
		}
		ReportTask task = (ReportTask) Class.forName(request.getString("CLASS_NAME")).getConstructor().newInstance();
		O365SessionHandler.SessionType[] sessions = new O365SessionHandler.SessionType[0];
		if (!(task instanceof RestAPILifeCycleListener)) {
			Row cmdlet = CommandHandler.getCmdletRow(request.getLong("REPORT_ID"));
			if (cmdlet != null) {
				sessions = new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.getSessionType((Integer) cmdlet.get("SESSION_TYPE"))};
			}
		}
		Report report = new Report(request, task, sessions);
		REPORTS.add(report);
		AbstractListener.addRunningReportsForUser(report);
		if (task instanceof DBSourceRestAPIListener) {
			AdvancedRESTAPIQueue.addToQueue((RestAPILifeCycleListener) task, request);
		} else if (task instanceof RestAPILifeCycleListener) {
			RestAPIQueue.addToQueue((RestAPILifeCycleListener) task, request);
		} else if (sessions.length == 0) {
			report.onSessionPrepared();
		} else {
			NativeExecutionQueue.getInstance().addToQueue(report);
		}
	}

	/**
	 * Stops the run whose job is jobId, when there is one; a task not started yet gets its job
	 * first.
	 */
	public static void stopReport(Long jobId) {
		REPORTS.stream().filter(report -> report.reportJob.getJobId().equals(jobId)).forEach(report -> {
			report.task.setReportJob(report.reportJob);
			report.task.stopReport();
		});
	}

	/**
	 * Takes the user's finished run of the report off the registry and gives back its sessions.
	 */
	public static synchronized void removeFinishedReports(Long loginId, Long accountId, Long reportId) {
		for (Report report : REPORTS) {
			if (report.accountId.equals(accountId) && report.reportId.equals(reportId) && loginId.equals(report.request.getLong("USER_ID"))) {
				REPORTS.remove(report);
				String runType = report.request.getBoolean("IS_GRAPH") ? AbstractListener.RUN_TYPE_GRAPH : AbstractListener.RUN_TYPE_REPORT;
				AbstractListener.removeRunningReportForUser(loginId, accountId, reportId, runType);
				if (report.sessionInfo != null) {
					report.sessionInfo.releaseSession();
				}
				report.sessionInfos.forEach(O365SessionHandler.SessionInfo::releaseSession);
			}
		}
	}
}
