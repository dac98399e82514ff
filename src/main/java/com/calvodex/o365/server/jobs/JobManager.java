package com.calvodex.o365.server.jobs;

import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Knows the jobs by id and which modules the job list shows.
 */
public class JobManager {

	/**
	 * The modules whose jobs the job list shows.
	 */
	static final Set<String> SUPPORTED_MODULES = Set.of("REPORTS", "MANAGEMENT", "AUDIT", "SCHEDULE");

	private static final JobManager INSTANCE = new JobManager();

	private final Map<Long, Job> jobs = new ConcurrentHashMap<>();

	public static JobManager getInstance() {
		return INSTANCE;
	}

	public static boolean isModuleSupported(String module) {
		return SUPPORTED_MODULES.contains(module);
	}

	/**
	 * The job's state for display; null when there is no job of that id.
	 */
	public static JSONObject getJobDetails(Long jobId) {
		Job job = INSTANCE.jobs.get(jobId);
		return job == null ? null : job.toJson(HDTAuthHandler.getDefaultADSResourceBundle(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
	}

	void addJob(Job job) {
		jobs.put(job.getJobId(), job);
	}

	/**
	 * Kept for callers; nothing reads when the job list changed.
	 */
	public void updateLastModifiedTime() {
	}
}
