/*
 * A runnable task that the queues configure through setProps before running it.
 */
package com.calvodex.o365.server.restapi;

import org.json.JSONObject;

public interface RestAPILifeCycleListener extends Runnable {
	public void setProps(JSONObject props) throws Exception;

	public void onError();

	public void onComplete();
}
