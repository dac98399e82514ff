/*
 * Tracks one audit profile run as a Job, adding the profile id, profile name and collection start
 * time to the base job state. A process-wide flag, read lazily from the execution policy, decides
 * whether such runs are shown or hidden, and toggleShowJob flips it and writes the policy back to
 * its file. toJson builds a display form when a resource bundle is given, or otherwise a storage
 * form carrying the collection start time, which fromJson reads back.
 */
package com.calvodex.o365.server.profiles;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.util.CommonUtil;
import com.calvodex.o365.server.util.FileUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileJob extends Job{

  private Long profileId = null;

  private Long collectionStartTime;

  /**
   * Cached SHOW_PROFILE_JOB policy value; null means it has not been read yet.
   */
  private static Boolean showJob = null;
 
  private String profileName = null;
  
  public static Boolean getShowJob(){
    // Reads the policy once; a missing key or any read failure leaves the flag false until
    // resetShowJob clears the cache.
    if(showJob == null) {
      try{
        JSONObject policy = ProductHandler.getExecutionPolicy();
        showJob = policy.optBoolean("SHOW_PROFILE_JOB", false);

      }
      catch (Exception e) {
        showJob = false;
        logger.log(Level.INFO, "ProfileJob showJOB error", e);
      }
    }
    return showJob;
  }

  public static void resetShowJob(){
    showJob =  null;
  }

  public static Boolean toggleShowJob() throws Exception{
    // Loads the cached value first, then stores the flipped value in the policy file so it
    // survives a reset.
    showJob = !getShowJob();
    JSONObject policy = ProductHandler.getExecutionPolicy();
    policy.put("SHOW_PROFILE_JOB",showJob);
    FileUtil.writeToFile(ProductHandler.getExecutionPolFilePath(), policy.toString());						
    return showJob;
  }

  public ProfileJob() {
    super();
  }

  public ProfileJob(String uniqueId, Long profileId, Long userId, Long accountId, boolean fromReportGen, boolean isUserGenerated, String profileName) {
      super(userId, accountId, uniqueId);
      this.profileId = profileId;
      this.module = "AUDIT";
      this.isUserGenerated = isUserGenerated;
      this.profileName = profileName;
      // Runs started from report generation, runs made while the show flag is off, and runs whose
      // module is unsupported are all hidden.
      if(JobManager.isModuleSupported(this.module)){
        if(fromReportGen || !getShowJob() ){
          hideJob(); 
        }
      }
      else{
        hideJob();
      }

      // Stays null until setCollectionStartTime; toJson, fromJson and printJobStatus treat null as
      // unknown.
      this.collectionStartTime = null;
  }

  @Override
  public Long getCollectionStartTime() {
    return this.collectionStartTime;
  }

  public void setCollectionStartTime(Long collectionStartTime) {
		this.collectionStartTime = collectionStartTime;
	}

  /**
   * Records the run saved.
   */
  public void increaseCount(long records) {
    count += records;
  }

  @Override
  public JSONObject toJson(ADSResourceBundle rb, SimpleDateFormat sdf) {
    JSONObject json = super.toJson(rb, sdf);
    try{
      json.put("PROFILE_ID", profileId);
      json.put("AUDIT_PROFILE", true);
      json.put("MODULE_DISPLAY_NAME", "o365.jobs.module_audit");

      // A bundle selects the display form; without one only COLLECTION_START_TIME is added, for
      // storage.
      if(rb != null) {
        // An account id of null or -1 gives a null name; otherwise the cached account name is
        // lower-cased.
        json.put("ACCOUNT_NAME", accountId == null || accountId==-1L ? null :  Office365Handler.getAccountsCache(accountId).optString("O365_ACCOUNT", null).toLowerCase()); // NO I18N
        String title = rb.handleGetObject(this.hasError ? "o365.jobs.btm_search_profile_fail" :"o365.jobs.btm_search_profile_success",new String[]{ (this.name==null ? this.name :  rb.getString(this.name))}); // NO I18N
        json.put("TITLE",title);
        String msg = null; 
        if (this.hasError) 
        {
          // Removes everything from the first {{action to the last {{/action}} out of the
          // localized message.
          msg = this.message!=null ? rb.getString(this.message).replaceAll("[{][{]action(.*)[{][{][/]action[}][}]","") : this.message;  // NO I18N
        } 
        else
        {
          msg = rb.handleGetObject("o365.common.text.success").toString(); // No I18N
        }
        json.put("ERROR_MESSAGE",msg);
      }
      else{
        json.put("COLLECTION_START_TIME", collectionStartTime);
      }
    }
    catch (JSONException ex) {
      logger.log(Level.INFO, "Exception in toJSON() ProfilesJOB: " + ex.getMessage(), ex);
    }
    return json;
  }

  @Override
  public void fromJson(JSONObject jobJson) {
    if(jobJson == null) return;
    super.fromJson(jobJson);
    // Missing keys give null rather than zero.
    profileId = jobJson.optLongObject("PROFILE_ID", null);
    collectionStartTime =  jobJson.optLongObject("COLLECTION_START_TIME", null );
  }


  @Override
  protected void printJobStatus() {
		try{
    // Actual time and collection start appear only when a collection start time was set; any
    // failure while building the message is logged and swallowed.
    logger.log(Level.INFO, "Completing Profile : "+
    ", Profile Name - "+profileName + 
    " , Profile Display Name - "+super.getName() + 
    " , Profile Id - "+this.profileId + 
    ", Account ID - "+ this.accountId + 
    " , Count - "+this.getCount() +
    " , Success - "+!super.isHasError() + 
    (collectionStartTime != null ? ", Actual time taken - "+CommonUtil.getReadableTimeFormat(super.getCollectionEndTime() - collectionStartTime) : "") + 
    " , Total time taken - "+CommonUtil.getReadableTimeFormat(super.getEndTime() - super.getStartTime())+
    " , Execution Start Time - "+ new Date(super.getStartTime())+
    " , Execution End Time - "+ new Date(super.getEndTime())+
    ( collectionStartTime != null ? (" , Collection Start Time - "+  new Date(collectionStartTime)) : "" ) +
    " , Collection End Time - "+ new Date(super.getCollectionEndTime())+
    (super.isHasError() ? " , Error - "+super.getMessage() : "") );
		}
		catch (Exception ex) {
			logger.log(Level.INFO, "Error while printing Profile Job status", ex);
		}
  }

  @Override
  public void notifyError(Set<String> set) {
  }

  @Override
  public JSONObject getFailureDetails() {
    return null;
  }
}
