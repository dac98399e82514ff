/*
 * Tracks the progress of one management task execution as a Job in the MANAGEMENT module. Callers
 * raise the error, success and waiting counters as objects are processed. Error and success
 * updates also raise the base count, and JobManager's last-modified time is bumped whenever that
 * count lands on a multiple of ten. toJson writes UI fields when given a resource bundle and
 * persisted counters otherwise, and fromJson reads those counters back. completeJob marks the job
 * as failed when any error was counted.
 */
package com.calvodex.o365.server.management;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.jobs.JobManager;

import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagementJob extends Job {

    private Long taskId;
    private Long total=0L;
    private Long errors=0L;
    protected Long execId=null;
    protected Long futureCount=0L;
    protected Long successCount=0L;
    protected Long futureCountWithErrors=0L;

    /**
     * Leaves the task fields at their defaults; fromJson is what fills them.
     */
    public ManagementJob()
    {

    }

    public ManagementJob(String taskTitle, Long userId, Long accountId, Long taskId, Long taskExecutionId, Boolean isUserGenerated) {
        super(userId, accountId, taskTitle);
        this.taskId = taskId;
        this.isUserGenerated = isUserGenerated;
        this.execId = taskExecutionId;
        this.module = "MANAGEMENT";
        // A job whose module JobManager does not support is hidden.
        if(!JobManager.isModuleSupported( module ))
        {
            hideJob();
        }
    }

    /**
     * With a bundle, adds the account name and a localized title. Without one, adds the execution
     * id and counters that fromJson restores. TASK_ID, TOTAL and ERRORS are written in both cases.
     */
    public JSONObject toJson(ADSResourceBundle rb, SimpleDateFormat sdf) {
        JSONObject job = super.toJson(rb, sdf);
        try {
            job.put("TASK_ID", taskId);
            job.put("TOTAL", total);
            job.put("MANAGEMENT", true);  //No I18N
            job.put("EXPORT", true);  //No I18N
            job.put("ERRORS", errors);
            job.put("MODULE_DISPLAY_NAME", "o365.jobs.module_mgmt");  //No I18N
            if (rb != null)
            {
                // A null or -1 account, or one no longer there, gives a null ACCOUNT_NAME.
                JSONObject account = (accountId != null && accountId != -1) ? Office365Handler.getAccountsCache(accountId) : null;
                job.put("ACCOUNT_NAME", account != null ? StringUtils.lowerCase(account.optString("O365_ACCOUNT", null)) : null);
                // The title key depends on hasError, and the localized job name is passed as its
                // parameter.
                job.put("TITLE", rb.handleGetObject(hasError ? "o365.jobs.btm_task_fail" : "o365.jobs.btm_task_success", new String[]{name != null ? rb.getString(name) : name}));
            }
            else
            {
                job.put("EXEC_ID",execId);
                job.put("FUTURE_COUNT",futureCount);
                job.put("SUCCESS_COUNT",successCount);
                job.put("FUTURE_COUNT_WITH_ERRORS",futureCountWithErrors);
            }
        } catch (JSONException e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return job;
    }

    /**
     * A null json is ignored. When keys are missing, optLong yields 0, so execId becomes 0 rather
     * than null, while taskId stays null.
     */
    public void fromJson(JSONObject json)
    {
        if(json==null)
        {
            return;
        }
        super.fromJson(json);
        taskId = json.optLongObject("TASK_ID",null);
        total = json.optLong("TOTAL");
        errors = json.optLong("ERRORS");
        execId = json.optLong("EXEC_ID");
        futureCount = json.optLong("FUTURE_COUNT");
        successCount = json.optLong("SUCCESS_COUNT");
        futureCountWithErrors = json.optLong("FUTURE_COUNT_WITH_ERRORS");
    }

    public void notifyError(Set<String> errors) {

    }

    @Override
    protected void printJobStatus() {

    }

    /**
     * When the execution record no longer exists, returns a localized template-deleted error.
     * Otherwise, returns the execution summary grouped by status. Exceptions are logged and may
     * leave the details empty.
     */
    public JSONObject getFailureDetails()
    {
        JSONObject details = new JSONObject();
        try
        {
            JSONObject executionDetails = ManagementTaskHandler.getTaskExecutionDetails(execId);
            if(executionDetails==null)
            {
                JSONObject error = new JSONObject();
                ADSResourceBundle rb=HDTAuthHandler.getDefaultADSResourceBundle();
                error.put("ERROR",rb.getString("o365.mgmt.error_msg.error.template_deleted"));
                details.put("DETAILS",error);
            }
            else
            {
                details.put("DETAILS", ManagementTaskHandler.getExecutionSummaryByStatus(executionDetails, userId, accountId));
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return details;
    }

    /**
     * Errors also count as processed objects, so count includes them.
     */
    public void increaseErrorCount(Long n) {
        increaseCount(n);
        errors += n;
    }

    public void increaseErrorCount(){
        increaseCount();
        errors++;
    }

    /**
     * hasError is set before the base completion runs, so that step sees it.
     */
    public void completeJob() {
        if (errors > 0L) {
            hasError = true;
        }
        super.completeJob();
    }

    /**
     * Updates the time only when count lands exactly on a multiple of ten; adding more than one
     * can skip a multiple, so 8 plus 5 gives 13 and no update.
     */
    private void increaseCount(Long n) {
        this.count = this.count + n;
        if (this.count % 10L == 0L) {
            JobManager.getInstance().updateLastModifiedTime();
        }
    }

    public void increaseCount() {
        this.count++;
        if (this.count%10==0) {
            JobManager.getInstance().updateLastModifiedTime();
        }
    }
    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
        JobManager.getInstance().updateLastModifiedTime();
    }

    public Long getErrors() {
        return errors;
    }

    /**
     * Waiting objects are not added to count.
     */
    public void increaseWaitingCount()
    {
        futureCount ++;
    }

    public Long getFutureCount()
    {
        return futureCount;
    }

    /**
     * A success also counts as a processed object.
     */
    public void increaseSuccessCount()
    {
        increaseCount();
        successCount ++;
    }

    public Long getSuccessCount()
    {
        return successCount;
    }
}
