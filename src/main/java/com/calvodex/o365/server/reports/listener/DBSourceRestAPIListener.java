/*
 * Drives a REST collection from records read out of a configured data source. Each record fills a
 * copy of the base request, which MSRestAPIDataCollector then sends, with this listener receiving
 * the results. processRequest resolves the report's data source, builds the reader configuration
 * and, for non-normal generation types, attaches an earlier generation row before the reader is
 * created. getParentGenerationRow finds that row with two queries on O365ReportGenerationDetails
 * and may retype the current generation.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.datasource.DataSourceUtil;
import com.calvodex.o365.server.datasource.report.ReportConfigImpl;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import org.json.JSONObject;

public class DBSourceRestAPIListener extends RestAPIListener {

    /**
     * Holds the source reader and, for non-normal runs, the generation row; it is rebuilt on every
     * processRequest call.
     */
    ReportConfigImpl reportConfig;
    /**
     * Stays true unless getParentGenerationRow finds a successful sibling generation but no
     * matching type-1 parent generation.
     */
    boolean fullGeneration = true;

    @Override
    void processRequest(RestAPIRequest restApi) throws Exception {
        reportConfig = new ReportConfigImpl();
        // The stored configuration is extended with user, account and module before it reaches the
        // reader.
        JSONObject config = DataSourceUtil.getConfiguration(getDataSourceId(), loginId);
        config.put("USER_ID", loginId);
        config.put("O365_ACCOUNT_ID", accountId);
        config.put("MODULE", "OBJECT_GENERATION");

        // The REPORT_ID passed here comes from the data source configuration, while the first
        // query inside getParentGenerationRow still uses this listener's own reportId.
        if(reportJob.getGenerationType() != ReportHandler.GenerationType.NORMAL) {
            reportConfig.setReportGenRow(getParentGenerationRow(config.getLong("REPORT_ID")));
        }

        reportConfig.setReportSourceReader(config);

        // Reads one record at a time and stops early once the listener is stopped; each record is
        // applied to a clone of restApi rather than to restApi itself.
        while(reportConfig.getReportSourceReader().hasNext() && !isStopped()) {
            JSONObject data = reportConfig.getReportSourceReader().next();
            RestAPIRequest leadingRequest = restApi.clone();
            if(leadingRequest.getJsonTransformer() != null) {
                // The transformer rewrites the record before its values are substituted into the
                // URL path.
                leadingRequest.getJsonTransformer().transformInOld(data);
            }

            leadingRequest.updatePathValues(data);
            MSRestAPIDataCollector.collectData(leadingRequest, this, data);

        }
    }
    /**
     * First takes the newest successful generation (highest REPORT_GENERATION_ID) of this report's
     * parent-and-sibling set for the account, then looks for the newest successful type-1
     * generation of parentRepId's set whose GENERATION_TIME matches it under comparator 5. No
     * first row returns null; no second row returns the first row, clears fullGeneration and marks
     * the current generation type 2.
     */
    public Row getParentGenerationRow(Long parentRepId) throws Exception {

       Object latestRepGenTime = null;

       SelectQuery sQ = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));

       Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), ReportHandler.getParentAndSiblingReports(reportId),QueryConstants.IN);
       criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.EQUAL, false));
       criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));

       sQ.addSelectColumns(DBUtil.getSelectColumnList("O365ReportGenerationDetails", new String[]{"GENERATION_TIME","REPORT_GENERATION_ID","REPORT_GENERATION_VERSION"}));
       sQ.addSortColumn(new SortColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), false));
       sQ.setCriteria(criteria);
       sQ.setRange(new Range(0, 1));
       DataObject reportGenDO = CommonUtil.getPersistenceLite().get(sQ);
       Row genRow = reportGenDO.getRow("O365ReportGenerationDetails");
       if(genRow != null) {
           latestRepGenTime = genRow.get("GENERATION_TIME");
       }

       reportLogger.info("DBSourceRestAPIListener :: latestRepGenTime used is - "+latestRepGenTime);

        if(latestRepGenTime != null) {
            sQ = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), ReportHandler.getParentAndSiblingReports(parentRepId), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TIME"), latestRepGenTime, 5));
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.EQUAL, false));
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), 1, QueryConstants.EQUAL));
            sQ.setCriteria(criteria);
            sQ.addSortColumn(new SortColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), false));
            sQ.setRange(new Range(0, 1));
            sQ.addSelectColumns(DBUtil.getSelectColumnList("O365ReportGenerationDetails", new String[]{"REPORT_GENERATION_ID", "REPORT_GENERATION_VERSION"}));
            DataObject parentReportGenDO = CommonUtil.getPersistenceLite().get(sQ);
            if(!parentReportGenDO.isEmpty()){
                genRow = parentReportGenDO.getRow("O365ReportGenerationDetails");
            } else {
                // Only the current run's own row, keyed by generationId, is retyped; the returned
                // row stays the one from the first query.
                fullGeneration = false;
                UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportGenerationDetails");
                updateQuery.setCriteria(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL));
                updateQuery.setUpdateColumn("GENERATION_TYPE", 2);
                CommonUtil.getPersistenceLite().update(updateQuery);
            }
        }


        reportLogger.fine("DBSourceRestAPIListener GEN Row -> "+genRow);

        return genRow;
    }

    /**
     * Reads DATA_SOURCE_CONFIG_ID from the TYPE 1 mapping of this report, using the row getRow
     * returns.
     */
    Long getDataSourceId() throws Exception {

        DataObject dO = CommonUtil.getPersistenceLite().get("O365ReportVsDataSource", new Criteria(Column.getColumn("O365ReportVsDataSource", "REPORT_ID"), this.reportId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365ReportVsDataSource", "TYPE"), 1, QueryConstants.EQUAL)));
        return (Long)dO.getRow("O365ReportVsDataSource").get("DATA_SOURCE_CONFIG_ID");
    }
}
