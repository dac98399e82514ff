/*
 * Base for passes that copy grouped counts from a source table onto rows of a target table for one
 * account and report generation. initialize loads the generation row that the query builders read,
 * so it must run before any pass. updateDataUsingGroupBy builds its count query with
 * getGroupByQuery and, for groups and users, first resets target columns through
 * resetColumnToUpdate. It then walks the target table in pages of 100 sorted on the join column,
 * writing each COUNT.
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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.reports.ReportConstants;
import com.calvodex.o365.server.reports.ReportTask;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

abstract public class PostDBUpdation
{
	/**
	 * Set by initialize. It supplies the account id the queries filter on and the generation id
	 * for the lookup.
	 */
	ReportTask reportTask;
	/**
	 * O365ReportGenerationDetails row for the task's generation id. It stays null if the lookup
	 * throws, and later reads of it then throw inside the callers' try blocks, which log the
	 * error.
	 */
	public Row reportGenRow;
	static Logger LOGGER = Logger.getLogger("O365Logger");
	
	abstract public void update() throws Exception;
	
	void initialize(ReportTask reportTask) {
		this.reportTask = reportTask;
		try {
			reportGenRow = CommonUtil.getPersistenceLite().get("O365ReportGenerationDetails", new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), reportTask.getGenerationId(), QueryConstants.EQUAL)).getRow("O365ReportGenerationDetails");
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "PostDBUpdation() -> ", e);
		}
	}

	/**
	 * Counts source rows per groupByColumn value and writes each COUNT into columnToUpdate on the
	 * target row whose joinColumn equals that value. Both streams are sorted ascending on these
	 * columns, so the paged walk only moves forward.
	 */
	void updateDataUsingGroupBy(String groupByTable, String tableToUpdate, String groupByColumn, String joinColumn, String columnToUpdate, Criteria crit) {
		DataSet ds = null;
		Connection con = null;
		int startIndex = 1;
		Boolean resetValues=false;
		try {
			List idList=new ArrayList();

			Long generationId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
			SelectQuery sQ = getGroupByQuery(groupByTable, new String[] {groupByColumn}, crit);
			
			// Groups reset four count columns and users reset GROUP_COUNT. Other tables reset
			// nothing, so a target row whose id gets no count keeps its old value.
			String resetColumns[]=null;
			switch (tableToUpdate) {
				case "O365Groups":	
					resetColumns=new String[] {"MEMBERS_COUNT", "USER_COUNT", "GROUP_COUNT", "GUEST_COUNT"};
					resetValues=true;
					break;
				case "O365Users":	
					resetValues=true;
					resetColumns=new String[] {"GROUP_COUNT"};
					Criteria accountCrit = new Criteria(Column.getColumn(groupByTable, "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
					// Replaces the criteria getGroupByQuery built. User counts are then filtered
					// by account and crit through DBUtil.andCriteria, without the GENERATION_ID
					// condition.
					sQ.setCriteria(DBUtil.andCriteria(accountCrit, crit));
					break;
				default:
					break;
				}
			
			if(resetValues){
				// The reset runs before the counts are written, so a target row with no source
				// rows ends at 0 instead of an old count.
				resetColumnToUpdate(tableToUpdate, resetColumns, groupByTable, groupByColumn, joinColumn, 0);
			}
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			con = relationalAPI.getConnection();
			sQ.addSortColumn(new SortColumn(groupByTable, groupByColumn, true));
			ReportConstants.logger.fine("Post DB Updation : " + groupByTable + " : " + relationalAPI.getSelectSQL(sQ)); //No I18N
			ds = relationalAPI.executeQuery(sQ, con);
			
			SelectQuery groupQuery = new SelectQueryImpl(Table.getTable(tableToUpdate));
			Criteria criteria = new Criteria(Column.getColumn(tableToUpdate, "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);

			// The inner join keeps only target rows that have source rows meeting the
			// GENERATION_ID condition. setDistinct collapses the copies the join produces when one
			// target row matches several source rows.
			groupQuery.addJoin(new Join(tableToUpdate, groupByTable, new String[] {joinColumn}, new String[] {groupByColumn}, Join.INNER_JOIN));
			criteria = criteria.and(new Criteria(Column.getColumn(groupByTable, "GENERATION_ID"), generationId, 4));

			groupQuery.addSelectColumn(Column.getColumn(tableToUpdate, "*"));
			groupQuery.addSortColumn(new SortColumn(tableToUpdate, joinColumn, true));
			groupQuery.setDistinct(true);
			groupQuery.setCriteria(criteria);
			ReportConstants.logger.fine("Post DB Updation : " + tableToUpdate + " : " + relationalAPI.getSelectSQL(groupQuery)); //No I18N
			Range range = new Range(startIndex, 100);
			groupQuery.setRange(range);
			DataObject dataObject = CommonUtil.getPersistenceLite().get(groupQuery);
			// On a miss the page's edits are saved and the following pages are read until the id
			// turns up. An id found on no later page is logged and skipped, and the walk goes on
			// from the page it was on.
			while (ds.next()) {
				Row rowToUpdate = dataObject.getRow(tableToUpdate, new Criteria(Column.getColumn(tableToUpdate, joinColumn), ds.getValue(groupByColumn), QueryConstants.EQUAL));
				if(rowToUpdate == null) {
					CommonUtil.getPersistenceLite().update(dataObject);
					int pageIndex = startIndex;
					DataObject page = dataObject;
					while(rowToUpdate == null && !dataObject.isEmpty()) {
						startIndex=startIndex+100;
						range = new Range(startIndex, 100);
						groupQuery.setRange(range);
						dataObject = CommonUtil.getPersistenceLite().get(groupQuery);
						rowToUpdate = dataObject.getRow(tableToUpdate, new Criteria(Column.getColumn(tableToUpdate, joinColumn), ds.getValue(groupByColumn), QueryConstants.EQUAL));
					}
					if(rowToUpdate == null) {
						startIndex = pageIndex;
						dataObject = page;
					}
				}
				if(rowToUpdate == null) {
					ReportConstants.logger.fine("Post DB Updation : missing entries (might be new entries that are not still added in " + tableToUpdate + " table) -> " + ds.getValue(groupByColumn) + " - startindex : " + startIndex );
				}
				if(rowToUpdate != null){					
					rowToUpdate.set(columnToUpdate, ds.getValue("COUNT"));
					dataObject.updateRow(rowToUpdate);
					if(!idList.contains(ds.getValue(groupByColumn))) {
						idList.add(ds.getValue(groupByColumn));
					}
				}	
			}
			
			CommonUtil.getPersistenceLite().update(dataObject);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "postdbupdation failed in PostDBUpdation : ", e);
		}
		finally {
			DBUtil.safeClose(con, ds);
		}
	}
	
	/**
	 * In a NORMAL generation every target row of the account is reset. For any other generation
	 * type, only rows joined to source rows marked IS_DELETED and meeting the GENERATION_ID
	 * condition are reset.
	 */
	private void resetColumnToUpdate(String tableToUpdate, String[] resetColumns, String groupByTable, String groupByColumn, String joinColumn, Object resetValue) throws DataAccessException {
		UpdateQuery updateQuery = new UpdateQueryImpl(tableToUpdate);
		Criteria criteria = new Criteria(Column.getColumn(tableToUpdate, "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
		
		if(ReportHandler.GenerationType.getGenerationType((Integer) reportGenRow.get("GENERATION_TYPE")) != ReportHandler.GenerationType.NORMAL) {
			criteria=criteria.and(new Criteria(Column.getColumn(groupByTable, "IS_DELETED"), true, QueryConstants.EQUAL));
			criteria=criteria.and(new Criteria(Column.getColumn(groupByTable, "GENERATION_ID"), reportGenRow.get("REPORT_GENERATION_ID"), 4));
			
			updateQuery.addJoin(new Join(tableToUpdate, groupByTable, new String[] {joinColumn}, new String[] {groupByColumn}, Join.INNER_JOIN));			
		}
		updateQuery.setCriteria(criteria);
		
		for (String columnToUpdate : resetColumns)
			updateQuery.setUpdateColumn(columnToUpdate, resetValue);
		
		CommonUtil.getPersistenceLite().update(updateQuery);
	}
	
	/**
	 * Builds a grouped count over groupByTable for the account: GENERATION_ID is compared to the
	 * generation id with operator 4, and crit is added when not null. Each column in
	 * groupByColumns is both grouped and selected, and COUNT(*) comes back under the alias COUNT.
	 * For SITE_ID and LIST_ID it yields one row per site and list. Callers add any sort.
	 */
	SelectQuery getGroupByQuery(String groupByTable, String[] groupByColumns, Criteria crit) {
		SelectQuery sQ = new SelectQueryImpl(Table.getTable(groupByTable));
		Criteria criteria = new Criteria(Column.getColumn(groupByTable, "O365_ACCOUNT_ID"), reportTask.getAccountId(), QueryConstants.EQUAL);
		Long generationId = (Long) reportGenRow.get("REPORT_GENERATION_ID");
		criteria = criteria.and(new Criteria(Column.getColumn(groupByTable, "GENERATION_ID"), generationId, 4));

		Column countColumn = new Column(null,"*").count(); //No I18N
		countColumn.setColumnAlias("COUNT");

		for (String col : groupByColumns) {
			Column column = Column.getColumn(groupByTable, col);
			sQ.addGroupByColumn(column);
			sQ.addSelectColumn(column);
		}
		sQ.addSelectColumn(countColumn);
		
		if(crit != null) {
			criteria = criteria.and(crit);
		}
		sQ.setCriteria(criteria);
		return sQ;
	}
}
