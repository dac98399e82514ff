/*
 * Refreshes member counters on O365Teams for the task's account. update first runs the inherited
 * group-by helper for MEMBERS_COUNT. It then reads counts grouped by team and member type, pages
 * through the teams 100 at a time in OBJECT_ID order and sets USER_COUNT and GUEST_COUNT on each
 * matching row, flushing every page it leaves. If an ALL_TEAMS report generation exists, null
 * counters on that generation's teams are then set to 0. Errors after the first call are logged,
 * not rethrown.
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
import java.util.logging.Level;

public class TeamSizePostDBUpdation extends PostDBUpdation {
	public TeamSizePostDBUpdation(ReportTask reportTask) {
		initialize(reportTask);
	}

	@Override
	public void update() throws Exception {
		// Calls the base class's six-argument helper with MEMBERS_COUNT as the target; an
		// exception from it leaves update before anything below runs.
		updateDataUsingGroupBy("O365TeamMembers", "O365Teams", "TEAM_ID", "OBJECT_ID", "MEMBERS_COUNT", null);
		DataSet ds = null;
		Connection con = null;
		try {
			// Grouping by TEAM_ID and MEMBER_TYPE gives one COUNT per team per type, and sorting
			// by TEAM_ID keeps each team's rows adjacent, which the once-per-team reset below
			// relies on.
			SelectQuery sQ = getGroupByQuery("O365TeamMembers", new String[] { "TEAM_ID", "MEMBER_TYPE" }, null);
			sQ.addSortColumn(new SortColumn("O365TeamMembers", "TEAM_ID", true));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			con = relationalAPI.getConnection();

			ds = relationalAPI.executeQuery(relationalAPI.getSelectSQL(sQ), con);
			String tableName = "O365Teams";
			SelectQuery groupQuery = new SelectQueryImpl(Table.getTable(tableName));
			Criteria criteria = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);

			Long generationId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
			groupQuery.addJoin(new Join(tableName, "O365TeamMembers", new String[] { "OBJECT_ID" }, new String[] { "TEAM_ID" }, Join.INNER_JOIN));
			// Only teams with a member row whose GENERATION_ID passes code 4 against this report's
			// generation are paged; distinct keeps one row per team.
			criteria = criteria.and(new Criteria(Column.getColumn("O365TeamMembers", "GENERATION_ID"), generationId, 4));
			groupQuery.addSelectColumn(Column.getColumn(tableName, "*"));
			groupQuery.addSortColumn(new SortColumn(tableName, "OBJECT_ID", true));
			groupQuery.setDistinct(true);
			groupQuery.setCriteria(criteria);
			int startIndex = 1;
			Range range = new Range(startIndex, 100);
			groupQuery.setRange(range);
			DataObject dataObject = CommonUtil.getPersistenceLite().get(groupQuery);
			// Holds the id of the team whose counters were last reset.
			String currentTeamID = "";
			while (ds.next()) {
				Row teamRow = dataObject.getRow(tableName, new Criteria(Column.getColumn(tableName, "OBJECT_ID"), ds.getValue("TEAM_ID"), QueryConstants.EQUAL));

				// On a miss, edits are flushed first so they are not lost, and the next pages are
				// read until the team turns up. A team on no later page is skipped, and the walk goes
				// on from the page it was on.
				if (teamRow == null) {
					CommonUtil.getPersistenceLite().update(dataObject);
					int pageIndex = startIndex;
					DataObject page = dataObject;
					while (teamRow == null && !dataObject.isEmpty()) {
						startIndex += 100;
						range = new Range(startIndex, 100);
						groupQuery.setRange(range);
						dataObject = CommonUtil.getPersistenceLite().get(groupQuery);
						teamRow = dataObject.getRow(tableName, new Criteria(Column.getColumn(tableName, "OBJECT_ID"), ds.getValue("TEAM_ID"), QueryConstants.EQUAL));
					}
					if (teamRow == null) {
						startIndex = pageIndex;
						dataObject = page;
					}
				}
				// Example: rows (T1, Guest, 2) then (T1, User, 5). The first resets T1 to 0 and 0
				// and sets GUEST_COUNT 2; the second sees the same id and sets USER_COUNT 5. A
				// team with only User rows ends with GUEST_COUNT 0, not an older value.
				if (teamRow != null && !currentTeamID.equals(teamRow.get("OBJECT_ID"))) {
					currentTeamID = (String) teamRow.get("OBJECT_ID");
					teamRow.set("USER_COUNT", 0);
					teamRow.set("GUEST_COUNT", 0);
				}
				if (teamRow != null) {
					// A null type or any type other than the exact "User" or "Guest" leaves both
					// counters unchanged, though the row is still marked as updated.
					if(ds.getAsString("MEMBER_TYPE") != null) {
						switch(ds.getAsString("MEMBER_TYPE")) {
							case "User":
								teamRow.set("USER_COUNT", ds.getValue("COUNT"));
							break;
							case "Guest":
								teamRow.set("GUEST_COUNT", ds.getValue("COUNT"));
							break;
						}
					}
					dataObject.updateRow(teamRow);
				}
			}
			// Writes the last page, which the miss handling never flushed.
			CommonUtil.getPersistenceLite().update(dataObject);

			// The zeroing below uses the ALL_TEAMS report's generation rather than reportGenRow;
			// if none is found, nulls are left as they are.
			Row groupGenRow = ReportsActionHandler.getReportGenRow(ReportHandler.getReportId("ALL_TEAMS"), reportTask.getLoginId(), reportTask.getAccountId(), false, null, false);
			if (groupGenRow != null) {
				Criteria c = new Criteria(Column.getColumn("O365Teams", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
				c = c.and(new Criteria(Column.getColumn("O365Teams", "GENERATION_ID"), groupGenRow.get("REPORT_GENERATION_ID"), 4));
				UpdateQuery updateQuery = new UpdateQueryImpl("O365Teams");
				// Teams whose MEMBERS_COUNT is still null get all three counters set to 0.
				updateQuery.setCriteria(c.and(new Criteria(Column.getColumn("O365Teams", "MEMBERS_COUNT"), null, QueryConstants.EQUAL)));
				updateQuery.setUpdateColumn("MEMBERS_COUNT", 0);
				updateQuery.setUpdateColumn("USER_COUNT", 0);
				updateQuery.setUpdateColumn("GUEST_COUNT", 0);
				CommonUtil.getPersistenceLite().update(updateQuery);
				updateQuery = new UpdateQueryImpl("O365Teams");
				// Teams the walk never set may still hold a null in one column; each column is
				// zeroed in its own pass so a value in the other column is kept.
				updateQuery.setCriteria(c.and(new Criteria(Column.getColumn("O365Teams", "USER_COUNT"), null, QueryConstants.EQUAL)));
				updateQuery.setUpdateColumn("USER_COUNT", 0);
				CommonUtil.getPersistenceLite().update(updateQuery);
				updateQuery = new UpdateQueryImpl("O365Teams");
				updateQuery.setCriteria(c.and(new Criteria(Column.getColumn("O365Teams", "GUEST_COUNT"), null, QueryConstants.EQUAL)));
				updateQuery.setUpdateColumn("GUEST_COUNT", 0);
				CommonUtil.getPersistenceLite().update(updateQuery);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "postdbupdation failed in TeamSizePostDBUpdation : ", e);
		} finally {
			DBUtil.safeClose(con, ds);
		}
	}

}
