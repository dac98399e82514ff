package com.calvodex.o365.server.powershell;

import com.calvodex.o365.server.jobs.Job;

import java.util.ArrayList;
import java.util.List;

/**
 * Work waiting in the NativeExecutionQueue for the PowerShell sessions it needs. The queue
 * acquires them, then calls onSessionPrepared, or onFailed.
 */
public abstract class QueueObject implements Comparable<QueueObject> {

	protected final String module;
	protected final int priority;
	public O365CredentialProvider.O365Credential credential;
	public boolean isAllowedToCreate;
	public O365SessionHandler.SessionType[] requiredSessions;
	public O365SessionHandler.SessionInfo sessionInfo;
	public List<O365SessionHandler.SessionInfo> sessionInfos = new ArrayList<>();
	public Thread executingThread;
	/**
	 * Set by the subclass as its run goes on.
	 */
	public int runningStatus = -1;
	protected Job job;

	public QueueObject(String module, boolean isAllowedToCreate, O365CredentialProvider.O365Credential credential, int priority, O365SessionHandler.SessionType[] requiredSessions) {
		this.module = module;
		this.isAllowedToCreate = isAllowedToCreate;
		this.credential = credential;
		this.priority = priority;
		this.requiredSessions = requiredSessions;
	}

	public abstract void onSessionPrepared() throws Exception;

	public abstract void onFailed(Exception e);

	public abstract Boolean getCompleted();

	public abstract int getType();

	public abstract int getRunningCount();

	/**
	 * True while the work must wait for something other than sessions.
	 */
	public boolean holdReportGeneration() {
		return false;
	}

	/**
	 * The job that shows this work, or null.
	 */
	public Job getJob() {
		return job;
	}

	/**
	 * Sessions are asked for only with a credential that still stands.
	 */
	public boolean proceedExecution(O365CredentialProvider.O365Credential credential) {
		return credential != null && !credential.isDeleted();
	}

	/**
	 * Puts the work back in the queue unless it, or its job, has completed meanwhile.
	 */
	public void addAgainIfPossible() {
		if (!Boolean.TRUE.equals(getCompleted()) && (job == null || job.canResume())) {
			NativeExecutionQueue.getInstance().addToQueue(this);
		}
	}

	/**
	 * Higher priority first; at equal priority, the one with fewer runs going.
	 */
	@Override
	public int compareTo(QueueObject other) {
		return priority != other.priority ? Integer.compare(priority, other.priority) : Integer.compare(other.getRunningCount(), getRunningCount());
	}
}
