package com.calvodex.o365.server.reports.listener;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.AttributeHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * After the rows are stored, marks relationships that this run did not return as deleted: in an
 * incremental run those of the records it read again, in a full report's run all of them.
 */
public class ObjectRelationshipListener extends DBSourceRestAPIListener {

    private boolean readAll;

    @Override
    void processRequest(RestAPIRequest restApi) throws Exception {
        super.processRequest(restApi);
        // Every record was read: the run neither failed on one nor was stopped.
        readAll = !isStopped();
    }

    @Override
    public void completeReport() {

        try {
            // Relationships not seen in an incremental run are marked as deleted
            if (!fullGeneration) {
                Criteria c;
                UpdateQuery updateQuery = new UpdateQueryImpl(baseTableName);
                // Joins to the report's related tables are added so the criteria can reach columns
                // outside the base table.
                JSONArray tablesArray = AttributeHandler.getTableDetails(reportId, true, true);
                for (int i = 0; i < tablesArray.length(); i++) {
                    JSONObject table = tablesArray.getJSONObject(i);
                    ReportsActionHandler.getJoin(table, baseTableName).ifPresent(updateQuery::addJoin);
                }
                c = new Criteria(Column.getColumn(reportConfig.getBaseTableName(), "GENERATION_ID"), reportConfig.getReportGenRow().get("REPORT_GENERATION_ID"), 4);
                c = c.and(new Criteria(Column.getColumn(baseTableName, "GENERATION_ID"), generationId, QueryConstants.NOT_EQUAL));
                c = c.and(new Criteria(Column.getColumn(baseTableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
                updateQuery.setCriteria(c);
                updateQuery.setUpdateColumn("IS_DELETED", true);
                // Marked rows take the current generation id, so they count as part of this run.
                updateQuery.setUpdateColumn("GENERATION_ID", generationId);
                CommonUtil.getPersistenceLite().update(updateQuery);
                reportLogger.info("ObjectRelationshipListener :: query -> " + RelationalAPI.getInstance().getUpdateSQL(updateQuery));

            } else if (reportJob.getGenerationType() == ReportHandler.GenerationType.NORMAL && readAll && !reportJob.isHasError()) {
                // A full report reads every record each run: once it has read them all, the
                // account's relationships it did not return are marked as deleted; a stopped or
                // failed run marks none.
                UpdateQuery updateQuery = new UpdateQueryImpl(baseTableName);
                updateQuery.setCriteria(new Criteria(Column.getColumn(baseTableName, "GENERATION_ID"), generationId, QueryConstants.NOT_EQUAL)
                        .and(new Criteria(Column.getColumn(baseTableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)));
                updateQuery.setUpdateColumn("IS_DELETED", true);
                updateQuery.setUpdateColumn("GENERATION_ID", generationId);
                CommonUtil.getPersistenceLite().update(updateQuery);
            }

        } catch (Exception e) {
            reportLogger.log(Level.INFO, "Exception while updating delete relationships -> ", e);
        } finally {
            // Runs even if the delete marking failed. That failure is only logged.
            super.completeReport();
        }
    }
}
