/*
 * Fills per-site counters in O365SPSites from grouped counts over O365SPLists for the task's
 * account. update makes three passes through updateDataUsingGroupBy, each pairing one filter on
 * the list rows with one target column. The helper reads the grouped counts sorted by key and
 * pages through the matching site rows 100 at a time in the same key order. It writes each count
 * onto its row, flushes every page it leaves or finishes, and ends with one bulk update over the
 * account's rows, driven by the ids it wrote. The account id and generation filters come from
 * reportTask and reportGenRow in the base class.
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
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.reports.ReportTask;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class SiteStatsPostDBUpdation extends PostDBUpdation {
	/**
	 * Hands the task to the base initialize; update later reads reportTask and reportGenRow from
	 * the base class.
	 */
	public SiteStatsPostDBUpdation(ReportTask reportTask) {
		initialize(reportTask);
	}

	@Override
	public void update() {
		// LIST_COUNT and DRIVE_COUNT both count lists per SITE_ID against TEMPLATE_NAME
		// "documentLibrary" and differ only in the comparison code, 13 here and 12 below.
		Criteria crit = new Criteria(Column.getColumn("O365SPLists", "TEMPLATE_NAME"), "documentLibrary", 13);
		updateDataUsingGroupBy("O365SPLists", "O365SPSites", "SITE_ID", "OBJECT_ID", "SITE_ID", "LIST_COUNT", crit, true);
		crit = new Criteria(Column.getColumn("O365SPLists", "TEMPLATE_NAME"), "documentLibrary", 12);
		updateDataUsingGroupBy("O365SPLists", "O365SPSites", "SITE_ID", "OBJECT_ID", "SITE_ID", "DRIVE_COUNT", crit, true);
		// SITE_COUNT groups by PARENT_SITE_GUID and counts only lists whose parent site value is
		// not null.
		crit = new Criteria(Column.getColumn("O365SPLists", "PARENT_SITE_GUID"), null, QueryConstants.NOT_EQUAL);
		updateDataUsingGroupBy("O365SPLists", "O365SPSites", "PARENT_SITE_GUID", "OBJECT_ID", "SITE_ID", "SITE_COUNT", crit, true);
	}

	/**
	 * Writes grouped counts from groupByTable into columnToUpdate of tableToUpdate, matching each
	 * groupByColumn value against joinColumn1 of the target rows. Exceptions are logged and not
	 * rethrown, so update goes on to its next pass, and the connection and data set are closed in
	 * every case.
	 */
	@SuppressWarnings("resource")
	void updateDataUsingGroupBy(String groupByTable, String tableToUpdate, String groupByColumn, String joinColumn1, String joinColumn2, String columnToUpdate,
			Criteria crit, Boolean addJoin) {
		DataSet ds = null;
		Connection con = null;
		int startIndex = 1;
		try {
			List idList = new ArrayList();
			SelectQuery sQ = getGroupByQuery(groupByTable, new String[] { groupByColumn }, crit);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			con = relationalAPI.getConnection();
			// Sorting the counts by key lets the page walk below move forward only; a key whose
			// target row sits on an earlier page is not found again.
			sQ.addSortColumn(new SortColumn(groupByTable, groupByColumn, true));
			CommonConstants.logger.fine("Post DB Updation : " + groupByTable + " : " + relationalAPI.getSelectSQL(sQ));
			ds = relationalAPI.executeQuery(sQ, con);

			SelectQuery groupQuery = new SelectQueryImpl(Table.getTable(tableToUpdate));
			// The account filter is shared by the paged read and the closing bulk update.
			Criteria accountCrit = new Criteria(Column.getColumn(tableToUpdate, "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);

			Criteria criteria = accountCrit;
			Long generationId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
			Object reportGenVersion = reportGenRow.get("REPORT_GENERATION_VERSION");
			// With addJoin, target rows are inner-joined to groupByTable on joinColumn1 =
			// joinColumn2, so only sites with at least one list row are paged.
			if (addJoin) {
				groupQuery.addJoin(new Join(tableToUpdate, groupByTable, new String[] { joinColumn1 }, new String[] { joinColumn2 }, Join.INNER_JOIN));
			}
			// A null REPORT_GENERATION_VERSION filters by generation through
			// O365ObjectReportResult joined on HASH_ID; otherwise groupByTable's own GENERATION_ID
			// is compared with code 4.
			if (reportGenVersion == null) {
				criteria = criteria.and(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL));
				Join userJoin = new Join(groupByTable, "O365ObjectReportResult", new String[] { "HASH_ID" }, new String[] { "HASH_ID" },
						Join.INNER_JOIN);
				groupQuery.addJoin(userJoin);
			} else {
				criteria = criteria.and(new Criteria(Column.getColumn(groupByTable, "GENERATION_ID"), generationId, 4));
			}
			groupQuery.addSelectColumn(Column.getColumn(tableToUpdate, "*"));
			groupQuery.addSortColumn(new SortColumn(tableToUpdate, joinColumn1, true));
			// Distinct keeps one copy of each site despite the join fanning out to its many list
			// rows, so each page of 100 holds up to 100 sites.
			groupQuery.setDistinct(true);
			criteria = criteria.and(accountCrit);
			groupQuery.setCriteria(criteria);
			CommonConstants.logger.fine("Post DB Updation : " + tableToUpdate + " : " + relationalAPI.getSelectSQL(groupQuery));
			// Pages are 1-based: start 1 covers rows 1 to 100, start 101 covers rows 101 to 200.
			Range range = new Range(startIndex, 100);
			groupQuery.setRange(range);
			DataObject dataObject = CommonUtil.getPersistenceLite().get(groupQuery);
			while (ds.next()) {
				// The lookup searches only the page held in memory; a miss starts the forward
				// walk.
				Row siteRow = dataObject.getRow(tableToUpdate, new Criteria(Column.getColumn(tableToUpdate, joinColumn1), ds.getValue(groupByColumn), QueryConstants.EQUAL));
				if (siteRow == null) {
					// The current page is flushed before it is replaced so its edits are kept.
					// Paging moves forward until the id turns up or a page comes back empty, and
					// then goes back to the page it was on.
					int pageIndex = startIndex;
					DataObject page = dataObject;
					do {
						CommonUtil.getPersistenceLite().update(dataObject);
						startIndex += 100;
						range = new Range(startIndex, 100);
						groupQuery.setRange(range);
						dataObject = CommonUtil.getPersistenceLite().get(groupQuery);
						if (dataObject.isEmpty())
							break;
						siteRow = dataObject.getRow(tableToUpdate, new Criteria(Column.getColumn(tableToUpdate, joinColumn1), ds.getValue(groupByColumn), QueryConstants.EQUAL));
					} while (siteRow == null);
					if (siteRow == null) {
						// Example: a key on no later page, walking from start 1, reads start 101,
						// finds it empty and falls back to start 1 and the first page, which has
						// already been flushed but stays the working page.
						startIndex = pageIndex;
						dataObject = page;
					}
				}
				if (siteRow == null) {
					// A key that is never found keeps no count and stays out of idList.
					CommonConstants.logger.fine(
							"Post DB Updation : missing entries (might be new entries that are not still added in " + tableToUpdate + " table) -> " + ds.getValue(groupByColumn) + " - startindex : " + startIndex);
				}
				if (siteRow != null) {
					// COUNT is the aggregate column of the group-by query; the edited row reaches
					// the database when its page is flushed.
					siteRow.set(columnToUpdate, ds.getValue("COUNT"));
					dataObject.updateRow(siteRow);
					// Each id goes into idList once.
					if (!idList.contains(ds.getValue(groupByColumn))) {
						idList.add(ds.getValue(groupByColumn));

					}
				}
			}
			// The last page is flushed here, because within the loop pages are only written when a
			// miss moves the walk on.
			CommonUtil.getPersistenceLite().update(dataObject);
			UpdateQuery updateQuery = new UpdateQueryImpl(tableToUpdate);
			// Sets columnToUpdate to 0 on the account's rows whose joinColumn1 meets comparison
			// code 9 against the ids written above.
			updateQuery.setCriteria(accountCrit.and(new Criteria(Column.getColumn(tableToUpdate, joinColumn1), idList.toArray(), 9)));
			updateQuery.setUpdateColumn(columnToUpdate, 0);
			CommonUtil.getPersistenceLite().update(updateQuery);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "postdbupdation failed in PostDBUpdation : ", e);
		} finally {
			DBUtil.safeClose(con, ds);
		}
	}

}
