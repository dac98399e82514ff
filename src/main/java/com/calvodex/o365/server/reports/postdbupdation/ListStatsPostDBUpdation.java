/*
 * Fills per-list statistics on the account's O365SPLists rows from the O365SPListItems rows of the
 * current generation: item counts, then folder and file counts by content type, then summed item
 * sizes. Each pass runs a grouped query over the items sorted by site and list. It then walks
 * O365SPLists in pages of 100 rows sorted by site and object id, matching each group to its list
 * row and saving a page as the walk leaves it. After each pass an update query writes 0 into that
 * pass's column for account rows picked by a criterion over the WEB_URL values it collected.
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
import com.calvodex.o365.server.reports.ReportConstants;
import com.calvodex.o365.server.reports.ReportTask;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class ListStatsPostDBUpdation extends PostDBUpdation
{
	
	/**
	 * initialize loads the generation row that getGroupByQuery and updateGroupByQuerySize read, so
	 * it has to run here, before update is called.
	 */
	public ListStatsPostDBUpdation(ReportTask reportTask) {
		initialize(reportTask);
	}
	
	/**
	 * Runs the item-count pass, the folder and file-count pass, then the size pass. The first and
	 * last catch and log their own exceptions, so a failure there does not stop the others. A
	 * failure in this method's own steps is logged and skips everything after it, including the
	 * final delete.
	 */
	@Override
	public void update() {
		DataSet ds = null;
		Connection con = null;
		int startIndex = 1;
		try {
			List listWithFolderCount = new ArrayList();
			List listWithFileCount = new ArrayList();
			// The override below ignores groupByColumn, joinColumn and crit, and always groups on
			// SITE_ID and LIST_ID.
			updateDataUsingGroupBy("O365SPListItems", "O365SPLists", "LIST_ID", "OBJECT_ID", "ITEM_COUNT", null);
			// One row per site, list and content type with its COUNT. Sorting on site then list
			// keeps all rows of one list next to each other, which the file-count sum depends on.
			SelectQuery sQ = getGroupByQuery("O365SPListItems", new String[] {"SITE_ID", "LIST_ID", "CONTENT_TYPE"}, null);
			sQ.addSortColumn(new SortColumn("O365SPListItems", "SITE_ID", true));
			sQ.addSortColumn(new SortColumn("O365SPListItems", "LIST_ID", true));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			con = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(sQ, con);
			
			String tableToUpdate = "O365SPLists";
			SelectQuery groupQuery = new SelectQueryImpl(Table.getTable(tableToUpdate));
			Criteria crit = new Criteria(Column.getColumn(tableToUpdate, "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);

			groupQuery.addSelectColumn(Column.getColumn("O365SPLists", "*"));
			groupQuery.addSortColumn(new SortColumn("O365SPLists", "SITE_ID", true));
			groupQuery.addSortColumn(new SortColumn("O365SPLists", "OBJECT_ID", true));
			groupQuery.setCriteria(crit);
			// The walk steps startIndex by 100, so pages begin at rows 1, 101, 201 and so on.
			Range range = new Range(startIndex, 100);
			groupQuery.setRange(range);
			DataObject dataObject = CommonUtil.getPersistenceLite().get(groupQuery);
			// Last Row object given a file count. A later non-folder group for the same Row object
			// adds to FILE_COUNT instead of replacing it.
			Row fileCountRow = null;
			while (ds.next()) {
				// Site and list id of the group pick its list row, looking only inside the page
				// now loaded.
				crit = new Criteria(Column.getColumn("O365SPLists", "SITE_ID"), ds.getValue("SITE_ID"), QueryConstants.EQUAL);
				crit = (crit.and(new Criteria(Column.getColumn("O365SPLists", "OBJECT_ID"), ds.getValue("LIST_ID"), QueryConstants.EQUAL)));
				Row listRow = dataObject.getRow("O365SPLists", crit);
				// When a pair is not in the current page, the page's edits are saved and the next
				// pages of 100 rows are loaded until the pair turns up. A pair on no later page is
				// skipped, and the walk goes on from the page it was on.
				if(listRow == null) {
					CommonUtil.getPersistenceLite().update(dataObject);
					int pageIndex = startIndex;
					DataObject page = dataObject;
					while(listRow == null && !dataObject.isEmpty()) {
						startIndex=startIndex+100;
						range = new Range(startIndex, 100);
						groupQuery.setRange(range);
						dataObject = CommonUtil.getPersistenceLite().get(groupQuery);
						listRow = dataObject.getRow("O365SPLists", crit);
					}
					if(listRow == null) {
						startIndex = pageIndex;
						dataObject = page;
					}
				}
				if(listRow != null)
				{
					// A null content type skips both counts, but the row is still marked updated
					// below.
					if(ds.getAsString("CONTENT_TYPE") != null)
					switch (ds.getAsString("CONTENT_TYPE")){
						case "Folder":
							// Folder groups overwrite FOLDER_COUNT and leave fileCountRow alone. A
							// list read as Document 5, Folder 2, Item 3 still ends with
							// FOLDER_COUNT 2 and FILE_COUNT 8.
							listRow.set("FOLDER_COUNT", ds.getValue("COUNT"));
							if(!listWithFolderCount.contains(listRow.get("WEB_URL")))
							listWithFolderCount.add(listRow.get("WEB_URL"));
							break;
						default:
							// A list's rows of several content types add up to its file count.
							listRow.set("FILE_COUNT", listRow == fileCountRow ? ((Number) listRow.get("FILE_COUNT")).longValue() + ((Number) ds.getValue("COUNT")).longValue() : ds.getValue("COUNT"));
							fileCountRow = listRow;
							if(!listWithFileCount.contains(listRow.get("WEB_URL")))
							listWithFileCount.add(listRow.get("WEB_URL"));
							break;
					}
					// updateRow only marks the change in the page. It reaches the database when
					// the page is saved on a miss or after the loop.
					dataObject.updateRow(listRow);
				}
			}
			
			// Saves the last page loaded, which no miss has flushed yet.
			CommonUtil.getPersistenceLite().update(dataObject);
			
			UpdateQuery updateQuery = new UpdateQueryImpl("O365SPLists");
			Criteria accountCrit = new Criteria(Column.getColumn("O365SPLists", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
			// Operator 9 is applied between WEB_URL and the URLs of lists that received a file
			// count. The account's rows it matches get FILE_COUNT 0.
			updateQuery.setCriteria(accountCrit.and(new Criteria(Column.getColumn("O365SPLists", "WEB_URL"), listWithFileCount.toArray(), 9)));
			updateQuery.setUpdateColumn("FILE_COUNT", 0);
			CommonUtil.getPersistenceLite().update(updateQuery);
			
			// The query object is reused, so FILE_COUNT is cleared from its update columns first;
			// otherwise the folder statement would also write FILE_COUNT 0. setCriteria then puts
			// in the folder URLs' criterion.
			updateQuery.getUpdateColumns().clear();
			updateQuery.setCriteria(accountCrit.and(new Criteria(Column.getColumn("O365SPLists", "WEB_URL"), listWithFolderCount.toArray(), 9)));
			updateQuery.setUpdateColumn("FOLDER_COUNT", 0);
			CommonUtil.getPersistenceLite().update(updateQuery);
			
			updateGroupByQuerySize("O365SPListItems");
			
			// Deletes the account's item rows picked by a LIST_NAME criterion built with null. It
			// runs after all three passes, so those rows were included in the counts and sizes
			// just written.
			CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("O365SPListItems", "LIST_NAME"), null, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365SPListItems","O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL)));
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "postdbupdation failed in ListStatsPostDBUpdation : ", e);
		}
		finally {
			DBUtil.safeClose(con, ds);
		}		
	}
	
	/**
	 * Sums ITEM_SIZE per site and list and stores the sum as TOTAL_SIZE on the matching list row,
	 * paging through the lists as update does. It opens its own connection and logs its own
	 * failures.
	 */
	void updateGroupByQuerySize(String groupByTable) {
		DataSet ds = null;
		Connection con = null;
		int startIndex = 1;
		List listWithItemSum = new ArrayList();
		try {
			SelectQuery sQ = new SelectQueryImpl(Table.getTable(groupByTable));
			Long generationId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
			Criteria crit;
		
			// With no REPORT_GENERATION_VERSION, items are limited through an inner join to
			// O365ObjectReportResult rows of this generation id. Otherwise they are limited by
			// GENERATION_ID compared with operator 4.
			Object reportGenVersion=reportGenRow.get("REPORT_GENERATION_VERSION");
			if (reportGenVersion == null) {
				crit = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL);
				Join userJoin = new Join(groupByTable, "O365ObjectReportResult", new String[] {"OBJECT_ID"}, new String[] {"OBJECT_ID"}, Join.INNER_JOIN);
				sQ.addJoin(userJoin);
			}
			else {
				crit = new Criteria(Column.getColumn(groupByTable, "GENERATION_ID"), generationId, 4);
			}
			
			Column countColumn = new Column(groupByTable, "ITEM_SIZE").summation(); //No I18N
			countColumn.setColumnAlias("SUM");
			sQ.addSelectColumn(countColumn);

			Column column = Column.getColumn(groupByTable, "SITE_ID");
			sQ.addGroupByColumn(column);
			sQ.addSelectColumn(column);
			
			column = Column.getColumn(groupByTable, "LIST_ID");
			sQ.addGroupByColumn(column);
			sQ.addSelectColumn(column);
			
			sQ.setCriteria(crit);
			
			// Same site then list order as the list pages' SITE_ID then OBJECT_ID sort, so the
			// paged walk only ever moves forward.
			sQ.addSortColumn(new SortColumn("O365SPListItems", "SITE_ID", true));
			sQ.addSortColumn(new SortColumn("O365SPListItems", "LIST_ID", true));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			con = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(relationalAPI.getSelectSQL(sQ), con);
			
			String tableToUpdate = "O365SPLists";
			SelectQuery groupQuery = new SelectQueryImpl(Table.getTable(tableToUpdate));
			crit = new Criteria(Column.getColumn(tableToUpdate, "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);

			groupQuery.addSelectColumn(Column.getColumn("O365SPLists", "*"));
			groupQuery.addSortColumn(new SortColumn("O365SPLists", "SITE_ID", true));
			groupQuery.addSortColumn(new SortColumn("O365SPLists", "OBJECT_ID", true));
			groupQuery.setCriteria(crit);
			Range range = new Range(startIndex, 100);
			groupQuery.setRange(range);
			DataObject dataObject = CommonUtil.getPersistenceLite().get(groupQuery);
			
			while (ds.next()) {
				crit = new Criteria(Column.getColumn("O365SPLists", "SITE_ID"), ds.getValue("SITE_ID"), QueryConstants.EQUAL);
				crit = (crit.and(new Criteria(Column.getColumn("O365SPLists", "OBJECT_ID"), ds.getValue("LIST_ID"), QueryConstants.EQUAL)));
				Row listRow = dataObject.getRow("O365SPLists", crit);
				if(listRow == null) {
					CommonUtil.getPersistenceLite().update(dataObject);
					int pageIndex = startIndex;
					DataObject page = dataObject;
					while(listRow == null && !dataObject.isEmpty()) {
						startIndex = startIndex+100;
						range = new Range(startIndex, 100);
						groupQuery.setRange(range);
						dataObject = CommonUtil.getPersistenceLite().get(groupQuery);
						listRow = dataObject.getRow("O365SPLists", crit);
					}
					if(listRow == null) {
						startIndex = pageIndex;
						dataObject = page;
					}
				}
				if(listRow != null){					
					// 0 is stored first, so a null SUM, as when every item's size is null, leaves
					// TOTAL_SIZE at 0.
					listRow.set("TOTAL_SIZE", Integer.valueOf(0));
					if(ds.getAsString("SUM") != null)
					listRow.set("TOTAL_SIZE", Long.valueOf(Long.parseLong(ds.getAsString("SUM"))));
					if(!listWithItemSum.contains(listRow.get("WEB_URL")))
					listWithItemSum.add(listRow.get("WEB_URL"));
					dataObject.updateRow(listRow);		
				}
			}
			
			CommonUtil.getPersistenceLite().update(dataObject);
			
			UpdateQuery updateQuery = new UpdateQueryImpl("O365SPLists");
			Criteria accountCrit = new Criteria(Column.getColumn("O365SPLists", "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
			updateQuery.setCriteria(accountCrit.and(new Criteria(Column.getColumn("O365SPLists", "WEB_URL"), listWithItemSum.toArray(), 9)));
			updateQuery.setUpdateColumn("TOTAL_SIZE", 0);
			CommonUtil.getPersistenceLite().update(updateQuery);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "postdbupdation failed in ListStatsPostDBUpdation : ", e);
		}
		finally {
			DBUtil.safeClose(con, ds);
		}
	}	
	
	@Override
	void updateDataUsingGroupBy(String groupByTable, String tableToUpdate, String groupByColumn, String joinColumn, String columnToUpdate, Criteria crit) {
		DataSet ds = null;
		Connection con = null;
		int startIndex = 1;
		try {
			List idList=new ArrayList();

			SelectQuery sQ = getGroupByQuery("O365SPListItems", new String[] {"SITE_ID", "LIST_ID"}, null);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			con = relationalAPI.getConnection();
			
			// Sorted by site then list, matching the page query's SITE_ID then OBJECT_ID order
			// below.
			sQ.addSortColumn(new SortColumn(groupByTable, "SITE_ID", true),0);
			sQ.addSortColumn(new SortColumn(groupByTable, "LIST_ID", true),1);
			
			ReportConstants.logger.fine("Post DB Updation : " + groupByTable + " : " + relationalAPI.getSelectSQL(sQ)); //No I18N
			ds = relationalAPI.executeQuery(sQ, con);
			
			SelectQuery groupQuery = new SelectQueryImpl(Table.getTable(tableToUpdate));
			Criteria criteria = new Criteria(Column.getColumn(tableToUpdate, "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);

			groupQuery.addSelectColumn(Column.getColumn(tableToUpdate, "*"));
			groupQuery.addSortColumn(new SortColumn(tableToUpdate, "SITE_ID", true),0);
			groupQuery.addSortColumn(new SortColumn(tableToUpdate, "OBJECT_ID", true),1);
			groupQuery.setCriteria(criteria);
			
			ReportConstants.logger.fine("Post DB Updation : " + tableToUpdate + " : " + relationalAPI.getSelectSQL(groupQuery)); //No I18N
			
			Range range = new Range(startIndex, 100);
			groupQuery.setRange(range);
			DataObject dataObject = CommonUtil.getPersistenceLite().get(groupQuery);
			while (ds.next()) {
				// The crit parameter is overwritten here, so any criterion a caller passes never
				// reaches this pass.
				crit = new Criteria(Column.getColumn("O365SPLists", "SITE_ID"), ds.getValue("SITE_ID"), QueryConstants.EQUAL);
				crit = (crit.and(new Criteria(Column.getColumn("O365SPLists", "OBJECT_ID"), ds.getValue("LIST_ID"), QueryConstants.EQUAL)));
				Row listRow = dataObject.getRow(tableToUpdate, crit);
				if(listRow == null) {
					CommonUtil.getPersistenceLite().update(dataObject);
					int pageIndex = startIndex;
					DataObject page = dataObject;
					while(listRow == null && !dataObject.isEmpty()) {
						startIndex=startIndex+100;
						range = new Range(startIndex, 100);
						groupQuery.setRange(range);
						dataObject = CommonUtil.getPersistenceLite().get(groupQuery);
						listRow = dataObject.getRow(tableToUpdate, crit);
					}
					if(listRow == null) {
						startIndex = pageIndex;
						dataObject = page;
					}
				}
				
				if(listRow != null){					
					listRow.set(columnToUpdate, ds.getValue("COUNT"));
					dataObject.updateRow(listRow);
					if(!idList.contains(listRow.get("WEB_URL")))
					idList.add(listRow.get("WEB_URL"));
				}	
			}			
			CommonUtil.getPersistenceLite().update(dataObject);
			
			Criteria accountCrit = new Criteria(Column.getColumn(tableToUpdate, "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
			UpdateQuery updateQuery = new UpdateQueryImpl(tableToUpdate);
			updateQuery.setCriteria(accountCrit.and(new Criteria(Column.getColumn(tableToUpdate, "WEB_URL"), idList.toArray(), 9)));
			updateQuery.setUpdateColumn(columnToUpdate, 0);
			CommonUtil.getPersistenceLite().update(updateQuery);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "postdbupdation failed in MemberOfPostDBUpdation : ", e);
		}
		finally {
			DBUtil.safeClose(con, ds);
		}
	}
}
