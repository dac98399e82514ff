/*
 * Runs each submitted lifecycle listener on a shared pool of ten threads, created on first use. An
 * exception from setProps stops the task from being queued.
 */
package com.calvodex.o365.server.restapi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class RestAPIQueue {

	static ExecutorService executor = null;

	public static void addToQueue(RestAPILifeCycleListener thread, JSONObject props) throws Exception {
		synchronized (RestAPIQueue.class) {
			if (executor == null) {
				executor = Executors.newFixedThreadPool(10);
			}
			thread.setProps(props);
			executor.execute(thread);
		}
	}
}
