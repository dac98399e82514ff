/*
 * Runs the data collection for one report, on a thread of its own, and writes the collected rows
 * into result tables. init must run first: it fills the unique-key lists, the cache details and
 * the registered DBTables that processData and getId read later. executeTask then stores the
 * request properties and starts the thread. run issues the command, and each returned row comes
 * back through updateData into processData, which maps it onto every table and passes it to that
 * table's updater. After that, completeReport closes the updaters and runs the follow-up steps,
 * and setErrorMessage writes the final status and completes the job. A static table keyed by user
 * and account records which reports are running, so that callers can check for conflicts before
 * starting another run.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.Function;
import com.google.common.collect.HashBasedTable;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBQueue;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.db.DataHandlerInterface;
import com.calvodex.o365.server.db.FileToDBUpdater;
import com.calvodex.o365.server.db.SynchronizedFileToDBUpdater;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.es.ESDataUpdater;
import com.calvodex.o365.server.integration.RMPIntegrationHandler;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.metrack.METrackHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.NativeListener;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.ReportTask;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.ReportsThreadPool;
import com.calvodex.o365.server.reports.handler.AttributeHandler;
import com.calvodex.o365.server.reports.handler.CommandHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.postdbupdation.PostDBUpdation;
import com.calvodex.o365.server.restapi.RestAPIDataListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the row callback for native command output and as a schedulable report task. Its
 * instance fields hold the state of a single report run, and the static members keep track of the
 * runs that are in progress.
 */
public class AbstractListener extends Thread implements NativeListener, ReportTask, RestAPIDataListener {
    /**
     * Suffixes that are appended to a report id to build the keys of runningReportsMap. For
     * example, report 12 running as a graph is stored under the key "12_GRAPH".
     */
    public static final String RUN_TYPE_REPORT = "_REPORT", RUN_TYPE_GRAPH = "_GRAPH";
    private static Logger logger = Logger.getLogger("O365Logger");
    protected static Logger reportLogger = Logger.getLogger("O365Logger");
    private static Logger nativeLogger = Logger.getLogger("NativeLogger");
    /**
     * Row key is the user id and column key is the account id. Each cell maps a "reportId + run
     * type suffix" key to a job id. The field is static, so every listener instance reads and
     * writes the same table.
     */
    private static HashBasedTable<Long, Long, HashMap<String, Long>> runningReportsMap = HashBasedTable.create();
    public ReportsJob reportJob = null;
    protected String baseTableName = null;
    /**
     * generationId is supplied through setGenerationId. It appears in table instance names, in
     * GENERATION_ID column values, in the hash input built by getId and in the status row updates.
     */
    protected Long reportId = null, generationId = null;
    protected Long loginId = null;
    protected O365SessionHandler.SessionInfo sessionInfo;
    protected String title = null;
    protected String displayName = null;
    protected DBQueue dbQueue = DBQueue.getInstance();
    protected boolean isStopInvoked = false;
    protected Long accountId = null;
    /**
     * Keyed by lowercase result table name. uniqueKeys holds the attribute names that are flagged
     * as unique-id attributes, in UNIQUE_ID_ATTRIB_INDEX order. uniqueKeysDataType holds their
     * column data type codes at the same positions, and getId reads the two arrays index by index.
     */
    protected JSONObject uniqueKeys = new JSONObject(), uniqueKeysDataType=new JSONObject();
    protected JSONObject reportProps = new JSONObject();
    protected Boolean isGraph = false;
    protected boolean isUnlimitedLicenseApplicable = false;
    protected O365SessionHandler.SessionType sessionType;
    JSONTransformer jsonTransformer = null;
    PostDBUpdation postDBUpdation = null;
    public DataHandlerInterface dataHandler;
    protected ArrayList<DBTable> tables;
    /**
     * Handed to dataHandler.getDBCustomizedValues for every value it converts. init fills it with
     * DECODE_IMMUTABLE_ID, O365_DOMAINS, INITIAL_DOMAIN_NAME and O365_ACCOUNT_ID.
     */
    private JSONObject cacheDetails = new JSONObject();
    /**
     * Set in init. processNestedGroupMember reads it to choose between rebuilding every nested row
     * for the account and rebuilding only the groups this run touched.
     */
    private boolean forceFullSync = false;
    protected String objectTypeDetails;
    private boolean skipGenIDPopulation = false;//skips GENERATION_ID population for nested reports (report inside report)
    /**
     * When true, processData copies a hash id that the incoming row already carries, instead of
     * computing one with getId.
     */
    protected boolean skipHashIDGeneration = false;
    /**
     * Must be set before init, because init reads it to choose the synchronized file updater.
     */
    protected boolean isMultiThreadCollection = false;
    /**
     * Filled by addGroupIDsToList during an incremental nested-group pass and used as an IN list.
     * It is cleared at the end of processNestedGroupMember so that ids do not carry over into the
     * next run.
     */
    private ArrayList<String> groupIdsToBeProcessed = new ArrayList<>();

    public void setForceFullSync(boolean forceFullSync) {
        this.forceFullSync = forceFullSync;
    }

    public boolean isForceFullSync() {
        return forceFullSync;
    }

    public O365SessionHandler.SessionType getSessionType() {
        return sessionType;
    }

    /**
     * Registers the run under the report's own id. When the job belongs to a different report id,
     * it also registers the run under that id, so a conflict check against either id finds it.
     * Both entries carry the same job id.
     */
    public static void addRunningReportsForUser(ReportsThreadPool.Report report) {
        addRunningReportForUser(report.request.getLong("USER_ID"), report.accountId, report.reportId, report.request.getBoolean("IS_GRAPH"), report.reportJob.getJobId());
        if (!report.reportJob.getReportId().equals(report.reportId)) {
            addRunningReportForUser(report.request.getLong("USER_ID"), report.accountId, report.reportJob.getReportId(), report.request.getBoolean("IS_GRAPH"), report.reportJob.getJobId());
        }
    }

    /**
     * Turns the graph flag into its run-type suffix and delegates to the string overload.
     */
    public static void addRunningReportForUser(Long userId, Long accountId, Long repId, Boolean isGraph, Long jobId) {
        String type = isGraph ? RUN_TYPE_GRAPH : RUN_TYPE_REPORT;
        addRunningReportForUser(userId, accountId, repId, type, jobId);
    }

    public static void log(Level level, String message) {
        nativeLogger.log(level, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
    }

    /**
     * Numeric levels 1 to 4 map to FINE, INFO, WARNING and SEVERE. Any other value logs nothing.
     */
    public static void log(int level, String message) {
        if (level == 1) {
            //FINE
            nativeLogger.log(Level.FINE, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
        } else if (level == 2) {
            //INFO
            nativeLogger.log(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
        } else if (level == 3) {
            //WARNING
            nativeLogger.log(Level.WARNING, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
        } else if (level == 4) {
            //ERROR
            nativeLogger.log(Level.SEVERE, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
        }
    }

    /**
     * Loads the generation row, sets the status, the error text and the end time, and writes the
     * row back. Any exception is logged and swallowed, so a failed status write does not reach the
     * caller.
     */
    public static void setGenerationStatus(Long generationId, String status, String errorDetails) {
        try {
            Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            sq.setCriteria(c);
            sq.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "*"));
            DataObject dobj = CommonUtil.getPersistenceLite().get(sq);
            Row row = dobj.getRow("O365ReportGenerationDetails");
            row.set("STATUS", status);
            row.set("ERROR_DETAILS", errorDetails);
            row.set("GENERATION_END_TIME", System.currentTimeMillis());
            dobj.updateRow(row);
            CommonUtil.getPersistenceLite().update(dobj);

            // The cleanup step runs only when the execution policy enables it. It takes the
            // report, user, account and generation type from the row that was just updated.
            if(ProductHandler.getExecutionPolicy().optBoolean("CLEAN_REPORT_GENERATION_DATA"))
                ReportHandler.cleanReportsGenerationTable(generationId,status,(Long)row.get("REPORT_ID"),(Long)row.get("USER_ID"),
                    (Long)row.get("O365_ACCOUNT_ID"),(Integer) row.get("GENERATION_TYPE"));
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }

    /**
     * Writes the status into the supplied activity object itself before passing it to the audit
     * update.
     */
    public static void updateAuditDetails(JSONObject activity, String status) {
        try {
            activity.put("STATUS", status);
            HDTAuditHandler.updateHDDAudit(activity, false);
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }

    /**
     * With PARALLEL_GENERATION_ALLOWED, only a run of the same type counts as running. Otherwise a
     * report run and a graph run of the same report both count. Example: report 12 is running as a
     * graph and the check asks about "_REPORT". Under parallel generation it looks for "12_REPORT"
     * and returns false; under any other type it finds "12_GRAPH" and returns true.
     */
    public static boolean isReportRunningForUser(Long userId, Long accountId, Long reportId, String runningType, ReportHandler.GenerationType generationType) {

        if (generationType == ReportHandler.GenerationType.PARALLEL_GENERATION_ALLOWED) {
            return runningReportsMap.contains(userId, accountId) && runningReportsMap.get(userId, accountId).containsKey((reportId + runningType));
        }
        return runningReportsMap.contains(userId, accountId) && (runningReportsMap.get(userId, accountId).containsKey((reportId + RUN_TYPE_REPORT)) || runningReportsMap.get(userId, accountId).containsKey((reportId + RUN_TYPE_GRAPH)));

    }

    public static String getRunningReportString() {
        return runningReportsMap.toString();
    }

    /**
     * Walks every user row and every requested report id, and returns at the first running match.
     * The work grows with users times report ids.
     */
    public static boolean isReportsRunningForAnyUser(Long accountId, List<Long> reportIds, String runningType, ReportHandler.GenerationType generationType) {
        for (Long userItr : runningReportsMap.rowKeySet()) {
            for (Long reportId : reportIds) {
                if (AbstractListener.isReportRunningForUser(userItr, accountId, reportId, runningType, generationType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan as the List overload, but over a set of report ids.
     */
    public static boolean isReportsRunningForAnyUser(Long accountId, HashSet<Long> reportIds, String runningType, ReportHandler.GenerationType generationType) {
        for (Long userItr : runningReportsMap.rowKeySet()) {
            for (Long reportId : reportIds) {
                if (AbstractListener.isReportRunningForUser(userItr, accountId, reportId, runningType, generationType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Single-report form of the scan. It is true when any user has the report running for this
     * account.
     */
    public static boolean isReportRunningForAnyUser(Long accountId, Long reportId, String runningType, ReportHandler.GenerationType generationType) {
        for (Long userItr : runningReportsMap.rowKeySet()) {
            if (AbstractListener.isReportRunningForUser(userItr, accountId, reportId, runningType, generationType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the job id of the first running match, or null when none is found. Under parallel
     * generation it reads the key for the requested type. Otherwise it prefers the report-run job
     * id and falls back to the graph-run job id.
     */
    public static Long getJobIDForRunningReport(Long accountId, HashSet<Long> reportIds, String runningType, ReportHandler.GenerationType generationType) {
        for (Long userItr : runningReportsMap.rowKeySet()) {
            for (Long reportId : reportIds) {
                if (AbstractListener.isReportRunningForUser(userItr, accountId, reportId, runningType, generationType)) {
                    if (generationType == ReportHandler.GenerationType.PARALLEL_GENERATION_ALLOWED) {
                        return runningReportsMap.get(userItr, accountId).get((reportId + runningType));
                    }

                    Long jobId = runningReportsMap.get(userItr, accountId).get((reportId + RUN_TYPE_REPORT));
                    if (jobId != null) return jobId;
                    return runningReportsMap.get(userItr, accountId).get((reportId + RUN_TYPE_GRAPH));
                }
            }
        }
        return null;
    }

    /**
     * Removes only the key. The inner map stays in the table even when it becomes empty, which is
     * why isReportsRunningForAccount checks the map for emptiness and not just for presence.
     */
    public static void removeRunningReportForUser(Long userId, Long accountId, Long reportId, String runningType) {
        if (!runningReportsMap.contains(userId, accountId))
            return;

        runningReportsMap.get(userId, accountId).remove(reportId + runningType);
    }

    /**
     * Creates the inner map the first time a user and account pair is seen. Adding the same report
     * and type again replaces the job id that was stored earlier.
     */
    public static void addRunningReportForUser(Long userId, Long accountId, Long reportId, String runningType, Long jobId) {
        if (!runningReportsMap.contains(userId, accountId)) {
            runningReportsMap.put(userId, accountId, new HashMap<>());
        }
        runningReportsMap.get(userId, accountId).put(reportId + runningType, jobId);
    }

    /**
     * True as soon as any user has a non-empty entry for this account.
     */
    public static boolean isReportsRunningForAccount(Long accountId) {
        boolean result = false;
        for (Long userItr : runningReportsMap.rowKeySet()) {
            if (runningReportsMap.get(userItr, accountId) != null && !runningReportsMap.get(userItr, accountId).isEmpty()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Stores the request, reads the ids and the optional session objects that are carried in the
     * JSON, and creates the DataHandler. It then starts the thread, which executes run. title is
     * set only in init, so the thread name includes it only when init has already run.
     */
    @Override
    public void executeTask(JSONObject prop) {
        try {
            this.reportProps = prop;
            this.accountId = prop.getLong("O365_ACCOUNT_ID");
            this.reportId = prop.getLong("REPORT_ID");
            if (prop.has("SESSION_INFO")) {
                this.sessionInfo = (O365SessionHandler.SessionInfo) prop.get("SESSION_INFO");
            }

            if (prop.has("SESSION_TYPE")) {
                this.sessionType = (O365SessionHandler.SessionType) prop.get("SESSION_TYPE");
            }

            this.isGraph = prop.getBoolean("IS_GRAPH");
            setName("RId : " + this.reportId + " :" + this.title + " SId :" + this.sessionInfo);
            reportLogger.log(Level.INFO, "Collecting data for report-" + this.title + " REPORT_ID:" + this.reportId + " , ACCOUNT_ID: " + this.accountId);

            // The data handler works in its ES mode only when the request names a result index and
            // ES is enabled.
            dataHandler = new DataHandler(this.accountId, prop.has("RESULT_TABLE_INDEX_NAME") && ProductHandler.isESEnabled);
            // From here on, rows can arrive through updateData on the new thread, so dataHandler
            // and the fields set above must already be in place.
            start();
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }

    /**
     * Prepares the run: reads the report metadata, builds the unique-key lists and the caches,
     * creates any missing result tables and registers one DBTable per result table, together with
     * its columns and updater. Failures in the inner steps are logged and the remaining steps
     * still run.
     */
    @Override
    public void init(JSONObject r) {
        try {
            JSONObject executionPolicy=ProductHandler.getExecutionPolicy();
            // A full sync is forced by any of three sources: the request flag, the execution
            // policy flag, or CURRENT_GENERATION_TYPE being 1.
            setForceFullSync(r.optBoolean("FORCE_FULL_SYNC") || executionPolicy.optBoolean("INITIATE_FULL_SYNC") || r.optInt("CURRENT_GENERATION_TYPE")==1);
            this.baseTableName = r.optString("BASE_TABLE_NAME", null);
            this.reportId = r.getLong("REPORT_ID");
            this.title = r.optString("REPORT_NAME", null);
            this.displayName = r.optString("ACTUAL_REPORT_DISPLAY_NAME", null);
            objectTypeDetails = r.optString("OBJECT_TYPE_DETAILS", null);
            // updateData applies this transformer to each incoming row before processData maps it.
            this.jsonTransformer = ReportHandler.getJSONTransformer(this.reportId, true);
            JSONArray tableDetails=AttributeHandler.getTableDetails(reportId,false);
            boolean domainColFound=false;
            HashMap<String, Hashtable> attributesMap = new HashMap<>();
            try {
                // Lets the report choose which attribute-name column identifies its attributes,
                // with ATTRIB_NAME as the default. The same choice is used in the criteria and
                // when reading the result rows.
                String attribColumnName = r.optString("ATTRIB_COLUMN_NAME", "ATTRIB_NAME");
                for (int i=0;i<tableDetails.length();i++) {
                    JSONObject tableMap=tableDetails.getJSONObject(i);
                    // Table names are lowercased so that the keys of uniqueKeys and attributesMap
                    // match the lowercased lookups in getId and in the registration loop below.
                    String tableName = tableMap.optString("RESULT_TABLE_NAME", null).toLowerCase();
                    String keyCol=tableMap.has("OBJECT_IDENTIFIER_COLUMN_NAME")?tableMap.optString("OBJECT_IDENTIFIER_COLUMN_NAME", null):r.optString("OBJECT_IDENTIFIER_COLUMN_NAME", null);
                    JSONArray tableUniqueKeys = new JSONArray(), tableUniqueKeysDataType=new JSONArray();
                    DataSet dataSet = null;
                    Connection connection = null;
                    try {
                        // Selects the column rows of this report and table that are unique-id
                        // attributes, plus the row whose attribute equals the request's object
                        // identifier attribute. Only rows with a non-null attribute name in either
                        // name column are kept.
                        SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportColumnDetails"));
                        query.addJoin(new Join(Table.getTable("O365ReportColumnDetails"), Table.getTable("O365AttributeDetails"), new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, Join.INNER_JOIN));
                        Criteria crit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                        Criteria crit1 = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableName, QueryConstants.EQUAL, false);
                        crit1 = crit1.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_UNIQUE_ID_ATTRIB"), true, QueryConstants.EQUAL));
                        // The chain builds (table AND unique flag) OR identifier-name, and then
                        // ANDs that with the report id. As a result, the identifier branch is not
                        // limited to the current table.
                        crit1 = crit1.or(new Criteria(Column.getColumn("O365AttributeDetails", attribColumnName), r.optString("OBJECT_IDENTIFIER_ATTRIB_NAME", null), QueryConstants.EQUAL));
                        crit = crit.and(crit1);
                        Criteria attribCrit = new Criteria(Column.getColumn("O365AttributeDetails", attribColumnName), null, QueryConstants.NOT_EQUAL);
                        attribCrit = attribCrit.or(new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_NAME"), null, QueryConstants.NOT_EQUAL));
                        crit = crit.and(attribCrit);
                        query.addSelectColumn(Column.getColumn("O365AttributeDetails", "ATTRIB_NAME"));
                        query.addSelectColumn(Column.getColumn("O365AttributeDetails", "MS_GRAPH_ATTRIB_NAME"));
                        query.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_DATA_TYPE"));
                        query.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "IS_UNIQUE_ID_ATTRIB"));
                        // This order fixes the order in which getId concatenates key values.
                        // Changing it changes every hash that is computed afterwards.
                        query.addSortColumn(new SortColumn("O365ReportColumnDetails", "UNIQUE_ID_ATTRIB_INDEX", true));
                        query.setCriteria(crit);

                        RelationalAPI relationalAPI = RelationalAPI.getInstance();
                        connection = relationalAPI.getConnection();
                        dataSet = relationalAPI.executeQuery(query, connection);
                        while (dataSet.next()) {
                            //Collect the unique id attributes used for hashing
                            String attribName = dataSet.getValue(attribColumnName) != null ? dataSet.getAsString(attribColumnName) : dataSet.getAsString("ATTRIB_NAME");
                            Long type=dataSet.getAsLong("COLUMN_DATA_TYPE");
                            // Only flagged rows join the hash key lists. A row that matched only
                            // as the identifier attribute serves just to record its type on
                            // tableMap.
                            if (dataSet.getAsBoolean("IS_UNIQUE_ID_ATTRIB")) {
                                tableUniqueKeys.put(attribName);
                                tableUniqueKeysDataType.put(type);
                            }

                            // Stores the identifier's column data type on the table entry, for the
                            // later steps that read tableDetails.
                            if (tableMap.has("OBJECT_IDENTIFIER_ATTRIB_NAME") && attribName.equals(tableMap.optString("OBJECT_IDENTIFIER_ATTRIB_NAME", null))){
                                tableMap.put("OBJECT_IDENTIFIER_ATTRIB_TYPE", ColumnDataType.getColumnDataType(type));
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO,e.getMessage(),e);
                    } finally {
                        // Closes the connection and the result set on both the success and the
                        // failure path.
                        DBUtil.safeClose(connection, dataSet);
                    }

                    // The arrays are stored even when the query failed, so getId finds an entry
                    // for the table. In that case the entry may be empty or partial.
                    uniqueKeys.put(tableName.toLowerCase(), tableUniqueKeys);
                    uniqueKeysDataType.put(tableName.toLowerCase(), tableUniqueKeysDataType);
                    // Maps each column name to its attribute name. The registration loop uses this
                    // to bind each DBTable column to the data key it reads.
                    attributesMap.put(tableName.toLowerCase(), AttributeHandler.getTableAttributes(reportId, tableName, attribColumnName));
                    JSONArray columnDetails=AttributeHandler.getTableColumns(tableName, reportId, false,null);
                    JSONObject columnMap=new JSONObject();
                    for (int j=0;j<columnDetails.length();j++){
                        JSONObject columnObj=columnDetails.getJSONObject(j);
                        String columnName=columnObj.optString("COLUMN_NAME", null);
                        ColumnDataType columnDataType=ColumnDataType.getColumnDataType(columnObj.getLong("COLUMN_TYPE"));
                        // When an integration handler class is configured, it is loaded by name
                        // and its isDecodeImmutableId(Long, String) is called with the account and
                        // object type. Because it is invoked with a null target, the method must
                        // be static. When no class is configured, DECODE_IMMUTABLE_ID is not
                        // stored at all.
                        if(columnName.equalsIgnoreCase("IMMUTABLE_ID")){
                            String extDBCustomValueHandlerClassname = ProductHandler.getIntegrationParam("DB_CUSTOMIZED_VALUE_HANDLER", null);
                            if(StringUtils.isNotBlank(extDBCustomValueHandlerClassname)){
                                Class<?> extHDTDBCustomValueHandlerClass = Class.forName(extDBCustomValueHandlerClassname);
                                Class<?>[] argTypes = new Class[] { Long.class, String.class };
                                Method extDBCustomValueHandlerMethod = extHDTDBCustomValueHandlerClass.getMethod("isDecodeImmutableId", argTypes);
                                if (extDBCustomValueHandlerMethod != null) {
                                    Boolean decodeImmutableId = (Boolean) extDBCustomValueHandlerMethod.invoke(null, this.accountId, r.optString("OBJECT_TYPE", null));
                                    cacheDetails.put("DECODE_IMMUTABLE_ID", decodeImmutableId);
                                }else{
                                    cacheDetails.put("DECODE_IMMUTABLE_ID", false);
                                }
                            }
                        }
                        // A domain-typed column means the value conversion needs the account's
                        // domain map, which is loaded below.
                        if (ColumnDataType.O365_DOMAIN_ID.equals(columnDataType) || ColumnDataType.O365_DOMAIN_ID_DOMAIN.equals(columnDataType)) {
                            domainColFound = true;
                        }
                        columnMap.put(columnName,columnObj);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO,e.getMessage(),e);
            }
            String parentReportName = r.optString("PARENT_REPORT_NAME");
            // Domains are loaded when a domain column exists or when the report or its parent is
            // one of the two licence reports. optString returns an empty string when
            // PARENT_REPORT_NAME is absent, so the comparisons on it are safe.
            if (domainColFound || title.equalsIgnoreCase("LICENSE_DETAILS") || title.equalsIgnoreCase("SOON_TO_EXPIRE_LICENSES") || parentReportName.equalsIgnoreCase("LICENSE_DETAILS") || parentReportName.equalsIgnoreCase("SOON_TO_EXPIRE_LICENSES")) {
                Criteria crit = new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), this.accountId, QueryConstants.EQUAL);
                JSONObject domains = new JSONObject();
                try {
                    DataObject obj = CommonUtil.getPersistenceLite().get("O365Domains", crit);
                    if (!obj.isEmpty()) {
                        Row row;
                        Iterator<Row> iterator=obj.getRows("O365Domains");
                        while (iterator.hasNext()) {
                            row=iterator.next();
                            // Maps each lowercase domain name to its domain id. The row flagged
                            // IS_INITIAL also supplies INITIAL_DOMAIN_NAME; if more than one row
                            // is flagged, the last one read wins.
                            domains.put(((String)row.get("DOMAIN_NAME")).toLowerCase(),row.get("O365_DOMAIN_ID"));
                            if(row.get("IS_INITIAL") != null && (Boolean) row.get("IS_INITIAL")) {
                                cacheDetails.put("INITIAL_DOMAIN_NAME",row.get("DOMAIN_NAME"));
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO,e.getMessage(),e);
                }
                // Stored even when empty, so the conversions find the key whether or not the
                // lookup succeeded.
                cacheDetails.put("O365_DOMAINS", domains);
            }
            cacheDetails.put("O365_ACCOUNT_ID", this.accountId);

            try {
                for (int i=0;i<tableDetails.length();i++) {
                    JSONObject tableMap=tableDetails.getJSONObject(i);
                    String tableName = tableMap.optString("RESULT_TABLE_NAME", null).toLowerCase();
                    // Result tables are created before the DBTables are registered, so that the
                    // updaters have a table to write into.
                    DBUtil.createTableIfMissing(tableName);
                }
            } catch (Exception ex) {
                logger.log(Level.INFO,ex.getMessage(),ex);
            }

            try {
                // The flag is true when the user licence count equals -1 and the account's
                // LICENSE_MANAGED parameter is "false", which is also its default. It controls the
                // MANAGED column here and the licence branch in setErrorMessage.
                isUnlimitedLicenseApplicable = (LicenseHandler.getUserLicenseCount()==-1 && ProductHandler.getParam("LICENSE_MANAGED",this.accountId,null,"false").equals("false"));
            } catch (Exception e) {
                logger.log(Level.INFO,e.getMessage(),e);
            }

            try {
                List<Long> reports = new ArrayList<>();
                reports.add(this.reportId);
                // A report with a parent report, or the USER_MFA_DETAILS object type, leaves
                // GENERATION_ID unpopulated.
                if (ReportHandler.getParentReport(reports) != null || "USER_MFA_DETAILS".equalsIgnoreCase(objectTypeDetails)) {
                    skipGenIDPopulation = true;
                }
            } catch (Exception e) {
                logger.log(Level.INFO,e.getMessage(),e);
            }
            tables = new ArrayList<>();

            for (int i=0;i<tableDetails.length();i++) {
                JSONObject tableMap=tableDetails.getJSONObject(i);

                // The ES choice is made per table, from that table's own index name.
                boolean isESReport = tableMap.optString("RESULT_TABLE_INDEX_NAME", null) != null && ProductHandler.isESEnabled;

                String tableName = tableMap.optString("RESULT_TABLE_NAME", null).toLowerCase();
                // Exception for the nested case: the O365SPLists table of ALL_LISTS still receives
                // generation ids.
                boolean needGenerationIdPopulation = "ALL_LISTS".equalsIgnoreCase(title) && "O365SPLists".equalsIgnoreCase(tableName);
                // The instance key combines report, account, table, type and generation. For
                // example, report 12, account 5, table o365users and generation 900 give
                // "12_5_o365users_REPORT_900". setGenerationId must therefore be called before
                // init, or the key ends in "null".
                String instance = this.reportId + "_" + this.accountId + "_" + tableName + RUN_TYPE_REPORT + "_" + this.generationId;
                tableMap.put("TABLE_INSTANCE", instance);
                DBTable dbTable = dbQueue.registerTableWithInstance(tableName, instance);
                // ES tables get the two business-hour schema columns and the ES updater. The
                // duplicate-handling check is not made for them.
                if (isESReport) {
                    ESDataUpdater esDataUpdater = new ESDataUpdater();
                    dbTable.updateSchema("BH_MINUTE_OF_DAY", true);
                    dbTable.updateSchema("BH_DAY_OF_WEEK", true);

                    dbTable.setDbTableUpdater(esDataUpdater);
                    dbTable.setTableIndexName(tableMap.optString("RESULT_TABLE_INDEX_NAME", null));
                } else {
                    // When duplicate handling applies, this branch attaches no file updater and
                    // sets no REPORT_ID or account property. Only the properties that
                    // duplicateHandlingRequired set are placed on the table.
                    boolean duplicateHandlingReq = duplicateHandlingRequired(dbTable);
                    if (duplicateHandlingReq) {
                        reportLogger.info("duplicateHandlingRequired -> " + duplicateHandlingReq);
                    } else {
                        dbTable.setProperty("REPORT_ID", reportId);
                        dbTable.setProperty("O365_ACCOUNT_ID", accountId);
                        FileToDBUpdater fileToDBUpdater = isMultiThreadCollection
                                ? new SynchronizedFileToDBUpdater(dbTable): new FileToDBUpdater(dbTable);
                        dbTable.setDbTableUpdater(fileToDBUpdater);
                    }
                }

                // A report column is used only if the table schema has a column of that name, and
                // it is listed only once. The list therefore follows the order of the report's
                // column details.
                JSONArray columnDetails=AttributeHandler.getTableColumns(tableName, reportId, false,null);
                List<DBTable.DBTableColumn> columns=new ArrayList<>();
                Hashtable<String, DBTable.DBTableColumn> dbTableColumnsMap=dbTable.getDbTableColumnsMap();
                Hashtable attributeMap=attributesMap.get(tableName);
                for (int j=0;j<columnDetails.length();j++){
                    JSONObject columnObj=columnDetails.getJSONObject(j);
                    ColumnDataType columnDataType=ColumnDataType.getColumnDataType(columnObj.getLong("COLUMN_TYPE"));
                    String columnName=columnObj.optString("COLUMN_NAME", null);
                    DBTable.DBTableColumn dbTableColumn=dbTableColumnsMap.get(columnName);
                    if(dbTableColumn!=null && !columns.contains(dbTableColumn)) {
                        columns.add(dbTableColumn);
                        dbTable.setColumnType(columnName, columnDataType);
                        // Columns marked for hashing are the ones whose empty or missing values
                        // make processData drop the row for this table.
                        if(columnObj.getBoolean("IS_UNIQUE_ID_ATTRIB")){
                            dbTableColumn.setUseForHashing(true);
                        }
                        // Binds the column to the attribute key that processData looks up in each
                        // incoming row.
                        dbTableColumn.setAttribute((String)attributeMap.get(columnName));
                        if(columnObj.has("COLUMN_PROPERTY")){
                            dbTableColumn.setProperty(columnObj.getInt("COLUMN_PROPERTY"));
                        }
                    }
                }
                //GENERATION_ID is skipped for nested reports unless the table needs it
                DBTable.DBTableColumn dbTableColumn=dbTableColumnsMap.get("GENERATION_ID");
                // GENERATION_ID is added unless the report already lists it, and it is left out
                // for nested reports unless the ALL_LISTS exception applies.
                if (dbTableColumn!=null && !columns.contains(dbTableColumn) && (!skipGenIDPopulation || needGenerationIdPopulation)){
                    dbTable.setColumnType("GENERATION_ID", ColumnDataType.GENERATION_ID);
                    columns.add(dbTableColumn);
                }
                // The type and attribute are set even when the report already listed this column,
                // so processData fills it from this.accountId and not from the row data.
                dbTableColumn=dbTableColumnsMap.get("O365_ACCOUNT_ID");
                if (dbTableColumn!=null){
                    if(!columns.contains(dbTableColumn)) {
                        columns.add(dbTableColumn);
                    }
                    dbTable.setColumnType("O365_ACCOUNT_ID", ColumnDataType.O365_ACCOUNT_ID);
                    dbTableColumn.setAttribute("O365_ACCOUNT_ID");
                }

                // For the users and mailboxes tables under an unlimited licence, MANAGED is added,
                // and processData writes true into it.
                if (isUnlimitedLicenseApplicable && (tableName.equalsIgnoreCase("O365Users") || tableName.equalsIgnoreCase("O365Mailboxes"))) {
                    dbTableColumn=dbTableColumnsMap.get("MANAGED");
                    if (dbTableColumn!=null && !columns.contains(dbTableColumn)) {
                        dbTable.setColumnType("MANAGED", ColumnDataType.MANAGED);
                        columns.add(dbTableColumn);
                    }
                }
                // Only the columns in this list are filled by processData. Every other schema
                // column receives DBTable.EMPTY.
                dbTable.setUpdatingColumn(columns);
                tables.add(dbTable);
            }
        } catch(Exception e){
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }

    /**
     * The native callback delivers a Hashtable, which is wrapped in a JSONObject before the shared
     * processing runs.
     */
    @Override
    public void updateData(Object data) {
        try {
            updateData(new JSONObject((Hashtable) data));
        } catch (Exception e) {
             logger.log(Level.INFO,e.getMessage(),e);
        }
    }

    @Override
    public void updateData(JSONObject data) {
        try {
            try {
                // A transform failure is logged and the row is still processed in its
                // untransformed form.
                if (jsonTransformer != null) jsonTransformer.transformInOld(data);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "", e);
            }
            processData(data);
            // processData catches its own exceptions, so the count goes up for every row that
            // reaches it, including rows that were skipped or failed for a table.
            reportJob.increaseCount();
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }

    /**
     * Delegates to the job, so setReportJob must be called before any row arrives.
     */
    @Override
    public boolean isStopped() {
        return reportJob.isStopped();
    }

    @Override
    public void processResponse(RestAPIRequest request, JSONObject previousResult, JSONArray values) throws Exception {
    }

    @Override
    public boolean processResponse(RestAPIRequest request, JSONObject previousResult, JSONObject r) throws Exception {
        return false;
    }

    private boolean isHashColumn(ColumnDataType columnDataType){
        return (columnDataType == ColumnDataType.HASH_ID);
    }

    protected ArrayList getTables() {
        return this.tables;
    }

    /**
     * Builds one values array per table, sized to the schema and indexed by each column's index,
     * and adds the row to that table's updater unless it is skipped. A row can be skipped for one
     * table and still be added to the others, because skip is reset for each table.
     */
    public void processData(JSONObject dataObject) {
        try {
            for (int i=0;i<tables.size();i++) {
                DBTable dbTable = tables.get(i);

                // Array slots default to null, so a column that no branch below assigns stays
                // null.
                Object[] values = new Object[dbTable.getColumns().size()];
                boolean skip = false;
                String tableName = dbTable.getTableName();
                // Recomputed for each table, with the same rule that init used for the
                // GENERATION_ID column.
                boolean needGenerationIdPopulation = "ALL_LISTS".equalsIgnoreCase(title) && "O365SPLists".equalsIgnoreCase(tableName);
                List<DBTable.DBTableColumn> dbTableColumns=dbTable.getDbTableColumns();
                List<DBTable.DBTableColumn> dbTableUpdatingColumns=dbTable.getUpdatingColumns();
                for(int j=0;j<dbTableColumns.size();j++){
                    DBTable.DBTableColumn dbTableColumn=dbTableColumns.get(j);
                    if(dbTableUpdatingColumns.contains(dbTableColumn)) {
                        ColumnDataType columnDataType = dbTableColumn.getColumnDataType();
                        String columnName = dbTableColumn.getName();
                        String attributeName = dbTableColumn.getAttribute();
                        // The value path is taken only when the row carries the attribute. Missing
                        // attributes and hash columns fall through to the chain of cases below.
                        if (!isHashColumn(columnDataType) && dataObject.has(attributeName)) {
                            Object dbValue = dataHandler.getDBCustomizedValues(attributeName, columnDataType, dataObject, this.cacheDetails);
                            // Converts the value through the data handler and the cache details,
                            // and then trims it to the column's limits.
                            dbValue = dbTable.trimValue(columnName, dbValue, columnDataType);

                            // An empty or null value has three outcomes: the whole row is dropped
                            // for this table, the slot is deliberately left unset, or the slot is
                            // set to null.
                            if ((dbValue == null || dbValue.toString().length() == 0)) {//To handle if values are empty
                                // An empty value in a hash key column of these nullable types
                                // would produce an unusable key, so the row is dropped. break
                                // leaves the remaining columns unfilled, but the row is not added
                                // in any case.
                                if (dbTableColumn.useForHashing() && (columnDataType == ColumnDataType.OBJECT_ID_NULLABLE || columnDataType == ColumnDataType.NCHAR_NULLABLE || columnDataType == ColumnDataType.ACCOUNT_SKU_1)) {
                                    skip = true;
                                    break;
                                } else if (columnDataType.getColumnDataType() == ColumnDataType.MNG_LIC_GROUPS_IN_QUERY.getColumnDataType() || tableName.equalsIgnoreCase("O365MailboxSize") || (tableName.equalsIgnoreCase("O365Groups") && (columnName.equalsIgnoreCase("LAST_ACTIVITY_TIME") || columnName.equalsIgnoreCase("LAST_SEND_TIME") || columnName.equalsIgnoreCase("LAST_RECEIVED_TIME")))) {
                                    // Leave values unset for below tables and columns
                                } else {
                                    values[dbTableColumn.index] = null;
                                }
                            } else {
                                //To prevent empty values being entered in O365MailboxSize table
                                if (tableName.equalsIgnoreCase("O365MailboxSize")) {
                                    // For O365MailboxSize, the two day counts are copied even when
                                    // zero. Other columns with 0L or an empty string are left
                                    // unset, except PERCENTAGE_QUOTA_USED. Example: a quota value
                                    // of 0L stays null, while PERCENTAGE_QUOTA_USED 0L is stored
                                    // as 0.
                                    if (columnName.equalsIgnoreCase("DAYS_SINCE_DISCONNECTED") || columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON")) {
                                        values[dbTableColumn.index] = dbValue;
                                    } else if (dbValue instanceof String && dbValue.toString().isEmpty() || dbValue instanceof Long && dbValue.equals(0L)) {
                                        if (columnName.equalsIgnoreCase("PERCENTAGE_QUOTA_USED")) {
                                            values[dbTableColumn.index] = dbValue;
                                        }
                                    } else {
                                        values[dbTableColumn.index] = dbValue;
                                    }
                                } else {
                                    values[dbTableColumn.index] = dbValue;
                                }
                            }
                        } else if (isHashColumn(columnDataType)) {
                            //Use the supplied hash id when hash generation is skipped
                            if(skipHashIDGeneration && dataObject.has(attributeName)){
                                values[dbTableColumn.index] = dataObject.opt(attributeName);
                            } else {
                                // Computes the hash from the table's unique-key attributes. getId
                                // returns null when a DATE key is empty or when it fails.
                                values[dbTableColumn.index] = getId(dataObject, dbTable.getTableName(), dbTable.getPkColumn());
                            }
                        } else if (columnDataType == ColumnDataType.O365_ACCOUNT_ID) {
                            // The account id comes from the listener and does not depend on the
                            // row.
                            values[dbTableColumn.index] = this.accountId;

                        } else if (columnDataType == ColumnDataType.GENERATION_ID) {
                            // Follows the same nested-report rule that init applied when it added
                            // the column.
                            if (!skipGenIDPopulation || needGenerationIdPopulation) {
                                values[dbTableColumn.index] = generationId;
                            }
                        } else if (dbTableColumn.useForHashing() && (columnDataType == ColumnDataType.OBJECT_ID_NULLABLE || columnDataType == ColumnDataType.NCHAR_NULLABLE)) {
                            skip = true;
                            break;
                        } else if (columnDataType == ColumnDataType.MANAGED) {
                            // MANAGED is present only under the unlimited-licence condition from
                            // init, and is set to true.
                            values[dbTableColumn.index] = true;
                        }
                    }else{
                        // Schema columns outside the updating list are marked with DBTable.EMPTY
                        // instead of being left null.
                        values[dbTableColumn.index]=DBTable.EMPTY;
                    }
                }
                if (!skip) {
                    // The row's key is whatever ended up in the primary key column's slot. For a
                    // hash-keyed table, that is the getId result.
                    Object guid = values[dbTable.getPkDBColumn().index];
                    DBTable.DBTableRow dbTableRow = new DBTable.DBTableRow(guid, values);
                    dbTable.addRowDBUpdater(dbTableRow, guid);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Report id -> " + this.reportId + ":", e);
        }
    }

    /**
     * Concatenates the values of the table's unique keys in index order and returns their SHA-256
     * hex digest. Example: keys ["Id", "Site Type"] with Id "a1" and an empty Site Type give
     * "a1OneDrive", which is then hashed. A missing value is appended by StringBuilder as the text
     * "null".
     */
    protected String getId(JSONObject data, String baseTable, String keyColumn) {
        String id = null;
        try {
            // These lookups throw when init stored nothing for the table. The catch then logs the
            // exception and the method returns null.
            JSONArray tableUniqueKeys=uniqueKeys.getJSONArray(baseTable.toLowerCase());
            JSONArray tableUniqueKeyDataType=uniqueKeysDataType.getJSONArray(baseTable.toLowerCase());
            StringBuilder sb=new StringBuilder();
            // Adds the account and generation to the row itself, so that they can act as unique
            // keys. The same row object is used for every table, so later tables see these keys
            // too.
            data.put("o365accountid", accountId);
            data.put("GenerationId", generationId);
            for (int j=0;j<tableUniqueKeys.length();j++) {
                String uniqueKey=tableUniqueKeys.optString(j, null);
                String value = data.optString(uniqueKey, null);
                ColumnDataType columnDataType=ColumnDataType.getColumnDataType(tableUniqueKeyDataType.getLong(j));
                // SKU and licence-path key values are converted through the data handler first, so
                // the hash is computed from the stored form and not the raw value.
                if(value != null && (columnDataType == ColumnDataType.ACCOUNT_SKU || columnDataType == ColumnDataType.ACCOUNT_SKU_1 || ColumnDataType.LICENSE_ASSIGNMENT_PATH_ID == columnDataType)){
                    Object o = this.dataHandler.getDBCustomizedValues(uniqueKey, columnDataType, data, this.cacheDetails);
                    value = (o == null) ? null : o.toString();

                }
                // A row with an empty DATE key gets no id, and null is returned at once.
                if(uniqueKey.equalsIgnoreCase("DATE") && (value == null || value.equalsIgnoreCase(""))){
                    return null;
                }
                // An empty site type defaults to OneDrive
                if(uniqueKey.equalsIgnoreCase("Site Type") && (value == null || value.equalsIgnoreCase(""))){
                    value = "OneDrive";
                    data.put(uniqueKey,value);
                }

                // The values are joined with no separator between them.
                sb.append(value);
            }
            id=DigestUtils.sha256Hex(sb.toString());
        } catch(Exception e) {
            logger.log(Level.SEVERE, "AbstractListenr::getId()", e);
        }
        return id;
    }

    @Override
    public Long getGenerationId() {
        return this.generationId;
    }

    @Override
    public void setGenerationId(Long id) {
        this.generationId = id;
    }

    public String getErrorMessage() {
        return null;
    }

    @Override
    public Long getAccountId() {
        return this.accountId;
    }

    @Override
    public void setAccountId(Long id) {
        this.accountId = id;
    }

    @Override
    public void setLoginId(Long id) {
        this.loginId = id;
    }

    /**
     * Finishes writing each registered table and then deregisters its instance from the queue. All
     * rows must have been delivered before this runs.
     */
    public void closeUpdaters() {
        if (tables != null) {
            for (int i=0;i<tables.size();i++){
                DBTable dbTable = tables.get(i);
                // A file updater is closed, and if it reports an error, the generation is marked
                // FAILURE and the job error is set with its message.
                if (dbTable.getDbTableUpdater() instanceof FileToDBUpdater) {
                    FileToDBUpdater fileToDBUpdater = (FileToDBUpdater) dbTable.dbTableUpdater;
                    fileToDBUpdater.close();
                    if (fileToDBUpdater.isError()) {
                        String error = fileToDBUpdater.getCustomErrorMessage();
                        setGenerationStatus(generationId, "FAILURE", error);
                        reportJob.setError(error, true);
                    }
                }else{
                    // Tables with any other updater are handed to the queue so that their pending
                    // rows are written.
                    dbQueue.updateTable(dbTable);
                }
                // Deregistration happens for every table, whether or not its updater failed.
                dbQueue.deRegisterTableWithInstance(dbTable.getInstanceId());
            }
        }
    }

    /**
     * Closes the updaters first, so that the result tables hold this run's rows before the
     * nested-group and post-update steps read them. The later steps depend on the job's error
     * state. Exceptions in the follow-up steps are logged at FINE and do not propagate.
     */
    public void completeReport() {
        closeUpdaters();
        if (this.reportJob != null) {
            try {
                // Nested group membership is rebuilt only for the two group-member reports, and
                // only when the run had no error and was not stopped.
                if (!this.reportJob.isHasError() && !this.isStopInvoked && (this.title.equalsIgnoreCase("GROUP_MEMBERS") || this.title.equalsIgnoreCase("O365_GROUP_MEMBERS_PROXY_REPORT"))) {
                    this.processNestedGroupMember(this.accountId,this.reportId,this.loginId);
                }

                String postDBupdationError = null;
                // The post-update step and the cache invalidation run only on an error-free job. A
                // failed post-update marks the generation FAILURE and sets the job error, but the
                // graph caches are still invalidated.
                if (!this.reportJob.isHasError()) {
                    if (postDBUpdation != null) {
                        try {
                            reportLogger.info("Post db updation is taking place for the report " + this.title + " for the account " + this.accountId);
                            postDBUpdation.update();
                            reportLogger.info("Post db updation is completed for the report " + this.title + " for the account " + this.accountId);
                        } catch (Exception e) {
                            postDBupdationError = "o365.reports.error.exception_during_post_db_updation";
                            setGenerationStatus(generationId, "FAILURE", postDBupdationError);
                            reportJob.setError(postDBupdationError, true);
                        }
                    }
                    DashboardHandler.invalidateReportGraphCaches(this.reportJob.getAccountId(),this.reportJob.getReportId());
                }
                // Copies the generation id onto the job. The integration task below reads it back
                // from the job.
                this.reportJob.setGenId(this.generationId);
                // Flushes the default indexer, waits for indexing to finish and then refreshes
                // each ES-backed index, so the new documents are visible to searches.
                if (ProductHandler.isESEnabled && this.reportProps.has("RESULT_TABLE_INDEX_NAME")) {
                    ESHandler.flushDefaultIndexer();
                    ESStartupHandler.esIndexer.waitForCompletion();
                    for (DBTable table : this.tables) {
                        if (table.dbTableUpdater instanceof ESDataUpdater) {
                            ESStartupHandler.esIndexer.refreshIndices(new String[]{table.getTableIndexName()});
                        }
                    }
                }
                // For mailbox reports in a product that is not integrated, table population is
                // handed to an executor, and completeReport does not wait for it to finish.
                if(!ProductHandler.isIntegratedProduct && this.baseTableName.equalsIgnoreCase("o365mailboxes")) {
                    RMPIntegrationHandler handler = RMPIntegrationHandler.getInstance();
                    handler.getExecutorService().execute(() -> RMPIntegrationHandler.populateRMPTables(this.getAccountId(),this.reportJob.getGenId()));
                }
            } catch (Exception e) {
                log(Level.FINE,"Exception in completeReport ::"+e.getMessage());
            }
        }

    }

    /**
     * Rebuilds O365NestedGroupMembers from O365GroupMembers for the account. A full sync deletes
     * all of the account's nested rows and walks the groups that match the generation criteria. An
     * incremental run deletes only the nested rows that touch groups changed in this generation,
     * and walks those groups together with the ids related to them.
     */
    public void processNestedGroupMember(Long accountId,Long reportId, Long userId) {
        DataSet dataSet = null;
        Connection connection = null;
        try{
            Long timeTaken = System.currentTimeMillis();
            reportLogger.info("Nested Group Members started for Account ID - "+accountId);

            String tableName = "O365GroupMembers";
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            Criteria crit = null;
            // Compares GENERATION_ID with this run's generation id. The same criteria selects both
            // the changed groups and the groups to walk.
            Criteria generationCriteria = new Criteria(Column.getColumn(tableName, "GENERATION_ID"), this.generationId, 4);

            Criteria selectCriteria = DBUtil.andCriteria(generationCriteria,new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            // The starting delete condition covers every nested row of the account. The
            // incremental branch narrows it.
            Criteria deleteCondition = new Criteria(Column.getColumn("O365NestedGroupMembers", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL, false);

            // The incremental branch matches a nested row when a changed group appears as its
            // group, its parent group or its member object.
            if (!this.isForceFullSync()) {
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable(tableName));
                subQuery.setCriteria(selectCriteria.and(generationCriteria));
                subQuery.addSelectColumn(Column.getColumn(tableName, "GROUP_ID"));
                DerivedColumn dc = new DerivedColumn("GROUP_ID", subQuery);

                // DELETE UPDATED GROUP ID IN NESTEDGROUPMEMBER TABLE
                Criteria groupDeleteCondition = new Criteria(Column.getColumn("O365NestedGroupMembers", "GROUP_ID"), dc, QueryConstants.IN).or(new Criteria(Column.getColumn("O365NestedGroupMembers", "PARENT_GROUP_ID"), dc, QueryConstants.IN)).or(new Criteria(Column.getColumn("O365NestedGroupMembers", "OBJECT_ID"), dc, QueryConstants.IN));
                deleteCondition = deleteCondition.and(groupDeleteCondition);

                // ADD PARENT AND OBJECT OF THE UPDATED GROUP ID PRESENT IN GROUP_ID COLUMN OF NESTEDGROUPMEMBER TO BE PROCESSED FOR NESTING
                this.addGroupIDsToList(deleteCondition);

                // The delete runs only after addGroupIDsToList has read the same rows. Deleting
                // first would lose the related group ids that must be walked again.
                DeleteQuery deleteQuery = new DeleteQueryImpl("O365NestedGroupMembers");
                deleteQuery.setCriteria(deleteCondition);
                CommonUtil.getPersistenceLite().delete(deleteQuery);

                // Groups to walk are the collected ids within the account, plus any group that
                // matches the generation criteria.
                crit = new Criteria(Column.getColumn(tableName, "GROUP_ID"), this.groupIdsToBeProcessed.toArray(), QueryConstants.IN);
                crit = DBUtil.andCriteria(crit, new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
                crit = DBUtil.orCriteria(crit, generationCriteria);
            } else {
                // Full sync walks every group of the account that matches the generation criteria.
                crit = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
                crit = DBUtil.andCriteria(crit, generationCriteria);

                DeleteQuery deleteQuery = new DeleteQueryImpl("O365NestedGroupMembers");
                deleteQuery.setCriteria(deleteCondition);
                CommonUtil.getPersistenceLite().delete(deleteQuery);
            }

            // Each group id is selected once, so every top-level group is walked a single time.
            selectQuery.addSelectColumn(Column.getColumn("O365GroupMembers", "GROUP_ID").distinct());
            selectQuery.setCriteria(crit);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            // Walks each top-level group level by level, until a level adds no new child groups.
            // hashIdList stops cycles. Example: A contains B, B contains C, and C contains B.
            // Level 1 stores B; level 2 walks B and stores C; level 3 walks C and stores B with
            // hash C+B+A; level 4 walks B again, finds B+C+A already stored, adds no children, and
            // the walk ends.
            while(dataSet.next()){
                String parentGroupId = dataSet.getAsString(1);
                HashSet<String> childGroupList = new HashSet<>();
                HashSet<String> hashIdList = new HashSet<>();
                // The first pass works on the top-level group itself, with no parent group. Every
                // later pass works on the child groups found in the previous pass.
                do{
                    if(childGroupList.isEmpty()){
                        DataObject newDObj = CommonUtil.getPersistenceLite().constructDataObject();
                        updateNestedRow(parentGroupId,null,accountId,newDObj,childGroupList,hashIdList,this.generationId,relationalAPI,connection);
                    }else{
                        HashSet<String> multiLevelChildGroupList = new HashSet<>();
                        for(String groupId : childGroupList){
                            // A child that is the top-level group itself is not walked again.
                            if(!groupId.equals(parentGroupId)){
                                DataObject newDObj = CommonUtil.getPersistenceLite().constructDataObject();
                                updateNestedRow(groupId,parentGroupId,accountId,newDObj,multiLevelChildGroupList,hashIdList,this.generationId,relationalAPI,connection);
                            }
                        }
                        // Rows written at deeper levels record the top-level group as
                        // PARENT_GROUP_ID, not the group directly above them.
                        childGroupList = multiLevelChildGroupList;
                    }
                }while(!childGroupList.isEmpty());
            }
            // Clearing happens only on the success path; after an exception, the collected ids
            // remain in the list.
            this.groupIdsToBeProcessed.clear();
            reportLogger.info("Nested Group Members ended");
            timeTaken = System.currentTimeMillis() - timeTaken;
            reportLogger.info("Process Completed Total time take - " + com.calvodex.o365.server.util.CommonUtil.getReadableTimeFormat(timeTaken) + " for Account ID - "+accountId);
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Automatic GroupMember addition error", e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
    }

    /**
     * Writes one nested row per non-deleted member of groupId and adds the members that are groups
     * to childGroupList for the next level. The row hash is SHA-256 of groupId + objectId,
     * followed by parentGroupId when present. The method uses the caller's connection and closes
     * only its own result set.
     */
    private static void updateNestedRow(String groupId, String parentGroupId, Long accountId,DataObject newDObj,HashSet<String> childGroupList, HashSet<String> hashIdList, Long generationId, RelationalAPI relationalAPI, Connection connection){
        DataSet dataSet = null;
        try {
            long count = 0;
            String tableName = "O365GroupMembers";
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            Criteria crit = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            crit = DBUtil.andCriteria(crit,new Criteria(Column.getColumn("O365GroupMembers", "GROUP_ID"), groupId, 12));
            crit = DBUtil.andCriteria(crit,new Criteria(Column.getColumn("O365GroupMembers", "IS_DELETED"), false, QueryConstants.EQUAL));
            selectQuery.addSelectColumns(DBUtil.getSelectColumnList("O365GroupMembers", new String[]{"HASH_ID", "OBJECT_ID", "EMAIL_ADDRESS", "MEMBER_TYPE"}));
            selectQuery.setCriteria(crit);

            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                Row reportRow = new Row("O365NestedGroupMembers");
                // A member equal to the top-level group is skipped, so a group that lists its own
                // top ancestor adds no row for it.
                if(dataSet.getAsString("OBJECT_ID").equals(parentGroupId)) continue;
                String objectId = dataSet.getAsString("OBJECT_ID");
                String hashGrpId = groupId.concat(objectId);
                if(parentGroupId != null) hashGrpId=hashGrpId.concat(parentGroupId);
                String hashId = DigestUtils.sha256Hex(hashGrpId);
                // A hash already written during this top-level walk is skipped, and its group
                // member is not queued again. This is what ends cyclic walks.
                if(hashIdList.contains(hashId)) continue;
                hashIdList.add(hashId);
                count++;
                reportRow.set("HASH_ID", hashId);
                reportRow.set("GROUP_ID", groupId);
                reportRow.set("PARENT_GROUP_ID", parentGroupId);
                reportRow.set("EMAIL_ADDRESS", dataSet.getAsString("EMAIL_ADDRESS"));
                reportRow.set("MEMBER_TYPE", dataSet.getAsString("MEMBER_TYPE"));
                // Members whose type is "Group" in any letter case become the next level's groups.
                if (dataSet.getAsString("MEMBER_TYPE").equalsIgnoreCase("Group")){
                    childGroupList.add(objectId);
                }
                reportRow.set("OBJECT_ID", objectId);
                reportRow.set("O365_ACCOUNT_ID", accountId);

                newDObj.addRow(reportRow);

                // Writes in batches of 5000 rows and starts a fresh DataObject after each batch.
                // For example, 12000 rows are written at 5000 and 10000, and the remaining 2000
                // are written after the loop.
                if (count % 5000 == 0) {
                    CommonUtil.getPersistenceLite().update(newDObj);
                    newDObj = CommonUtil.getPersistenceLite().constructDataObject();
                }
            }

            if (!newDObj.isEmpty()){
                CommonUtil.getPersistenceLite().update(newDObj);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "NestedGroupMember row addition error", e);
        } finally {
            DBUtil.safeClose(dataSet);
        }
    }

    /**
     * Marks the stop before telling the job, so completeReport sees the flag and skips the
     * nested-group rebuild.
     */
    @Override
    public void stopReport() {
        this.isStopInvoked = true;
        this.reportJob.stopJob();
    }

    @Override
    public void setErrorMessage(Long generationId, JSONObject error) {
        try {
            String status, errorDetails = null;
            // Status precedence is native error, then stop, then an error the run met itself (a
            // failed read, load or post-update step), then success. The licence management
            // steps run only on success, and their failures do not change the status.
            if (error != null) {
                status = "FAILURE";
                errorDetails = error.optString("NATIVE_ERROR_MESSAGE", null);
                // The job receives a JSON text carrying the error and the report name, while the
                // generation row receives only the native message.
                String jobMessage = new JSONObject().put("ERROR", errorDetails).put("REPORT_NAME", this.reportJob.getName()).toString();
                this.reportJob.setError(jobMessage, true);
            } else if (isStopped()) {
                status = "STOPPED";
                this.reportJob.setError(status, true);
            } else if (this.reportJob.isHasError()) {
                status = "FAILURE";
                errorDetails = this.reportJob.getMessage();
            } else {
                status = "SUCCESS";
                try {
                    // The licence step depends on the report and the licence state. Under an
                    // unlimited licence, virtual tenant users are updated. Otherwise, if
                    // LICENSE_MANAGED is "false", all users are managed; if it is not "false", the
                    // licence code decides: anything other than "F" updates virtual tenant users,
                    // and "F" manages all users.
                    if (this.title.equalsIgnoreCase("O365_ALL_USERS_PROXY_REPORT") || this.title.equalsIgnoreCase("O365_MAILBOX_PROXY_REPORT")) {
                        if (!isUnlimitedLicenseApplicable) {
                            if(!ProductHandler.getParam("LICENSE_MANAGED",this.accountId,null,"false").equals("false")) {
                                LicenseManager.getInstance();
                                if (!LicenseManager.licenseCode.equalsIgnoreCase("F")) {
                                    VirtualTenantsHandler.updateVTenantUsers(this.accountId, "O365Users");
                                } else {
                                    ManageLicenseHandler.manageAllUsers(this.accountId);
                                }
                            }
                            else {
                                ManageLicenseHandler.manageAllUsers(this.accountId);
                            }
                        } else {
                            VirtualTenantsHandler.updateVTenantUsers(this.accountId, "O365Users");
                        }
                    }
                    // The mailbox report also refreshes the managed mailboxes, after the user step
                    // has run.
                    if (this.title.equalsIgnoreCase("O365_MAILBOX_PROXY_REPORT")) {
                        ManageLicenseHandler.updateManagedMailboxes(this.accountId, true);
                    }
                } catch (IllegalStateException e) {
                    logger.log(Level.INFO,"Unable to manage users - "+e.getMessage());
                } catch (Exception e) {
                    logger.log(Level.INFO,e.getMessage(),e);
                }
                // The first-run log entry is removed only on success, and only when the request
                // names the product parameter.
                if (reportProps.has("REMOVE_LOG_REPORT_ENTRY_FROM_PROD_PARAM")) {
                    ReportsActionHandler.removeLogReportEntryForFirstTimeRun(reportProps.optString("REMOVE_LOG_REPORT_ENTRY_FROM_PROD_PARAM", null), this.accountId);
                }
            }

            // The status row is written for every outcome, together with the error text chosen
            // above.
            setGenerationStatus(this.generationId, status, errorDetails);
            // The audit target is localized when the resource bundle has a key for the display
            // name. The audit status follows stopped first, then failure, then success.
            if (reportProps.has("ACTIVITY_DETAILS")) {
                JSONObject activity = reportProps.getJSONObject("ACTIVITY_DETAILS");
                ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
                activity.put("TARGET", rb.containsKey(this.displayName) ? rb.getString(this.displayName) : this.displayName);
                updateAuditDetails(activity, isStopped() ? "o365.delegation.hdt_audit.stopped" : reportJob.isHasError() ? "o365.delegation.hdt_audit.failure" : "o365.delegation.hdt_audit.success");
            }
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        // Completing the job sits outside the try, so it also happens when the status or audit
        // steps throw.
        this.reportJob.completeJob();
    }

    @Override
    public State getReportStatus() {
        return getState();
    }

    @Override
    public void setReportJob(ReportsJob reportJob) {
        this.reportJob = reportJob;
    }

    @Override
    public Long getLoginId() {
        return loginId;
    }

    /**
     * Builds the command from the report, the login and the request properties, and executes it
     * with this listener as the row callback. After the call, completeReport and then
     * setErrorMessage run in that order, so the data is written before the final status is set.
     * The finally block records failures and releases the running entry even when an exception
     * occurs.
     */
    @Override
    public void run() {
        try {
            reportLogger.log(Level.INFO, "Using Cmdlet");
            String command = CommandHandler.buildCommand(this.reportId, loginId,reportProps);

            NativeException ne = new NativeException();
            // Any native error is collected in ne and read immediately after the call, then passed
            // to setErrorMessage.
            PSNativeHandler.executeCommandAsync(command, CommandHandler.getColumns(this.reportId), this.sessionInfo,sessionType, ne, this);
            JSONObject errorMessage = ne.getErrorMessage();
            this.completeReport();
            this.setErrorMessage(this.generationId, errorMessage);
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        } finally {
            // The failure counter and the running-report cleanup both run whether or not the steps
            // above threw.
            updateMETrack(this.reportId, this.reportJob);
            removeRunningReport();
        }
    }

    /**
     * When the job is not marked completed, the running entry is left in place.
     */
    void removeRunningReport() {
        if (!this.reportJob.isCompleted()) {
            return;
        }

        ReportsThreadPool.removeFinishedReports(this.loginId, this.accountId, this.reportId);
    }

    /**
     * Creates the post-update step by reflection from the class named in POST_DB_UPDATION, using
     * its constructor that takes a ReportTask and passing this listener. Without this call,
     * postDBUpdation stays null and completeReport skips the post-update step.
     */
    void setPostDBUpdation() throws Exception {
        if (reportProps.has("POST_DB_UPDATION")) {
            this.postDBUpdation = (PostDBUpdation) Class.forName(reportProps.optString("POST_DB_UPDATION", null)).getConstructor(ReportTask.class).newInstance(this);
        }
    }

    @Override
    public Long getReportId() {
        return reportId;
    }

    /**
     * Only failed jobs change the counter. FAILED_COUNT in the report's row is increased by one
     * through the update function, and any exception is logged at FINE.
     */
    public static void updateMETrack(Long reportId, ReportsJob reportJob) {
        if (reportJob.isHasError()) {
            try {
                METrackHandler.getInstance().updateReportRow(reportId, new Function<Row, Row>() {
                    @Override
                    public Row apply(Row row) {
                        Long failureCount = (Long) row.get("FAILED_COUNT");
                        row.set("FAILED_COUNT", failureCount + 1);
                        return row;
                    }
                });
            } catch (Exception e) {
                reportLogger.log(Level.FINE, "Exception while updating failure count in report metrack -> " + e.getMessage(), e);
            }
        }
    }

    /**
     * Decides from the enabled O365DBTableUpdaters rows whether the table needs duplicate handling
     * after a build change, and copies the handling details onto the table as properties. It
     * returns true when at least one row applies.
     */
    public static boolean duplicateHandlingRequired(DBTable dbTable) {
        boolean duplicateHandlingRequired = false;
        String tableName = dbTable.getTableName();
        // Only the part of the name before the first underscore is matched, so "abc_x" is looked
        // up as "abc".
        if (tableName.contains("_"))
            tableName = tableName.substring(0, tableName.indexOf("_"));
        try {
            String o365DBTableUpdaters = "O365DBTableUpdaters";
            Criteria c = new Criteria(Column.getColumn(o365DBTableUpdaters, "TABLE_NAME"), tableName, QueryConstants.EQUAL, false);
            c = c.and(new Criteria(Column.getColumn(o365DBTableUpdaters, "ENABLED"), true, QueryConstants.EQUAL));
            DataObject tableUpdaters = CommonUtil.getPersistenceLite().get(o365DBTableUpdaters, c);
            if (!tableUpdaters.isEmpty()) {
                Iterator<Row> rows = tableUpdaters.getRows(o365DBTableUpdaters);
                // The build number is parsed as an Integer, so a non-numeric build throws, and the
                // exception is logged and false is returned.
                Integer currentBuild = Integer.valueOf(CommonUtil.getBuildNumber());
                while (rows.hasNext()) {
                    Row row = rows.next();
                    Integer updatedBuild = (Integer) row.get("UPDATED_BUILD");
                    Integer fromBuild = (Integer) row.get("FROM_BUILD");
                    Integer toBuild = (Integer) row.get("TO_BUILD");
                    // A row applies when its updated build lies within the row's from and to
                    // builds and differs from the current build. Example: from 100, to 200,
                    // updated 150 and current 160 apply; a current build of 150 does not.
                    if (fromBuild <= updatedBuild && updatedBuild <= toBuild && !updatedBuild.equals(currentBuild)) {
                        Date updatedTime = (Date) row.get("UPDATED_TIME");
                        Integer days = (Integer) row.get("DAYS");
                        // The row's time window is counted in whole days. Example: updated three
                        // days ago with DAYS 7 gives 3 < 7, so handling applies; at seven days it
                        // no longer does.
                        long elapsedDays = System.currentTimeMillis() - updatedTime.getTime();
                        elapsedDays = TimeUnit.MILLISECONDS.toDays(elapsedDays);
                        if (elapsedDays < days) {
                            String extendedProperties = (String) row.get("EXTENDED_PROPERTIES");
                            JSONObject props = new JSONObject(extendedProperties);
                            dbTable.setProperty("HANDLING", props.optString("HANDLING"));
                            // For an ES updater with DUPLICATE_HASH_EAA handling, only HANDLING is
                            // set and the row does not make the method return true.
                            if (!(dbTable.getDbTableUpdater() instanceof ESDataUpdater) || !"DUPLICATE_HASH_EAA".equals(props.optString("HANDLING"))) {
                                dbTable.setProperty("HANDLING_REQUIRED", true);
                                dbTable.setProperty("OLD_HASH_COLUMNS", props.optJSONArray("OLD_HASH_COLUMNS"));
                                dbTable.setProperty("NEW_HASH_COLUMNS", props.optJSONArray("NEW_HASH_COLUMNS"));
                                dbTable.setProperty("COLUMNS_TO_COMPARE", props.optJSONArray("COLUMNS_TO_COMPARE"));
                                duplicateHandlingRequired = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while handling duplicates for mailtrace.", e);
        }
        return duplicateHandlingRequired;

    }
    /**
     * Collects every non-null group, object and parent id from the nested rows that match the
     * criteria into groupIdsToBeProcessed, skipping ids already listed. The list's contains check
     * makes each insert linear in the list's size. Errors are logged and not thrown, despite the
     * declared SQLException.
     */
    private void addGroupIDsToList(Criteria groupIdCriteria) throws SQLException {
        DataSet dataSet = null;
        Connection connection = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365NestedGroupMembers"));
            selectQuery.setCriteria(groupIdCriteria);
            selectQuery.addSelectColumn(Column.getColumn("O365NestedGroupMembers", "GROUP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365NestedGroupMembers", "OBJECT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365NestedGroupMembers", "PARENT_GROUP_ID"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            String parentGroupId = null, groupId = null, objectId = null;
            while(dataSet.next()) {
                parentGroupId = dataSet.getString("PARENT_GROUP_ID");
                groupId = dataSet.getString("GROUP_ID");
                objectId = dataSet.getString("OBJECT_ID");
                
                // All three ids are added because the changed group's rows may refer to related
                // groups through any of these columns, and those groups have to be walked again.
                if ( parentGroupId != null &&  !groupIdsToBeProcessed.contains(parentGroupId)) groupIdsToBeProcessed.add(parentGroupId);
                if ( groupId != null &&  !groupIdsToBeProcessed.contains(groupId)) groupIdsToBeProcessed.add(groupId);
                if ( objectId != null && !groupIdsToBeProcessed.contains(objectId)) groupIdsToBeProcessed.add(objectId);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in processing modifies group" + e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
    }
}
