/*
 * Builds an Exchange Online mailbox report by running one PowerShell script per mailbox and
 * streaming each result row into the report. run picks a script template from the object type,
 * reads the account's mailboxes from the database in pages of 50, and turns each row into macro
 * values. It hands each page to a ForkedDataCollector on the shared pool, and one idle session
 * takes a whole page. Each collector fills in the macros, runs the script, pushes rows through
 * updateData under a shared lock, sorts errors into skip, wait or retry, and retries its failures
 * once. run waits for the collectors, completes the report, records the last error and releases
 * every session in finally.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.PowerShellUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionInfo;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.CommandHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ExchangeObjectListener extends AbstractListener {

    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * A collector stops early once retryCount goes above this, which takes six overload errors
     * with no success between them.
     */
    private static final int MAX_RETRY_COUNT = 5;
    /**
     * Milliseconds slept between checks on an unfinished collector, and after each overload error
     * inside a collector.
     */
    private static final int WAIT_TIME = 5000;
    /**
     * Any collector may overwrite this when it records an error, so the value reported at the end
     * is the last one written.
     */
    private JSONObject resultantNativeError = null;
    /**
     * True when the script can emit several objects per mailbox. Collectors then call the list
     * executor and push each returned row on its own.
     */
    private Boolean useSyncList = false;
    /**
     * The value is true while the session is idle. run claims a session by flipping the value to
     * false and sets it back to true when that session's collector finishes.
     */
    HashMap<O365SessionHandler.SessionInfo, AtomicBoolean> sessions = new HashMap();
    /**
     * Maps each submitted collector to the session it runs on, so the session can be freed or
     * released once the collector is done.
     */
    private HashMap<Future, SessionInfo> collectors = new HashMap();
    private String[] columns = null;
    /**
     * Static, so these five threads are shared by every instance of this listener, and concurrent
     * reports compete for them.
     */
    private static final ExecutorService THREAD_POOL = Executors.newFixedThreadPool(5);
    /**
     * Page size used both for the database range and for the number of mailboxes handed to one
     * collector.
     */
    private int recPerBatch = 50;
    /**
     * Totals summed from all collectors; they are changed only while holding lock.
     */
    private int globalProcessedCount = 0;
    private int globalSuccessCount = 0;
    private Long reportStartTime;
    private Long reportEndTime;
    /**
     * Guards the global counters and every updateData call, because collectors run on several pool
     * threads.
     */
    private final Object lock = new Object();
    /**
     * Final script template after column selection, still holding the %NAME% macros. Collectors
     * read it and replace the macros for each mailbox.
     */
    private String command = null;


    @Override
    public Thread.State getReportStatus() {
        return this.getState();
    }

    @Override
    public void run() {
        try {
            reportStartTime = System.currentTimeMillis();
            // An empty SESSION_INFOS list falls back to this listener's own session. Every session
            // starts idle (true).
            List<O365SessionHandler.SessionInfo> sessionInfos = (List<O365SessionHandler.SessionInfo>) reportProps.get("SESSION_INFOS");
            if (sessionInfos.isEmpty() && this.sessionInfo != null) {
                sessions.put(this.sessionInfo, new AtomicBoolean(true));
            } else {
                for (SessionInfo sessionInfo : sessionInfos) {
                    sessions.put(sessionInfo, new AtomicBoolean(true));
                }
            }


	    // This local variable hides the field of the same name; the field receives the finished
	    // template only at the end of the template selection.
	    String command = CommandHandler.buildCommand(this.reportId, this.loginId, reportProps);
            Criteria modCrit = null;
            // The database query is narrowed to the recipient type that the built command filters
            // on, so only matching mailboxes are paged. Both checks are plain, case-sensitive
            // substring tests on the command text.
            if (command.contains("-RecipientTypeDetails") && command.contains("UserMailBox")) {
                //UserMailBox
                modCrit = new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"), "UserMailBox", QueryConstants.EQUAL, false);
            } else if (command.contains("-RecipientTypeDetails") && command.contains("SharedMailbox")) {
                modCrit = new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"), "SharedMailBox", QueryConstants.EQUAL, false);
            }
            SelectQuery selectQuery = getSelectQuery();
            if (modCrit != null) {
                // The type filter is ANDed onto the account, deletion and generation criteria from
                // getSelectQuery instead of replacing them.
                modCrit = selectQuery.getCriteria().and(modCrit);
                selectQuery.setCriteria(modCrit);
            }

            // For the object types below, the command from CommandHandler is replaced by a fixed
            // per-mailbox script. The calendar check still reads the built command first. Each
            // template keeps %MAILBOX_UPN%, %OBJECT_ID%, %GUID% or %MAX_ITEM_SIZE% macros, and a
            // %selectColumns% marker.
            if (objectTypeDetails.equals("MBX_FOLDER_PERMISSION")) {
                if (command.contains("-FolderScope Calendar")) {
                    // For each calendar folder, the folder's permission entries are read using the
                    // UPN plus the folder path with '/' turned into '\'. FolderId and
                    // UserPrincipalName are then attached so each entry can be tied back to its
                    // folder and mailbox.
                    command = "$userPrincipalName=\"%MAILBOX_UPN%\";Get-MailboxFolderStatistics -Identity $userPrincipalName -FolderScope Calendar | select FolderPath,FolderId |foreach{$folder=$_;$folderpermission=Get-MailboxFolderPermission -Identity ($userPrincipalName+ ':' +$folder.FolderPath.replace('/','\\')) -ErrorAction Ignore;$folderpermission|Add-Member NoteProperty -Name FolderId -Value $folder.FolderId -Force;$folderpermission|Add-Member NoteProperty -Name UserPrincipalName -Value $userPrincipalName -Force;$folderpermission %selectColumns%}";
                } else {
                    // Same as the calendar form but over all folders. AccessRights is also joined
                    // into one comma-separated string per entry, so a multi-valued right fits a
                    // single column.
                    command = "$userPrincipalName=\"%MAILBOX_UPN%\";Get-MailboxFolderStatistics -Identity $userPrincipalName | select FolderPath,FolderId |foreach{$folder=$_;$folderpermission=Get-MailboxFolderPermission -Identity ($userPrincipalName+ ':' +$folder.FolderPath.replace('/','\\')) -ErrorAction Ignore;$folderpermission|Add-Member NoteProperty -Name FolderId -Value $folder.FolderId -Force;$folderpermission|Add-Member NoteProperty -Name UserPrincipalName -Value $userPrincipalName -Force;$folderpermission | foreach { $_ | Add-Member NoteProperty -Name AccessRights -Value ($_.AccessRights -Join ',') -Force; $_ %selectColumns%}}";
                }
                // A mailbox yields one row per permission entry, so results are read as a list.
                useSyncList = true;
            } else if (objectTypeDetails.equals("MAILBOX_FOLDER_STATISTICS")) {
                command = "Get-MailboxFolderStatistics -Identity \"%MAILBOX_UPN%\" %selectColumns%";
                useSyncList = true;
            }  else if (objectTypeDetails.equals("MAILBOX_INBOX_RULES")) {
                // Inbox rules are looked up by the %GUID% macro and tagged with ExchangeGuid. The
                // four date properties, when present, are parsed with the fixed 'MM/dd/yyyy
                // HH:mm:ss' pattern into datetime values.
                command = "$rules = get-inboxrule -Mailbox \"%GUID%\";" 
                        + "foreach($rule in $rules){" 
                        + "$rule|Add-Member NoteProperty ('ExchangeGuid')(\"%OBJECT_ID%\") -Force;"
                        + "if($rule.ReceivedBeforeDate){$rule|Add-Member NoteProperty ('ReceivedBeforeDate') ([datetime]::ParseExact($rule.ReceivedBeforeDate,'MM/dd/yyyy HH:mm:ss',$null) )-Force;}"
                        + "if($rule.ReceivedAfterDate){$rule|Add-Member NoteProperty ('ReceivedAfterDate') ([datetime]::ParseExact($rule.ReceivedAfterDate,'MM/dd/yyyy HH:mm:ss',$null))-Force;}"
                        + "if($rule.ExceptIfReceivedAfterDate){$rule|Add-Member NoteProperty ('ExceptIfReceivedAfterDate') ([datetime]::ParseExact($rule.ExceptIfReceivedAfterDate,'MM/dd/yyyy HH:mm:ss',$null)) -Force;}"
                        + "if($rule.ExceptIfReceivedBeforeDate){$rule|Add-Member NoteProperty ('ExceptIfReceivedBeforeDate') ([datetime]::ParseExact($rule.ExceptIfReceivedBeforeDate,'MM/dd/yyyy HH:mm:ss',$null)) -Force;}"
                        + "$rule %selectColumns%;}";
                useSyncList = true;
            }else if (objectTypeDetails.equals("MAILBOX_SWEEP_RULES")) {
                // Each sweep rule of the mailbox becomes a row tagged with the mailbox's
                // ExchangeGuid.
                command = "$rules = get-sweeprule -Mailbox \"%MAILBOX_UPN%\";" + "foreach($rule in $rules){" + "$rule|Add-Member NoteProperty ('ExchangeGuid')(\"%OBJECT_ID%\") -Force;" + "$rule %selectColumns%;}";
                useSyncList = true;
            }else if (objectTypeDetails.equals("MAILBOX_AUTO_REPLY_CONFIGURATION")) {
                // Returns one object per mailbox, so useSyncList stays false and the hashtable
                // executor is used.
                command = "$res=Get-MailboxAutoReplyConfiguration -Identity \"%MAILBOX_UPN%\";$res | Add-Member NoteProperty ('ExchangeGuid')(\"%OBJECT_ID%\") -Force; $res %selectColumns%";
            }else if (objectTypeDetails.equals("MAILBOX_SMESSAGE_CONFIGURATION")) {
                command = "$res=Get-MailboxMessageConfiguration -Identity \"%MAILBOX_UPN%\";$res | Add-Member NoteProperty ('ExchangeGuid')(\"%OBJECT_ID%\") -Force; $res %selectColumns%";
            }else if (objectTypeDetails.equals("MAILBOX_JUNK_MAIL_CONFIG")) {
                // The three sender and recipient lists are joined into comma-separated strings so
                // each fits one report column.
                command = "$msgConfig=Get-MailboxJunkEmailConfiguration -Identity \"%MAILBOX_UPN%\";"
                +"$msgConfig.TrustedSendersAndDomains=$msgConfig.TrustedSendersAndDomains -Join ',';"
                +"$msgConfig.BlockedSendersAndDomains=$msgConfig.BlockedSendersAndDomains -Join ',';"
                +"$msgConfig.TrustedRecipientsAndDomains=$msgConfig.TrustedRecipientsAndDomains -Join ',';"
                +"$msgConfig|Add-Member NoteProperty ('ExchangeGuid')(\"%OBJECT_ID%\");"
                +"$msgConfig %selectColumns%;";
            }else if (objectTypeDetails.equals("MAILBOX_CLUTTER_DETAILS")) {
                // Builds one object per mailbox. Folder statistics are read only when clutter is
                // enabled; otherwise ItemsInFolder is 0 and FolderSize is null.
                command = "$obj = New-Object PSObject; "
                +"$settings = Get-Clutter -Identity \"%MAILBOX_UPN%\"; "
                +"$obj | Add-member NoteProperty ExchangeGuid(\"%OBJECT_ID%\"); "
                +"$obj | Add-member NoteProperty IsClutterEnabled($settings.IsEnabled); "
                +"if($settings.IsEnabled){$clutterfolder = Get-MailboxFolderStatistics -FolderScope Clutter -Identity \"%MAILBOX_UPN%\"; "
                +"$obj | Add-member NoteProperty ItemsInFolder($clutterfolder.ItemsInFolder); "
                +"$obj | Add-member NoteProperty FolderSize ($clutterfolder.FolderSize); }else {"
                +"$obj | Add-member NoteProperty ItemsInFolder(0); "
                +"$obj | Add-member NoteProperty FolderSize($null); } "
                +"$obj %selectColumns%;";
            }else if (objectTypeDetails.equals("MBX_AND_PERMISSIONS")) {
                // Collects the distinct users holding FullAccess and the distinct trustees holding
                // SendAs. Any text up to a backslash is dropped, so 'X\alice' is stored as
                // 'alice'. Each list is then joined with commas into one property.
                command = "$mbx = New-Object PSObject; $mbx | Add-Member NoteProperty ('ExchangeGuid') (\"%OBJECT_ID%\"); "
                +"$fullAccessMembers=@();Get-MailboxPermission -ResultSize unlimited -Identity \"%GUID%\"|where{($_.AccessRights.getEnumerator() -split ',').contains('FullAccess')}"
                +"|%{if($_.User.Contains('\\')){$user=$_.User.split('\\')[1]}else{$user=$_.User}"
                +"if(!$fullAccessMembers.contains($user)){$fullAccessMembers+=$user}};"
                +"$mbx |Add-Member NoteProperty ('FullAccessMembers') ($fullAccessMembers -Join ',');"
                +"$sendAsMembers=@();Get-RecipientPermission -ResultSize Unlimited -Identity \"%GUID%\"|where{($_.AccessRights.getEnumerator() -split ',').contains('SendAs')}"
                +"|%{if($_.Trustee.Contains('\\')){$trustee=$_.Trustee.split('\\')[1];}else{$trustee=$_.Trustee}"
                +"if(!$sendAsMembers.contains($trustee)){$sendAsMembers+=$trustee}};$mbx |Add-Member NoteProperty ('SendAsMembers') ($sendAsMembers -Join ',') -Force;"
                +"$mbx %selectColumns%;";
            }else {
                if (reportProps.getString("OBJECT_TYPE_DETAILS").equals("MAILBOX_FOLDER_STATISTICS")|| reportProps.getString("OBJECT_TYPE_DETAILS").equals("CALENDAR_FOLDER_STATISTICS")) {
                    // A mailbox has many calendar folders, so the rows are read as a list.
                    command="$userPrincipalName=\"%MAILBOX_UPN%\";$stats=Get-MailboxFolderStatistics -Identity $userPrincipalName -FolderScope Calendar;$stats|Add-Member NoteProperty -Name 'UserPrincipalName' -Value $userPrincipalName -Force;$stats %selectColumns%";
                    useSyncList = true;
                } else {
                    if (reportProps.getString("OBJECT_TYPE").equalsIgnoreCase("ARCHIVE_MAILBOX")){
                        // Archive statistics are tagged with MailboxGuid from %OBJECT_ID%.
                        // ArchiveSize and ArchiveCount are copied from TotalItemSize and
                        // ItemCount, or set to 0 when no statistics come back.
                        command = "$ArchiveStats = Get-MailboxStatistics -Archive -Identity \"%MAILBOX_UPN%\";"
                        +"$ArchiveStats | Add-Member NoteProperty MailboxGuid (\"%OBJECT_ID%\") -Force;"
                        +"if($ArchiveStats -ne $null){"
                        +"$ArchiveStats | Add-Member NoteProperty ArchiveSize ($ArchiveStats.TotalItemSize);"
                        +"$ArchiveStats | Add-Member NoteProperty ArchiveCount ($ArchiveStats.ItemCount);}"
                        +"else{$ArchiveStats | Add-Member NoteProperty ArchiveSize (0);$ArchiveStats | Add-Member NoteProperty ArchiveCount (0);};"
                        +"$ArchiveStats %selectColumns%;";
                    }else{
                        // PercentageQuotaUsed is worked out from TotalItemSize. The regex keeps
                        // the text inside the parentheses and strips non-digits, so '1.9 MB
                        // (2,000,000 bytes)' becomes 2000000. With a quota of 8000000 that gives
                        // 2000000*100/8000000 = 25. A quota that is "UNKNOWN" or not above 0 gives
                        // -1.
                        command = "Get-MailBoxStatistics -Identity \"%GUID%\"|%{"
                        +"$ProhibitSendReceiveQuota=%MAX_ITEM_SIZE%;"
                        +"if($ProhibitSendReceiveQuota -ne \"UNKNOWN\" -and $ProhibitSendReceiveQuota -gt 0){"
                        +"$totalsize = $_.TotalItemSize -replace '^.+\\((.+\\))','$1' -replace '\\D' -as [long];"    
                        +"$maxsize = [long] $ProhibitSendReceiveQuota;"
                        +"$percentageUsed = ($totalsize * 100)/$maxsize;"
                        +"}else{$percentageUsed = -1};"
                        +"$_ | Add-Member NoteProperty ('PercentageQuotaUsed') $percentageUsed;"
                        +"$_ | Add-Member NoteProperty ('ProhibitSendReceiveQuota') $ProhibitSendReceiveQuota;"
                        +"$_}";
                    }
                }
            }

            // The same columns array is also passed to every PSNativeHandler call the collectors
            // make.
            columns = CommandHandler.getColumns(this.reportId);
            command = CommandHandler.selectColumns(command, columns);
            this.command = command;
            // Each key is a macro name and each value a column to read. paramMap reads from
            // O365Mailboxes rows and propertiesParamMap from O365MailboxProperties rows, so %GUID%
            // is filled from column GUID.
            HashMap<String, String> paramMap = new HashMap();
            HashMap<String, String> propertiesParamMap = new HashMap();
            paramMap.put("MAILBOX_UPN", "MAILBOX_UPN");
            paramMap.put("MAILBOX_EMAIL", "MAILBOX_EMAIL");
            paramMap.put("OBJECT_ID", "OBJECT_ID");
            paramMap.put("MAILBOX_DN", "MAILBOX_DN");
            paramMap.put("GUID", "GUID");

            propertiesParamMap.put("MAX_ITEM_SIZE", "MAX_ITEM_SIZE");
            // A count of 0 makes maxPage 0, so no page is fetched and the report completes with no
            // rows.
            int totalCount = DBUtil.getQueryResultCount(selectQuery);
            logger.log(Level.FINEST, "ExchangeObjectListener : Report Name - " + this.title + " Command : " + command);
            logger.log(Level.INFO, "ExchangeObjectListener : Report Name - " + this.title + "  Total Objects - " + totalCount + " with " + sessions.size() + " sessions");
            int batchNav = 1;
            // Ceiling division: 120 mailboxes give 120/50 + 1 = 3 pages, while 100 give exactly 2.
            int maxPage = totalCount != 0 && totalCount % recPerBatch != 0 ? (totalCount / recPerBatch) + 1 : totalCount / recPerBatch;
            boolean hasNoValidSessions = false;
            while (batchNav <= maxPage && !isStopInvoked && !hasNoValidSessions) {
                // Page starts step by recPerBatch: batchNav 1, 2 and 3 give 1, 51 and 101.
                int startCount = totalCount != 0 ? 1 + (recPerBatch * batchNav - recPerBatch) : 0;
                startCount = startCount < 0 ? 0 : startCount;

                selectQuery.setRange(new Range(startCount, recPerBatch));
                DataObject dataSrc = CommonUtil.getPersistence().get(selectQuery);

                // Advanced before a session is sought. If no session takes this page, the step is
                // undone further down so the same page is read again.
                batchNav += 1;
                Iterator<Row> iterator = dataSrc.getRows("O365Mailboxes");

                List<HashMap<String, String>> objects = new ArrayList();
                List<String> failedCmds = new ArrayList();
                while (iterator.hasNext()) {
                    Row r = iterator.next();

                    // Rows come from a left join, so this may be null; MAX_ITEM_SIZE then falls
                    // back to "UNKNOWN".
                    Row propertiesRow = dataSrc.getRow("O365MailboxProperties", new Criteria(Column.getColumn("O365MailboxProperties", "OBJECT_ID"), r.get("OBJECT_ID"), QueryConstants.EQUAL));
                    HashMap<String, String> macroMap = new HashMap(); // Macro values of this mailbox, replaced into the command by the collector
                    for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                        String value = (String) r.get(entry.getValue());

                        // Mailbox values go through PowerShellUtil.getEscapedValue before they are
                        // put into the double-quoted script arguments.
                        macroMap.put("%" + entry.getKey() + "%", PowerShellUtil.getEscapedValue(value));
                    }
                    for (Map.Entry<String, String> entry : propertiesParamMap.entrySet()) {
                        if (propertiesRow != null && propertiesRow.get(entry.getValue()) != null) {
                            // MAX_ITEM_SIZE is inserted unescaped. When it is missing, the quoted
                            // literal "UNKNOWN" is inserted instead, which makes the quota branch
                            // of the script produce -1.
                            macroMap.put("%" + entry.getKey() + "%", propertiesRow.get(entry.getValue()).toString());
                        } else {
                            macroMap.put("%" + entry.getKey() + "%", "\"UNKNOWN\"");
                        }
                    }

                    // Each map belongs to one mailbox, and the list becomes one collector's whole
                    // workload.
                    objects.add(macroMap);
                }

                // After the loop this stays true only if every session looked at was invalid. Once
                // a session takes the page it is valid, so the flag ends false.
                hasNoValidSessions = true;
                boolean taken = false;
                for (O365SessionHandler.SessionInfo sessionInfo : sessions.keySet()) {
                    hasNoValidSessions = hasNoValidSessions && !sessionInfo.isValid();
                    if (!sessionInfo.isValid()) {
                        continue;
                    }


                    AtomicBoolean state = sessions.get(sessionInfo);
                    // The compare-and-set claims an idle session, so a session never gets a second
                    // page while its collector still runs.
                    if (!state.compareAndSet(true, false)) {
                        continue;
                    }
                    ForkedDataCollector dataCollector = new ForkedDataCollector();
                    dataCollector.setSessionInfo(sessionInfo);
                    dataCollector.setObjects(objects);
                    Future collector = THREAD_POOL.submit(dataCollector);
                    // Recorded so the wait loop can find the session behind a finished future.
                    collectors.put(collector, sessionInfo);
                    // One free session takes the whole batch
                    taken = true;
                    break;
                }
                // A batch no valid session was free to take is read again once a collector below
                // has finished. While some session is still idle and more batches remain, fetch
                // the next batch instead of waiting.
                if (!taken && !hasNoValidSessions) {
                    batchNav -= 1;
                } else if (collectors.size() != sessions.size() && batchNav <= maxPage) {
                    continue;
                }
                // Blocks until a collector finishes while pages remain, or until every collector
                // is done once no page remains.
                boolean completed = false;
                while (!completed) {
                    completed = true;
                    for (Future collector : collectors.keySet()) {
                        // Frees the finished collector's session for the next page and stops at
                        // once. The break is needed both to go fetch that page and because
                        // removing from the map while its key iteration went on would throw
                        // ConcurrentModificationException.
                        if (collector.isDone() && batchNav <= maxPage) {
                            SessionInfo sessionInfo = collectors.get(collector);
                            sessions.get(sessionInfo).set(true);
                            collectors.remove(collector);
                            completed = true;
                            break;
                        } else if (!collector.isDone()) {
                            completed = false;
                            try {
                                Thread.sleep(WAIT_TIME);
                            } catch (InterruptedException e) {
                                CommonConstants.logger.log(Level.INFO, "", e);
                            }
                        } else if (batchNav > maxPage) {
                            SessionInfo sessionInfo = collectors.get(collector);
                            sessionInfo.releaseSession();
                        }
                    }
                }
            }
            // When every session is invalid, the stopped message replaces any error a collector
            // recorded.
            if (hasNoValidSessions) {
                resultantNativeError = new JSONObject().put("NATIVE_ERROR_MESSAGE", "o365.reports.stopped_by_user");
            }
            this.completeReport();
            if (resultantNativeError != null) {
                setErrorMessage(this.generationId, resultantNativeError);
            } else {
                setErrorMessage(this.generationId, null);
            }
            reportEndTime = System.currentTimeMillis();
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {

            // Runs on every exit path, releasing each session and removing this report from the
            // running set.
            for (O365SessionHandler.SessionInfo sessionInfo : sessions.keySet()) {
                sessionInfo.releaseSession();
            }
            removeRunningReport();
        }
    }

    @Override
    public void updateData(Object o) {
            try {
                // Pool threads call this concurrently. The lock makes rows reach the JSONObject
                // overload one at a time, and it is the same lock that guards the counters.
                synchronized (lock) {
                    updateData(new JSONObject((Hashtable) o));
                }
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
    }

    /**
     * Processes one page of mailboxes on one session. As an inner class it reads the listener's
     * command, columns, useSyncList, title and isStopInvoked, and writes resultantNativeError.
     */
    public class ForkedDataCollector implements Callable {

        private SessionInfo sessionInfo;
        /**
         * Counts overload errors since the last success in this collector. It is shared by all
         * mailboxes of the page and reset to 0 by each success.
         */
        private int retryCount = 0;
        private List<HashMap<String, String>> objects;
        private int processedCount = 0;
        private int successCount = 0;
        /**
         * Error from the latest mailbox handled. It is cleared on success and copied into
         * resultantNativeError whenever it is set.
         */
        private JSONObject nativeError = null;

        public void setSessionInfo(SessionInfo sessionInfo) {
            this.sessionInfo = sessionInfo;
        }

        public void setObjects(List<HashMap<String, String>> objects) {
            this.objects = objects;
        }

        public SessionInfo getSessionInfo() {
            return sessionInfo;
        }

        @Override
        public Boolean call() {
            List<String> failedCmds = new ArrayList();
            for (int i = 0; i < objects.size(); i++) {
                HashMap<String, String> macroMap = objects.get(i);
                // Mailboxes met after a stop or with an invalid session are not run and not
                // counted in processedCount.
                if (sessionInfo.isValid() && !isStopInvoked) {

                    NativeException ne = new NativeException();
                    // Each map key is a complete macro such as %GUID%, and replace substitutes
                    // every occurrence in the template.
                    String modCommand = command;
                    for (String macro : macroMap.keySet()) {
                        modCommand = modCommand.replace(macro, macroMap.get(macro));
                    }
                    String sessionID = sessionInfo.getSessionId(O365SessionHandler.SessionType.EXCHANGE).toString();
                    // Both executors use the session's credential and its Exchange session id. The
                    // list form returns one Hashtable per emitted object.
                    Object nativeData = useSyncList ? PSNativeHandler.executeExchangeCommandSyncList(modCommand, columns, sessionInfo.credential, sessionID, ne, PSNativeHandler.proxyConfigured) : PSNativeHandler.executeExchangeCommandSyncHashTable(modCommand, columns, sessionInfo.credential, sessionID, ne, PSNativeHandler.proxyConfigured);
                    processedCount++;
                    if (ne.getErrors() == null) {
                        if (useSyncList) {
                            for (Object o : (ArrayList) nativeData) {
                                Hashtable result = (Hashtable) o;
                                updateData(result);
                            }
                        } else if (!((Hashtable) nativeData).isEmpty()) {//skip empty results
                            updateData(nativeData);
                        }
                        successCount++;
                        retryCount = 0;
                        nativeError = null;
                    } else if (!processNativeException(ne, modCommand, false)) {
                        failedCmds.add(modCommand);
                    }

                } else if (!sessionInfo.isValid()) {
                    nativeError = new JSONObject().put("NATIVE_ERROR_MESSAGE", "o365.reports.stopped_by_user");
                }
                // Checked after every mailbox. The sixth overload with no success in between ends
                // the page, and the remaining mailboxes are skipped.
                if (retryCount > MAX_RETRY_COUNT) {
                    logger.log(Level.INFO, "ExchangeObjectListener : Report Name - " + title + " Retry count exceeded  " + MAX_RETRY_COUNT + " for first attempt");
                    break;
                }
                if (nativeError != null) {
                    resultantNativeError = nativeError;
                }
            }

            // Each failed command runs once more. Failures here are only logged, not queued again,
            // and processedCount rises again, so it can exceed the page size.
            for (String failedCommand : failedCmds) {
                if (retryCount > MAX_RETRY_COUNT) {
                    logger.log(Level.INFO, "ExchangeObjectListener : Report Name - " + title + " Retry count exceeded  " + MAX_RETRY_COUNT + " for retry attempt");
                    break;
                }
                if (sessionInfo.isValid() && !isStopInvoked) {
                    NativeException ne = new NativeException();
                    Object nativeData = useSyncList ? PSNativeHandler.executeExchangeCommandSyncList(failedCommand, columns, sessionInfo.credential, sessionInfo.getSessionId(O365SessionHandler.SessionType.EXCHANGE).toString(), ne, PSNativeHandler.proxyConfigured) : PSNativeHandler.executeExchangeCommandSyncHashTable(failedCommand, columns, sessionInfo.credential, sessionInfo.getSessionId(O365SessionHandler.SessionType.EXCHANGE).toString(), ne, PSNativeHandler.proxyConfigured);
                    processedCount += 1;
                    if (ne.getErrors() == null) {
                        if (useSyncList) {
                            for (Object o : (ArrayList) nativeData) {
                                Hashtable result = (Hashtable) o;
                                updateData(result);
                            }
                        } else if (!((Hashtable) nativeData).isEmpty()) {//skip empty results
                            updateData(nativeData);
                        }
                        successCount++;
                        retryCount = 0;
                        nativeError = null;
                    } else {
                        // The isRetry flag makes plain errors log instead of being stored as the
                        // report error.
                        this.processNativeException(ne, failedCommand, true);
                    }
                } else if (!sessionInfo.isValid()) {
                    nativeError = new JSONObject().put("NATIVE_ERROR_MESSAGE", "o365.reports.stopped_by_user");
                }
                if (nativeError != null) {
                    resultantNativeError = nativeError;
                }
            }
            try {
                synchronized (lock) {
                    // Folds this collector's counts into the report totals under the shared lock.
                    globalSuccessCount += successCount;
                    globalProcessedCount += processedCount;
                }
                // Empties the list run built for this page; run creates a new list for each page.
                objects.clear();
                logger.log(Level.FINEST, "ExchangeObjectListener : Report Name - " + title + " Processed Objects Count - " + processedCount + " Success Objects Count - " + successCount);
                logger.log(Level.INFO, "ExchangeObjectListener : Report Name - " + title + " Total Processed Objects Count - " + globalProcessedCount + " Total Success Objects Count - " + globalSuccessCount);

            } catch (Exception e) {
                logger.log(Level.INFO, "ExchangeObjectListener :: Exception while updating processed count");
            }
            // Always true. run only checks whether the future is done, not its value.
            return true;
        }

        /**
         * Sorts one execution error, returning true only when it should be skipped. Throttling
         * waits for the suggested time, and overload waits WAIT_TIME and raises retryCount. Both
         * of those return false, so the command is retried.
         */
        private boolean processNativeException(NativeException ne, String command, boolean isRetry) {
            boolean ignoredError = false;
            try {
                JSONObject error = ne.getErrorMessage();
                if (error != null) {
                    String errorMessage = error.toString();
                    //Handle Powershell Throttling exception
                    if (errorMessage.toLowerCase().contains("suggested backoff time")) {
                        Pattern pattern = Pattern.compile(Pattern.quote("Suggested backoff time ") + "(.*?)" + Pattern.quote(" ms."));
                        Matcher matcher = pattern.matcher(errorMessage);
                        Long waitTimeInMillis = null;
                        if (matcher.find()) {
                            waitTimeInMillis = Long.valueOf(matcher.group(1));
                        }
                        // Handle throttling exception
                        if (waitTimeInMillis != null) {
                            logger.log(Level.INFO, "ExchangeObjectListener : Report Name : " + title + " Throttling occurred, waiting for " + waitTimeInMillis + " milliseconds.");
                            Thread.sleep(waitTimeInMillis);
                        }
                        this.nativeError = error;
                    } else if (!error.optString("ERROR_CODE").contains("DCOverloadedException") && !error.optString("UNMODIFIED_ERROR_MSG").contains("ADServerSettingsChangedException")) {
                        // Errors matched by isIgnoredErrorMessage mark the mailbox as skipped, so
                        // it is not retried.
                        if (isIgnoredErrorMessage(error)) {
                            logger.log(Level.FINE, "Ignored Mailbox due to the error :: " + ne.getErrorMessage().toString());
                            ignoredError = true;
                        } else if (!error.optString("NATIVE_ERROR_MESSAGE").toLowerCase().contains("managementobjectnotfoundexception") && !error.optString("UNMODIFIED_ERROR_MSG").toLowerCase().contains("the critical property 'database' is missing in the aduser object") && !error.optString("UNMODIFIED_ERROR_MSG").toLowerCase().contains("unable to retrieve mailbox folder statistics for mailbox") && !error.optString("UNMODIFIED_ERROR_MSG", "").toLowerCase().contains("object reference not set to an instance of an object.")) {
                            // On a first attempt the error becomes this collector's error; on the
                            // retry pass it is only logged.
                            if (isRetry) {
                                logger.log(Level.INFO, "Retry failed for{0}", command);
                                logger.log(Level.INFO, ne.getErrorMessage().toString());
                            } else {
                                this.nativeError = error;
                            }
                        } else {
                            logger.log(Level.FINE, "Ignored Mailbox due to the error :: " + ne.getErrorMessage().toString());
                            ignoredError = true;
                        }
                    } else {
                        // Overload is the only case that raises retryCount, and it is followed by
                        // a fixed WAIT_TIME pause.
                        retryCount++;
                        logger.log(Level.INFO, "ExchangeObjectListener : Report Name : " + title + " - Waiting for 5 seconds");
                        this.nativeError = error;
                        Thread.sleep(WAIT_TIME);
                    }
                } else if (isRetry) {
                    logger.log(Level.INFO, "Retry failed for{0}", command);
                    logger.log(Level.INFO, "Unknown Native Exception");
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "ExchangeObjectListener :: Exception while processing Native Exception", e);
            } return ignoredError;
        }
    }

    
    /**
     * Builds the base query that run uses both to count mailboxes and to read them page by page.
     */
    public SelectQuery getSelectQuery() throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
        // A left join keeps mailboxes that have no properties row; their MAX_ITEM_SIZE then comes
        // back null.
        Join join = new Join("O365Mailboxes", "O365MailboxProperties", new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(join);
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_DN"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "OBJECT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "GUID"));
        // Aliased so this OBJECT_ID column does not clash with the O365Mailboxes one.
        selectQuery.addSelectColumn(Column.getColumn("O365MailboxProperties", "OBJECT_ID", "MBX_OBJECT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365MailboxProperties", "MAX_ITEM_SIZE"));
        Criteria criteria = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("O365Mailboxes", "DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        // For archive reports, O365ArchiveMailboxes is joined as well and rows are filtered on its
        // ARCHIVE_GUID column.
        if (this.reportProps.getString("OBJECT_TYPE").equalsIgnoreCase("ARCHIVE_MAILBOX")) {
            selectQuery.addSelectColumn(Column.getColumn("O365ArchiveMailboxes", "OBJECT_ID", "ARC_MBX_OBJECT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365ArchiveMailboxes", "ARCHIVE_GUID"));
            selectQuery.addJoin(new Join("O365Mailboxes", "O365ArchiveMailboxes", new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, Join.LEFT_JOIN));
            criteria = criteria.and(new Criteria(Column.getColumn("O365ArchiveMailboxes", "ARCHIVE_GUID"), "00000000-0000-0000-0000-000000000000", QueryConstants.NOT_EQUAL));
        }
        try {
            // The managed-recipient filter is added only when it applies to the account. If the
            // check throws DataAccessException, the error is logged and the query is built without
            // the filter.
            if (ReportsActionHandler.isManagedCriteriaApplicable(accountId)) {
                criteria = criteria.and(ManageLicenseHandler.getManageRecipientCriteria("O365Mailboxes"));
            }
        } catch (DataAccessException dx) {
            logger.log(Level.INFO, dx.getMessage(), dx);
        }
        // Reads the generation details of the O365_MAILBOXES report. When they hold a generation
        // id, rows are also filtered on GENERATION_ID against it, using comparison code 4.
        JSONObject repGenDetails = ReportsActionHandler.getReportGenDetails(ReportHandler.getReportId("O365_MAILBOXES"), loginId, accountId, false, null, false);
        if (repGenDetails.has("REPORT_GENERATION_ID")) {
            criteria = criteria.and(Column.getColumn("O365Mailboxes", "GENERATION_ID"), repGenDetails.getLong("REPORT_GENERATION_ID"), 4);
        }
        // A fixed ascending UPN order keeps pages read with separate ranges consistent, so no
        // mailbox is skipped or read twice between pages.
        SortColumn sortColumn = new SortColumn(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), true);
        selectQuery.addSortColumn(sortColumn);
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * Matches error text that run treats as an ignorable per-mailbox failure, comparing lowercase
     * text with missing keys read as "". Because && binds tighter than ||, "couldn't find" counts
     * only together with "as a recipient", so "Couldn't find 'x' as a recipient." matches.
     */
    public static boolean isIgnoredErrorMessage(JSONObject error) {
        String nativeErrorMessage = error.optString("NATIVE_ERROR_MESSAGE", "").toLowerCase();
        String unModifiedErrorMessage = error.optString("UNMODIFIED_ERROR_MSG", "").toLowerCase();
        if (nativeErrorMessage.contains("managementobjectnotfoundexception") || unModifiedErrorMessage.contains("the critical property 'database' is missing in the aduser object") || unModifiedErrorMessage.contains("couldn't find") && unModifiedErrorMessage.contains("as a recipient") || unModifiedErrorMessage.contains("unable to retrieve mailbox folder statistics for mailbox") || unModifiedErrorMessage.contains("object reference not set to an instance of an object.") || unModifiedErrorMessage.contains("couldn't be found.")) {
            return true;
        } else {
            return false;
        }
    }
}
