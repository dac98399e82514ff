/*
 * Contract for a profile task that is given its ProfileJob and then run with job details.
 */
package com.calvodex.o365.server.profiles;

import org.json.JSONObject;

public interface ProfilesTaskInterface {
	
	public void executeTask(JSONObject jobDetails);
	
	public void setProfileJob(ProfileJob profileJob);
	
	public Thread.State getThreadState();

}
