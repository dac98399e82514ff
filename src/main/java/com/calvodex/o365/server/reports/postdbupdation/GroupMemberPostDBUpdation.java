/*
 * Recomputes group and user membership figures after group members are stored for a report
 * generation. update first loads the generation row, which updateDataUsingGroupBy needs for its
 * generation filter. updateGroupTable then fills member totals, per-type user, group and guest
 * counts and a dense size ranking of groups, and updateUsersTable fills each user's group count.
 * Groups are read and written in pages of 100. Counts left null are reset to 0 only for rows of
 * the ALL_USERS or ALL_GROUPS generation that getReportGenRow returns.
 */
package com.calvodex.o365.server.reports.postdbupdation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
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
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.reports.ReportTask;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class GroupMemberPostDBUpdation extends PostDBUpdation {
    public GroupMemberPostDBUpdation(ReportTask reportTask) {
        initialize(reportTask);
    }

    @Override
    public void update() throws Exception {
        // This must run first, because updateDataUsingGroupBy reads REPORT_GENERATION_ID from this
        // row to pick the memberships of this generation.
        reportGenRow = CommonUtil.getPersistenceLite().get("O365ReportGenerationDetails", new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), reportTask.getGenerationId(), QueryConstants.EQUAL)).getRow("O365ReportGenerationDetails");
        updateGroupTable();
        // updateGroupTable logs and absorbs its own errors, so user counts are still computed when
        // the group pass fails. Errors from this call reach the caller.
        updateUsersTable();
    }

    private void updateUsersTable() throws Exception {
        updateDataUsingGroupBy("O365GroupMembers", "O365Users", "OBJECT_ID", "OBJECT_ID", "GROUP_COUNT",
                new Criteria(Column.getColumn("O365GroupMembers", "IS_DELETED"), false, QueryConstants.EQUAL));
        Row userGenRow = ReportsActionHandler.getReportGenRow(ReportHandler.getReportId("ALL_USERS"), reportTask.getLoginId(), reportTask.getAccountId(), false, null,false);
        // Users still holding a null GROUP_COUNT after the group-by are set to 0, but only within
        // the ALL_USERS generation. With no such generation row the nulls stay.
        if (userGenRow != null) {
            Criteria c = new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("O365Users", "GENERATION_ID"), userGenRow.get("REPORT_GENERATION_ID"), 4));
            c = c.and(new Criteria(Column.getColumn("O365Users", "GROUP_COUNT"), null, QueryConstants.EQUAL));
            UpdateQuery updateQuery = new UpdateQueryImpl("O365Users");
            updateQuery.setCriteria(c);
            updateQuery.setUpdateColumn("GROUP_COUNT", 0);
            CommonUtil.getPersistenceLite().update(updateQuery);
        }
    }

    private void updateGroupTable() {
        SelectQuery selectQuery;
        Criteria criteria;
        List<Long> memberCounts;
        int order;
        DataObject dataObject;
        Range range = null;
        int startIndex = 1;
        try {
            Row groupGenRow = ReportsActionHandler.getReportGenRow(ReportHandler.getReportId("ALL_GROUPS"), reportTask.getLoginId(), reportTask.getAccountId(), false, null,false);
            // MEMBERS_COUNT is filled before the ranking below, which sorts and ranks on it.
            updateDataUsingGroupBy("O365GroupMembers", "O365Groups", "GROUP_ID", "GROUP_ID", "MEMBERS_COUNT",
                    new Criteria(Column.getColumn("O365GroupMembers", "IS_DELETED"), false, QueryConstants.EQUAL));
            // Splits the membership totals into user, group and guest counts for each group.
            updateDataUsingGroupBy();
            // Updating Group Size order
            String tableName = "O365Groups";
            selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            // Without an ALL_GROUPS generation every group of the account is ranked.
            criteria = groupGenRow == null ? null : new Criteria(Column.getColumn(tableName, "GENERATION_ID"), groupGenRow.get("REPORT_GENERATION_ID"), 4);
            // A not-equal test never matches NULL under SQL comparison rules, so the OR brings
            // back groups whose IS_DELETED was never set.
            Criteria deletedCriteria = new Criteria(Column.getColumn(tableName, "IS_DELETED"), true, QueryConstants.NOT_EQUAL); // NO I18N
            deletedCriteria = deletedCriteria.or(new Criteria(Column.getColumn(tableName, "IS_DELETED"), null, QueryConstants.EQUAL)); // NO I18N
            criteria = DBUtil.andCriteria(criteria,deletedCriteria);
            selectQuery.addSelectColumn(Column.getColumn("O365Groups", "GROUP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365Groups", "MEMBERS_COUNT"));
            selectQuery.addSelectColumn(Column.getColumn("O365Groups", "GROUP_SIZE_ORDER"));
            SortColumn sc = new SortColumn(Column.getColumn("O365Groups", "MEMBERS_COUNT"), false);
            selectQuery.addSortColumn(sc);
            Criteria accountCrit = new Criteria(Column.getColumn("O365Groups", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
            criteria = criteria.and(accountCrit);
            selectQuery.setCriteria(criteria);
            memberCounts = new ArrayList<>();
            order = 0;
            // Dense ranking over pages of 100, ordered by MEMBERS_COUNT descending. Counts 50, 50,
            // 30, 10 get orders 1, 1, 2, 3. memberCounts keeps every count already ranked, so a
            // count split across a page boundary keeps its rank on the next page.
            while (true) {
                range = new Range(startIndex, 100);
                selectQuery.setRange(range);
                dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
                // An empty page means every group in range has been ranked.
                if (dataObject.isEmpty()) {
                    break;
                }
                // Rows are sorted again inside the page so that ranks are handed out in descending
                // count order as the rows are walked.
                dataObject.sortRows("O365Groups", new SortColumn[]{new SortColumn(Column.getColumn("O365Groups", "MEMBERS_COUNT"), false)});
                Iterator<Row> rows = dataObject.getRows("O365Groups");
                while (rows.hasNext()) {
                    Row r = rows.next();
                    if (!memberCounts.contains(r.get("MEMBERS_COUNT"))) {
                        order++;
                        memberCounts.add((Long) r.get("MEMBERS_COUNT"));
                    }
                    r.set("GROUP_SIZE_ORDER", order);
                    dataObject.updateRow(r);
                }
                startIndex += 100;
                // Each page's new GROUP_SIZE_ORDER values are saved before the next range is read.
                CommonUtil.getPersistenceLite().update(dataObject);
            }
        } catch (Exception e) {
            // Errors stop the ranking here and do not reach update, so updateUsersTable still
            // runs.
            LOGGER.log(Level.SEVERE, "GroupMemberPostDBUpdation -> updateGroupTable() : " + e);
        }
    }

    /**
     * Walks two sources sorted by GROUP_ID in step. One is a raw result set of live membership
     * counts per group and member type. The other is pages of this account's groups that have
     * members in this generation. Because both share the same order, the page cursor moves forward
     * as group IDs rise.
     */
    private void updateDataUsingGroupBy() {
        DataSet ds = null;
        Connection con = null;
        SelectQuery sQ;
        int startIndex=1;
        try {
            sQ = getGroupByQuery("O365GroupMembers", new String[]{"GROUP_ID","MEMBER_TYPE"}, new Criteria(Column.getColumn("O365GroupMembers", "IS_DELETED"), false, QueryConstants.EQUAL));
            sQ.addSortColumn(new SortColumn("O365GroupMembers", "GROUP_ID", true));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            // The raw connection and DataSet are closed in the finally block whether or not the
            // walk fails.
            con = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(relationalAPI.getSelectSQL(sQ), con);
            String tableName = "O365Groups";
            SelectQuery groupQuery = new SelectQueryImpl(Table.getTable(tableName));
            Criteria criteria = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
            Long generationId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
            Join groupTableJoin = new Join(tableName, "O365GroupMembers", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN);
            groupQuery.addJoin(groupTableJoin);
            criteria = criteria.and(new Criteria(Column.getColumn("O365GroupMembers", "GENERATION_ID"), generationId, 4));
            groupQuery.addSelectColumn(Column.getColumn("O365Groups", "*"));
            groupQuery.addSortColumn(new SortColumn("O365Groups","GROUP_ID",true));
            groupQuery.setDistinct(true);
            groupQuery.setCriteria(criteria);
            Range range = new Range(startIndex, 100);
            groupQuery.setRange(range);
            DataObject dataObject = CommonUtil.getPersistenceLite().get(groupQuery);
            // Holds the group whose counts were last reset. Starting empty makes the first result
            // row reset its group.
            String currentGroupID="";
            while(ds.next()){
                Row groupRow=dataObject.getRow("O365Groups",new Criteria(Column.getColumn("O365Groups", "GROUP_ID"),ds.getValue("GROUP_ID"),QueryConstants.EQUAL));
                // When the group is not in the current page, the page is saved and the next pages
                // are read until it turns up. A group on no later page is skipped, and the walk
                // goes on from the page it was on.
                if(groupRow==null){
                    // The current page's edits are saved before later pages replace it.
                    CommonUtil.getPersistenceLite().update(dataObject);
                    int pageIndex = startIndex;
                    DataObject page = dataObject;
                    while(groupRow==null&&!dataObject.isEmpty()){
                        startIndex+=100;
                        range = new Range(startIndex, 100);
                        groupQuery.setRange(range);
                        dataObject = CommonUtil.getPersistenceLite().get(groupQuery);
                        groupRow=dataObject.getRow("O365Groups",new Criteria(Column.getColumn("O365Groups", "GROUP_ID"),ds.getValue("GROUP_ID"),QueryConstants.EQUAL));
                    }
                    // No later page had the group, so the saved page and its index are restored
                    // and this result row changes nothing.
                    if(groupRow==null){
                        startIndex = pageIndex;
                        dataObject = page;
                    }
                }
                // The three counts are zeroed only on a group's first result row. Example: rows
                // (g1, User, 3) and (g1, Guest, 1) leave g1 with USER_COUNT 3, GUEST_COUNT 1 and
                // GROUP_COUNT 0, not an earlier value.
                if(groupRow!=null&&!currentGroupID.equals(groupRow.get("GROUP_ID"))){
                    currentGroupID=(String) groupRow.get("GROUP_ID");
                    groupRow.set("USER_COUNT",0);
                    groupRow.set("GROUP_COUNT",0);
                    groupRow.set("GUEST_COUNT",0);
                }
                if(groupRow!=null){
                    // A null or unrecognised member type changes no count, but the row is still
                    // marked for update.
                    if(ds.getAsString("MEMBER_TYPE")!=null){
                        switch (ds.getAsString("MEMBER_TYPE")) {
                            case "User":
                                groupRow.set("USER_COUNT",ds.getValue("COUNT"));
                                break;
                            case "Group":
                                groupRow.set("GROUP_COUNT",ds.getValue("COUNT"));
                                break;
                            case "Guest":
                                groupRow.set("GUEST_COUNT",ds.getValue("COUNT"));
                                break;
                        }
                    }
                    dataObject.updateRow(groupRow);
                }
            }
            // Saves the last page. Pages are otherwise saved only when the walk moves away from
            // them.
            CommonUtil.getPersistenceLite().update(dataObject);
            Row groupGenRow = ReportsActionHandler.getReportGenRow(ReportHandler.getReportId("ALL_GROUPS"), reportTask.getLoginId(), reportTask.getAccountId(), false, null,false);
            // Zeroing covers only the ALL_GROUPS generation. Without that generation row, null
            // counts stay null.
            if (groupGenRow != null) {
                Criteria c = new Criteria(Column.getColumn("O365Groups", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("O365Groups", "GENERATION_ID"), groupGenRow.get("REPORT_GENERATION_ID"), 4));
                // Groups with no MEMBERS_COUNT after the group-by get all four counts set to 0 in
                // one statement.
                UpdateQuery updateQuery = new UpdateQueryImpl("O365Groups");
                updateQuery.setCriteria(c.and(new Criteria(Column.getColumn("O365Groups", "MEMBERS_COUNT"), null, QueryConstants.EQUAL)));
                updateQuery.setUpdateColumn("MEMBERS_COUNT", 0);
                updateQuery.setUpdateColumn("USER_COUNT", 0);
                updateQuery.setUpdateColumn("GUEST_COUNT", 0);
                updateQuery.setUpdateColumn("GROUP_COUNT", 0);
                CommonUtil.getPersistenceLite().update(updateQuery);
                // The next three updates zero each count on its own, covering groups that have a
                // total but lack a row for one member type.
                updateQuery =new UpdateQueryImpl("O365Groups");
                updateQuery.setCriteria( c.and(new Criteria(Column.getColumn("O365Groups", "USER_COUNT"), null, QueryConstants.EQUAL)));
                updateQuery.setUpdateColumn("USER_COUNT", 0);
                CommonUtil.getPersistenceLite().update(updateQuery);
                updateQuery =new UpdateQueryImpl("O365Groups");
                updateQuery.setCriteria( c.and(new Criteria(Column.getColumn("O365Groups", "GUEST_COUNT"), null, QueryConstants.EQUAL)));
                updateQuery.setUpdateColumn("GUEST_COUNT", 0);
                CommonUtil.getPersistenceLite().update(updateQuery);
                updateQuery =new UpdateQueryImpl("O365Groups");
                updateQuery.setCriteria( c.and(new Criteria(Column.getColumn("O365Groups", "GROUP_COUNT"), null, QueryConstants.EQUAL)));
                updateQuery.setUpdateColumn("GROUP_COUNT", 0);
                CommonUtil.getPersistenceLite().update(updateQuery);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "postdbupdation failed in GroupMemberPostDBUpdation : updateDataUsingGroupBy() ", e);
        } finally {
            DBUtil.safeClose(con, ds);
        }
    }

}
