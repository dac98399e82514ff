package com.calvodex.o365.server.scheduler;

/**
 * Helpers of the scheduler.
 */
public class SchedulerUtil {

	/**
	 * Sleeps; an interrupt ends the sleep early and is kept on the thread.
	 */
	public static void safeSleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
