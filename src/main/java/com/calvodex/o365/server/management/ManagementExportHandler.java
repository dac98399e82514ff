/*
 * Exports the per-object results of one management task input as a report that is either written
 * to an HTTP response or mailed. exportRows reads the task, execution and input records, builds a
 * ReportExporter.ExportConfig with header properties, and builds a query that joins the
 * input-vs-objects table with the task's data table. It then registers a data provider that
 * streams the query rows and a data handler that formats the STATUS and EXTENDED_PROPERTIES cells.
 * The shared exportColumns list ties these together: the provider fills each row array in list
 * order, looking values up by each column's name, and the handler formats cells by that name.
 * exportRows is static and synchronized, so only one export runs at a time.
 */
package com.calvodex.o365.server.management;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplate;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.client.management.TasksAction;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.common.UIDataHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.JRDesignUtil;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.management.input.InputHandlerImpl;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ManagementExportHandler {

    /**
     * Uses the TasksAction logger, so export failures are written to the same log as task actions.
     */
    private static Logger logger = TasksAction.logger;

    /**
     * Delegates to InputHandlerImpl.getUIInputs with a fixed final argument of true; exportRows
     * turns each returned PARAM_DISPLAY_NAME and PARAM_DISPLAY_VALUE pair into a report header
     * row.
     */
    public static ArrayList<JSONObject> getUIInputsForExport(Long taskExecutionId, Long accountId, Long userId) {
        return InputHandlerImpl.getUIInputs( taskExecutionId, accountId, userId , true);
    }

    /**
     * exportDetails must hold O365_ACCOUNT_ID, because getLong throws a JSONException when a key
     * is absent, while the other ids fall back to defaults.
     */
    public static synchronized void exportRows(JSONObject exportDetails, HttpServletResponse response) throws Exception {
        // A missing TASK_EXECUTION_ID, TASK_INPUT_ID or USER_ID falls back to 1 instead of
        // failing.
        Long taskExecutionId = exportDetails.optLong("TASK_EXECUTION_ID", 1L);
        Long taskInputId = exportDetails.optLong("TASK_INPUT_ID", 1L);
        Long userId = exportDetails.optLong("USER_ID", 1L);
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);

        String fileFormat = exportDetails.optString("FILE_FORMAT", ".pdf");
        JSONObject taskExecutionDetails = TaskUtils.getTaskExecutionDetail(taskExecutionId);
        JSONObject taskDetails = TaskUtils.getTask(taskExecutionDetails.getLong("TASK_ID"), exportDetails.getLong("O365_ACCOUNT_ID"));
        JSONObject taskInputDetail = TaskUtils.getTaskInputDetail(taskInputId);
        Set<String> ignoredAttribs = TaskUtils.getIgnoredAttributes(taskInputId);
        String generationTime = TimeZoneHandler.getCurrentTime(userId);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The stored GENERATION_TIME is parsed as "yyyy-MM-dd HH:mm:ss" and rendered again in the
        // user's time zone; SimpleDateFormat.parse throws when the value is absent, since it then
        // receives null.
        String executionTime = TimeZoneHandler.getDateTime(sdf.parse(taskExecutionDetails.optString("GENERATION_TIME", null)).getTime(), userId);
        Long accountId = taskExecutionDetails.getLong("O365_ACCOUNT_ID");

        // The title and TASK_DESC are resource keys looked up in the bundle, while CUSTOM_DESC,
        // when present, is used as written. The fourth argument is true only when a response is
        // given. The file name is the localized title, then "_", then the current millisecond
        // clock value, so repeated exports of one task do not share a name.
        ReportExporter.ExportConfig config = new ReportExporter.ExportConfig(rb.getString(taskDetails.optString("TASK_TITLE", null)), userId, accountId, response != null)
                .setLogoPath(JRDesignUtil.getLogoPath(userId))
                .addHeaderProperty(rb.getString("o365.common.text.description"), taskDetails.has("CUSTOM_DESC") ? taskDetails.optString("CUSTOM_DESC", null) : rb.getString(taskDetails.optString("TASK_DESC", null)))
                .addHeaderProperty(rb.getString("o365.common.text.exported_time"), generationTime)
                .setExportType(fileFormat).addHeaderProperty(rb.getString("o365.common.text.execution_time"), executionTime).setExportType(fileFormat).setExportType(fileFormat)
                .setFilePath(ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION, rb.getString(taskDetails.optString("TASK_TITLE", null)) + "_" + System.currentTimeMillis())
                .setUserId(userId).setResourceBundle(rb);


        // IS_PRINT defaults to false when absent; a print export hides its job.
        config.print = exportDetails.optBoolean("IS_PRINT");
        if (config.print) {
            config.exportJob.setIsHidden(true);
        }

        // The order of this list sets the order of cells in every row, and each column's index is
        // the list size at the time it is added, so indexes run 0, 1, 2 and so on.
        final List<ReportExporter.ExportColumn> exportColumns = new ArrayList<>();

        Table inputVsObjsTable = Table.getTable("O365MgmtTaskInputVsObjs");
        SelectQuery selectQuery = new SelectQueryImpl(inputVsObjsTable);
        selectQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL));
        selectQuery.addSortColumn(new SortColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID", true));

        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "HAS_ERROR"));
        ArrayList<Column> selectColumnsList = new ArrayList<>();
        // Input values are shown as header rows unless the task previews its input through the
        // summary table.
        if( TaskUtils.TaskInputPreviewOption.SHOW_PREVIEW_USING_SUMMARY_TABLE != TaskUtils.TaskInputPreviewOption.getPreviewOption( taskDetails.getLong("INPUT_PREVIEW") ) )
        {
            ArrayList<JSONObject> uiInputs = getUIInputsForExport( taskExecutionId, accountId , userId );
            for ( int i = 0; i < uiInputs.size(); i++ )
            {
                JSONObject uiInput = uiInputs.get( i );
                config.addHeaderProperty(rb.getString(uiInput.optString("PARAM_DISPLAY_NAME", null)), uiInput.optString("PARAM_DISPLAY_VALUE", null));
            }
        }

        JSONArray operations = TaskUtils.getOperationDetailsForTask(Long.valueOf(taskDetails.getLong("TASK_ID")), accountId);
        // Maps each data column to a resource key for its display name, which becomes the report
        // column heading below.
        HashMap<String, String> attribsColMap = TaskUtils.getDataColDisplayNameMap(operations);

        // The inner join leaves out any object that has no matching OBJECT_GENERATION_ID row in
        // the task's data table.
        Join objectDetailsJoin = new Join("O365MgmtTaskInputVsObjs", taskDetails.optString("DATA_TABLE_NAME", null), new String[]{"OBJECT_GENERATION_ID"}, new String[]{"OBJECT_GENERATION_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(objectDetailsJoin);
        // DATA_COLUMNS is a JSON array string whose entries carry TABLE, COLUMN, PARAMETER and an
        // optional DATA_TYPE.
        JSONArray selectColumns = new JSONArray(taskInputDetail.optString("DATA_COLUMNS", null));
        Map columnVsDataType = new HashMap();
        Map columnVsParamName = new HashMap();
        for (int i = 0; i < selectColumns.length(); i++) {
            JSONObject selectColumn = selectColumns.getJSONObject(i);
            // A column whose PARAMETER is ignored for this input is dropped from both the query
            // and the report, which keeps the two aligned. The column alias equals its name, so
            // dataSet.indexOf(columnName) in onStart can find it.
            if (!ignoredAttribs.contains(selectColumn.optString("PARAMETER", null))) {
                selectColumnsList.add(Column.getColumn(selectColumn.optString("TABLE", null), selectColumn.optString("COLUMN", null), selectColumn.optString("COLUMN", null)));

                exportColumns.add(new ReportExporter.ExportColumn(selectColumn.optString("COLUMN", null), rb.getString(attribsColMap.get(selectColumn.optString("COLUMN", null))), exportColumns.size()));
                // Only columns that declare a DATA_TYPE are converted to display values when rows
                // are read.
                if (selectColumn.has("DATA_TYPE")) {
                    columnVsDataType.put(selectColumn.optString("COLUMN", null), selectColumn.opt("DATA_TYPE"));
                }
                columnVsParamName.put(selectColumn.optString("COLUMN", null), selectColumn.opt("PARAMETER"));
            }
        }
        selectQuery.addSelectColumns(selectColumnsList);
        // STATUS and EXTENDED_PROPERTIES are added after all data columns, both to the query and
        // to the report, so they are always the last two cells. The data handler recognizes them
        // by these names.
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "EXTENDED_PROPERTIES"));

        exportColumns.add(new ReportExporter.ExportColumn("STATUS", rb.getString("o365.mgmt.data_column.status"), exportColumns.size()));
        exportColumns.add(new ReportExporter.ExportColumn("EXTENDED_PROPERTIES", rb.getString("o365.audit.col_name.extended_properties"), exportColumns.size()));

        // The provider opens its own connection when the export starts and keeps it in fields, so
        // onException can close what onStart opened. It reads every row, builds one value array
        // per row in exportColumns order, passes it to onNext, then calls onComplete.
        config.dataProvider = new ExportInterface.DataProvider() {
            RelationalAPI relationalAPI = null;
            Connection connection = null;
            DataSet dataSet = null;

            @Override
            public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
                relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(selectQuery, connection);
                while (dataSet.next()) {
                    Object vals[] = new Object[exportColumns.size()];
                    for (int i = 0; i < exportColumns.size(); i++) {
                        ReportExporter.ExportColumn exportColumn = exportColumns.get(i);
                        String columnName = exportColumn.columnName;
                        // Each cell is found by its alias, which equals the export column name.
                        Object data = dataSet.getValue(dataSet.indexOf(columnName));

                        if (columnVsDataType.containsKey(columnName)) {
                            // Typed values are converted through UIDataHandler using the column's
                            // parameter name and the user. The cast requires the stored DATA_TYPE
                            // to be an Integer.
                            data = UIDataHandler.getDisplayValueForDBValue((int) columnVsDataType.get(columnName), data == null ? null : data.toString(), (String) columnVsParamName.get(columnName), userId, true);
                        }
                        // Every non-null value, converted or not, goes through the bundle, so
                        // values that are resource keys are localized; null cells stay null and
                        // the handler later shows them as "-".
                        vals[i] = data != null ? rb.getString(data.toString()) : null;
                    }
                    exportConfig.getReportExporter().onNext(vals);
                }
                exportConfig.getReportExporter().onComplete();
                // The connection is closed here only when the loop completes; on failure
                // onException closes it.
                DBUtil.safeClose(connection, dataSet);
            }

            @Override
            public void onException(Exception e) {
                DBUtil.safeClose(connection, dataSet);
                logger.log(Level.INFO, e.getMessage(), e);
            }
        };

        // Null or blank cells become "-". A STATUS cell is localized and cut before its first
        // anchor link. An EXTENDED_PROPERTIES cell is parsed as a JSON array, and only entries for
        // this execution's task that carry DETAILS are rendered. A parse failure is logged and the
        // raw text is returned.
        config.dataHandler = new ExportInterface.DataHandler() {
            @Override
            public String handleValue(String columnName, String columnDisplayName, Object value, ReportExporter.ExportConfig exportConfig) {
                if (value != null && !StringUtils.isBlank(value.toString())) {
                    if (columnName.equals("STATUS")) {
                        String message = rb.getString((String) value);
                        return trimAnchorLinksEnd(message);
                    } else if (columnName.equals("EXTENDED_PROPERTIES")) {
                        try {
                            JSONArray tasksDetails = new JSONArray((String) value);
                            Long taskId = taskExecutionDetails.getLong("TASK_ID");

                            StringBuilder sB = new StringBuilder();
                            for (int i = 0; i < tasksDetails.length(); i++) {
                                JSONObject task = tasksDetails.getJSONObject(i);
                                // getLong returns a primitive, so == unboxes taskId and compares
                                // numeric values rather than references.
                                if (task.getLong("TASK_ID") == taskId && task.has("DETAILS")) {
                                    // DETAILS is itself a JSON string that holds an array of
                                    // operations, each with an OPERATION_TITLE and a STATUS array
                                    // of sub-operations.
                                    JSONArray extProps = new JSONArray(task.optString("DETAILS", null));
                                    for (int itr = 0; itr < extProps.length(); itr++) {
                                        JSONObject extProp = extProps.getJSONObject(itr);
                                        String operationTitle = rb.getString(extProp.optString("OPERATION_TITLE", null));
                                        JSONArray executions = extProp.getJSONArray("STATUS");
                                        String message;
                                        for (int j = 0; j < executions.length(); j++) {
                                            JSONObject subOperation = executions.getJSONObject(j);
                                            message = InputHandlerImpl.constructMessage(subOperation.opt("MESSAGE"), subOperation.getInt("STATUS_TYPE"), rb, subOperation.opt("MESSAGE_RB_PARAMS"));
                                            TaskStatus.MessageType msgType = TaskStatus.MessageType.getMessageType(subOperation.getInt("STATUS_TYPE"));
                                            // Array-type messages are JSON arrays whose elements
                                            // are each trimmed and then joined with ", ", so
                                            // ["a","b"] becomes "a, b".
                                            if (msgType.isArrayType()) {
                                                StringBuilder sb = new StringBuilder();
                                                JSONArray msgArr = new JSONArray(message);
                                                for (int m = 0; m < msgArr.length(); m++) {
                                                    if (m > 0) {
                                                        sb.append(", ");
                                                    }
                                                    sb.append(trimAnchorLinksEnd(msgArr.getString(m)));
                                                }
                                                message = sb.toString();
                                            } else {
                                                message = trimAnchorLinksEnd(message);
                                            }

                                            // Each sub-operation is rendered as attributes(...),
                                            // then operation title(...), then message(...), using
                                            // localized labels; "-" stands in when no ATTRIBUTES
                                            // are given.
                                            sB.append(rb.getString("o365.mgmt.name.attribs")).append('(');
                                            if (!subOperation.has("ATTRIBUTES")) {
                                                sB.append("-");
                                            } else {
                                                JSONArray attributes = subOperation.getJSONArray("ATTRIBUTES");
                                                // A comma goes before every attribute except the
                                                // first.
                                                boolean skipComma = true;
                                                for (int k = 0; k < attributes.length(); k++) {
                                                    String attrib = attributes.optString(k, null);
                                                    if (!skipComma) {
                                                        sB.append(", ");
                                                    }
                                                    skipComma = false;
                                                    // Inserts "_" before an uppercase letter or digit
                                                    // that follows a character which is neither "_" nor
                                                    // uppercase, then lowercases the result. For
                                                    // example, "displayName" becomes "display_name" and
                                                    // "address2" becomes "address_2", which gives keys
                                                    // such as "o365.audit.param_name.display_name".
                                                    String text = attrib.replaceAll("([^_A-Z])([A-Z0-9])", "$1_$2").toLowerCase(); //No I18N
                                                    sB.append(rb.getString("o365.audit.param_name." + text));
                                                }
                                            }
                                            sB.append("),");
                                            sB.append(rb.getString("o365.mgmt.name.opn_title")).append('(').append(operationTitle).append("),");
                                            sB.append(rb.getString("o365.mgmt.name.msg")).append('(').append(message).append(").");
                                        }
                                        // A newline goes between operations but not after the last
                                        // operation of an entry.
                                        if (itr < extProps.length() - 1) {
                                            sB.append(" \n");
                                        }
                                    }
                                }
                            }
                            return sB.toString();
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "While Parsing Extended Properties during ManagementSummary View Export Export", e);
                        }
                    }
                    // Reached for all other columns, and for extended properties whose parsing
                    // failed.
                    return value.toString();
                } else {
                    return "-";
                }
            }
        };

        config.exportColumns = exportColumns;

        // With MAIL_SETTINGS, the report is mailed using the chosen templates, and both the
        // report_name and task_name macros are set to the localized task title. Without it, the
        // report is written to the response.
        if (exportDetails.has("MAIL_SETTINGS")) {
            if (config.exportJob != null) {
                config.exportJob.setIsMailExport(true);
            }
            JSONObject mailSettings = exportDetails.getJSONObject("MAIL_SETTINGS");
            HashMap<String, Object> macroValueMap = new HashMap<>();
            macroValueMap.put("report_name", rb.getString(taskDetails.optString("TASK_TITLE", null)));
            macroValueMap.put("task_name", rb.getString(taskDetails.optString("TASK_TITLE", null)));
            List<Long> templateIds = NotificationTemplateHandler.getTemplateIds(mailSettings.getJSONArray("MAIL_TEMPLATES"));
            List<NotificationTemplate> notificationTemplateList = com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler.getInstance().getTemplatesProperties(templateIds, userId);
            config.setMailSettings(notificationTemplateList, macroValueMap);
            config.export();
        } else {
            config.export(response);
        }
    }

    /**
     * Cuts the message at the start of the first "<a" that is followed on the same line by ">" and
     * "</a>". For example, "Done. <a href='x'>more</a>" becomes "Done. ". A message with no anchor
     * is returned unchanged; because "." does not match a line break, an anchor that spans lines
     * is not cut.
     */
    public static String trimAnchorLinksEnd(String message) {
        final Pattern regPattern = Pattern.compile("(<a).*(>).*(</a>)");
        Matcher matcher = regPattern.matcher(message);
        if (matcher.find()) {
            message = message.substring(0, matcher.start());
        }
        return message;
    }
}
