/*
 * Refreshes member counters on O365TeamChannels for the task's account. update first runs the
 * inherited group-by helper for MEMBERS_COUNT. It then reads counts grouped by channel and member
 * type, pages through the channels 100 at a time in OBJECT_ID order and sets GUEST_COUNT,
 * USER_COUNT and OWNER_COUNT on each matching row, flushing every page it leaves. If a
 * TEAM_CHANNELS report generation exists, null counters on that generation's channels are set to
 * 0. Errors after the first call are logged, not rethrown.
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

public class TeamsChannelsSizePostDBUpdation extends PostDBUpdation {
	public TeamsChannelsSizePostDBUpdation(ReportTask reportTask) {
		initialize(reportTask);
	}

	@Override
	public void update() throws Exception {
		// Calls the base class's six-argument helper with MEMBERS_COUNT as the target; an
		// exception from it leaves update before anything below runs.
		updateDataUsingGroupBy("O365TeamChannelMembers", "O365TeamChannels", "TEAM_CHANNEL_ID", "OBJECT_ID", "MEMBERS_COUNT", null);
		DataSet ds = null;
		Connection con = null;
		try {
			// One COUNT per channel per member type, sorted by TEAM_CHANNEL_ID so each channel's
			// rows are adjacent for the reset below.
			SelectQuery sQ = getGroupByQuery("O365TeamChannelMembers", new String[] { "TEAM_CHANNEL_ID", "MEMBER_TYPE" }, null);
			// The inner join keeps only member rows whose channel exists in O365TeamChannels.
			sQ.addJoin(new Join("O365TeamChannelMembers", "O365TeamChannels", new String[] { "TEAM_CHANNEL_ID" }, new String[] { "OBJECT_ID" }, Join.INNER_JOIN));
			sQ.addSortColumn(new SortColumn("O365TeamChannelMembers", "TEAM_CHANNEL_ID", true));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			con = relationalAPI.getConnection();

			ds = relationalAPI.executeQuery(relationalAPI.getSelectSQL(sQ), con);
			SelectQuery channelQuery = new SelectQueryImpl(Table.getTable("O365TeamChannels"));
			Criteria criteria = new Criteria(Column.getColumn("O365TeamChannels", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);

			Long generationId = (Long) this.reportGenRow.get("REPORT_GENERATION_ID");
			channelQuery.addJoin(new Join("O365TeamChannels", "O365TeamChannelMembers", new String[] { "OBJECT_ID" }, new String[] { "TEAM_CHANNEL_ID" }, Join.INNER_JOIN));

			// Only channels with a member row whose GENERATION_ID passes code 4 against this
			// report's generation are paged; distinct keeps one row per channel.
			criteria = criteria.and(new Criteria(Column.getColumn("O365TeamChannelMembers", "GENERATION_ID"), generationId, 4));

			channelQuery.addSelectColumn(Column.getColumn("O365TeamChannels", "*"));
			channelQuery.setDistinct(true);
			channelQuery.setCriteria(criteria);
			channelQuery.addSortColumn(new SortColumn("O365TeamChannels", "OBJECT_ID", true));
			int startIndex = 1;
			Range range = new Range(startIndex, 100);
			channelQuery.setRange(range);
			DataObject dataObject = CommonUtil.getPersistenceLite().get(channelQuery);
			// Holds the id of the channel whose counters were last reset.
			String currentChannelID = "";
			while (ds.next()) {
				Row channelRow = dataObject.getRow("O365TeamChannels", new Criteria(Column.getColumn("O365TeamChannels", "OBJECT_ID"), ds.getValue("TEAM_CHANNEL_ID"), QueryConstants.EQUAL));

				// Each miss flushes the page and reads the next pages until the id turns up. An id on
				// no later page has its counts skipped, and the walk goes on from the page it was on.
				if (channelRow == null) {
					CommonUtil.getPersistenceLite().update(dataObject);
					int pageIndex = startIndex;
					DataObject page = dataObject;
					while (channelRow == null && !dataObject.isEmpty()) {
						startIndex += 100;
						range = new Range(startIndex, 100);
						channelQuery.setRange(range);
						dataObject = CommonUtil.getPersistenceLite().get(channelQuery);
						channelRow = dataObject.getRow("O365TeamChannels",
								new Criteria(Column.getColumn("O365TeamChannels", "OBJECT_ID"), ds.getValue("TEAM_CHANNEL_ID"), QueryConstants.EQUAL));
					}
					if (channelRow == null) {
						startIndex = pageIndex;
						dataObject = page;
					}
				}
				// On the first grouped row of each channel, all three type counters go to 0, so a
				// type missing from this run's counts ends at 0 rather than keeping an older
				// value.
				if (channelRow != null && !currentChannelID.equals(channelRow.get("OBJECT_ID"))) {
					currentChannelID = (String) channelRow.get("OBJECT_ID");
					channelRow.set("GUEST_COUNT", 0);
					channelRow.set("USER_COUNT", 0);
					channelRow.set("OWNER_COUNT", 0);
				}

				if (channelRow != null) {
					String memberType = ds.getAsString("MEMBER_TYPE");
					// Types are matched case-insensitively by substring, in the order GUEST, USER,
					// OWNER. "Guest" sets GUEST_COUNT and "owner" sets OWNER_COUNT; a type
					// containing both USER and OWNER counts as user. A null or unmatched type
					// changes nothing.
					if (memberType != null) {
						if (memberType.toUpperCase().contains("GUEST")) {
							channelRow.set("GUEST_COUNT", ds.getValue("COUNT"));
						} else if (memberType.toUpperCase().contains("USER")) {
							channelRow.set("USER_COUNT", ds.getValue("COUNT"));
						} else if (memberType.toUpperCase().contains("OWNER")) {
							channelRow.set("OWNER_COUNT", ds.getValue("COUNT"));
						}
					}
					dataObject.updateRow(channelRow);
				}
			}
			// Writes the last page, which the miss handling never flushed.
			CommonUtil.getPersistenceLite().update(dataObject);

			// The zeroing below uses the TEAM_CHANNELS report's generation rather than
			// reportGenRow; if none is found, nulls are left as they are.
			Row channelGenRow = ReportsActionHandler.getReportGenRow(ReportHandler.getReportId("TEAM_CHANNELS"), reportTask.getLoginId(), reportTask.getAccountId(), false, null, false);
			if (channelGenRow != null) {
				// The account and generation filter is shared by every zeroing pass.
				Criteria c = new Criteria(Column.getColumn("O365TeamChannels", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
				c = c.and(new Criteria(Column.getColumn("O365TeamChannels", "GENERATION_ID"), channelGenRow.get("REPORT_GENERATION_ID"), 4));
				UpdateQuery updateQuery = new UpdateQueryImpl("O365TeamChannels");
				// Channels whose MEMBERS_COUNT is still null get all four counters set to 0.
				updateQuery.setCriteria(c.and(new Criteria(Column.getColumn("O365TeamChannels", "MEMBERS_COUNT"), null, QueryConstants.EQUAL)));
				updateQuery.setUpdateColumn("MEMBERS_COUNT", 0);
				updateQuery.setUpdateColumn("USER_COUNT", 0);
				updateQuery.setUpdateColumn("GUEST_COUNT", 0);
				updateQuery.setUpdateColumn("OWNER_COUNT", 0);
				CommonUtil.getPersistenceLite().update(updateQuery);
				updateQuery = new UpdateQueryImpl("O365TeamChannels");
				// Each remaining null counter is then zeroed in its own pass, so values in the
				// other columns are kept.
				updateQuery.setCriteria(c.and(new Criteria(Column.getColumn("O365TeamChannels", "USER_COUNT"), null, QueryConstants.EQUAL)));
				updateQuery.setUpdateColumn("USER_COUNT", 0);
				CommonUtil.getPersistenceLite().update(updateQuery);
				updateQuery = new UpdateQueryImpl("O365TeamChannels");
				updateQuery.setCriteria(c.and(new Criteria(Column.getColumn("O365TeamChannels", "GUEST_COUNT"), null, QueryConstants.EQUAL)));
				updateQuery.setUpdateColumn("GUEST_COUNT", 0);
				CommonUtil.getPersistenceLite().update(updateQuery);
				updateQuery = new UpdateQueryImpl("O365TeamChannels");
				updateQuery.setCriteria(c.and(new Criteria(Column.getColumn("O365TeamChannels", "GUEST_COUNT"), null, QueryConstants.EQUAL)));
				updateQuery.setUpdateColumn("GUEST_COUNT", 0);
				CommonUtil.getPersistenceLite().update(updateQuery);
				updateQuery = new UpdateQueryImpl("O365TeamChannels");
				// Zeroes OWNER_COUNT on channels where only that column is still null.
				updateQuery.setCriteria(c.and(new Criteria(Column.getColumn("O365TeamChannels", "OWNER_COUNT"), null, QueryConstants.EQUAL)));
				updateQuery.setUpdateColumn("OWNER_COUNT", 0);
				CommonUtil.getPersistenceLite().update(updateQuery);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "postdbupdation failed in TeamsChannelsSizePostDBUpdation : ", e);
		} finally {
			DBUtil.safeClose(con, ds);
		}
	}

}
