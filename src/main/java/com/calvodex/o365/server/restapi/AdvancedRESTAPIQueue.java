/*
 * Runs each submitted lifecycle listener on one shared pool of six threads, which is created on
 * first use under the class lock, after handing the listener its properties.
 */
package com.calvodex.o365.server.restapi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AdvancedRESTAPIQueue {

	static ExecutorService executor = null;

	public static void addToQueue(RestAPILifeCycleListener thread, JSONObject props) throws Exception {
		synchronized (AdvancedRESTAPIQueue.class) {
			if (executor == null) {
				executor = Executors.newFixedThreadPool(6);
			}
			thread.setProps(props);
			executor.execute(thread);


		}


	}
}
