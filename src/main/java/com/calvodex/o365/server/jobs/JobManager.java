package com.calvodex.o365.server.jobs;

import java.util.Set;

/**
 * Knows which modules the job list shows and when the job list last changed.
 */
public class JobManager {

	/**
	 * The modules whose jobs the job list shows.
	 */
	static final Set<String> SUPPORTED_MODULES = Set.of("REPORTS", "MANAGEMENT", "AUDIT", "SCHEDULE");

	private static final JobManager INSTANCE = new JobManager();

	volatile long lastModifiedTime = System.currentTimeMillis();

	public static JobManager getInstance() {
		return INSTANCE;
	}

	public static boolean isModuleSupported(String module) {
		return SUPPORTED_MODULES.contains(module);
	}

	public void updateLastModifiedTime() {
		lastModifiedTime = System.currentTimeMillis();
	}
}
