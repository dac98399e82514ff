/*
 * Collects calendar events for each mailbox of a Microsoft Graph account and marks stored events
 * that have gone stale. run builds the master request for the account's cloud environment and
 * pages through the account's mailboxes 500 at a time. For each mailbox it either resumes from a
 * stored delta link or starts from the raw URL, then records the new delta link in the batch
 * DataObject, which is written back after the batch. The per-mailbox fields are reset before each
 * collectData call; updateData, on this listener passed to collectData, uses them to cache series
 * masters, merge them into occurrences and gather removed ids. After each mailbox,
 * updateDeletedEvents marks those ids cancelled, and the finally block marks the events of deleted
 * mailboxes.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.CommandHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class EventRestAPIListener extends RestAPIListener {

	/**
	 * Series masters of the current mailbox, keyed by event id and replaced with an empty object
	 * before each mailbox's collection; masters are only cached here and are never passed to
	 * super.updateData.
	 */
	private JSONObject inMemoryJsonObject;
	/**
	 * Mailbox row whose MAILBOX_EMAIL and EXT_OBJECT_ID are stamped on each stored event; it is
	 * set just before collectData runs for that mailbox.
	 */
	private Row mailboxRow;
	/**
	 * Series master id of the last merged occurrence; it is not reset between mailboxes, but
	 * removing its key from a fresh cache has no effect.
	 */
	private String previousSeriesMasterId = null;

	/**
	 * Ids reported removed plus ids of series masters seen; updateDeletedEvents consumes them
	 * after each mailbox, and the list is replaced with a new one before the next mailbox.
	 */
	private ArrayList<String> idsToBeDeleted= new ArrayList<String>();


	@Override
	public void updateData(JSONObject data) {
		try {
			// A removed entry only records its id, and nothing is stored for it.
			if (data.has("@removed")) {
				idsToBeDeleted.add((String) data.get("id"));
				return;
			}
			// An event with a non-null recurrence is a series master: its id is queued so that
			// older rows of the series get cancelled, and the master is cached for merging instead
			// of being stored itself.
			if (data.has("recurrence") && data.has("id") && !data.isNull("recurrence")) {
				idsToBeDeleted.add((String) data.get("id"));
				inMemoryJsonObject.put((String) data.get("id"), data);
				return;
			}
			// These fields are stamped before any merge, so they are also copied onto the merged
			// object below.
			data.put("mail", mailboxRow.get("MAILBOX_EMAIL").toString().toLowerCase());

			data.put("isDeleted", false);
			data.put("externalDirectoryObjectId", mailboxRow.get("EXT_OBJECT_ID"));

			// An occurrence whose master is cached gets a clone of the master with its own fields
			// laid on top, so keys the occurrence lacks come from the master while its own values
			// win on shared keys.
			if (data.has("seriesMasterId") && data.get("seriesMasterId") instanceof String && inMemoryJsonObject.has(data.get("seriesMasterId").toString())) {
				// When occurrences move on to another master, the previous master is dropped from
				// the cache; a later occurrence of the dropped master is then stored without
				// merging.
				if(previousSeriesMasterId != null && !previousSeriesMasterId.equalsIgnoreCase(data.get("seriesMasterId").toString())) {
					inMemoryJsonObject.remove(previousSeriesMasterId);
				}

				// The master is cloned so that overlaying one occurrence does not alter the cached
				// master used for the next occurrence.
				JSONObject parentObj = JSONUtil.clone(
						inMemoryJsonObject.getJSONObject(data.get("seriesMasterId").toString()));

				for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
					String key = keys.next();
					parentObj.put(key, data.get(key));
				}
				previousSeriesMasterId = data.get("seriesMasterId").toString();
				data = parentObj;
			}

		} catch (Exception e) {
			// Any failure drops this object: it is logged and never reaches super.updateData.
			reportLogger.log(Level.SEVERE, "Exception while adding/updating object using recurrence tag", e);
			return;
		}
		super.updateData(data);
	}
	
	/**
	 * Marks the current generation as type 2 when a non-full-sync AzureCloud run finds any stored
	 * delta link for this account and object type; otherwise the generation row is left as it is.
	 */
	private void modifyGenerationType(String env, Boolean fullsync) throws Exception{
		if (env.equalsIgnoreCase("AzureCloud") && !fullsync) {
			int generationType = 1;
			Criteria deltaQueryCrit = new Criteria(Column.getColumn("O365ObjectDeltaQueryDetails", "O365_ACCOUNT_ID"), this.accountId, QueryConstants.EQUAL);
			deltaQueryCrit = deltaQueryCrit.and(new Criteria(Column.getColumn("O365ObjectDeltaQueryDetails", "OBJECT_TYPE"), reportProps.getString("OBJECT_TYPE"), QueryConstants.EQUAL));
			DataObject deltaQueryDO = CommonUtil.getPersistenceLite().get("O365ObjectDeltaQueryDetails", deltaQueryCrit);
			if(!deltaQueryDO.isEmpty()) {
				generationType = 2;
			}
			
			if(generationType == 2) {
				Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), this.generationId, QueryConstants.EQUAL);
				UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportGenerationDetails");
	    	    	updateQuery.setCriteria(c);
	    	    	updateQuery.setUpdateColumn("GENERATION_TYPE", generationType);
	    	    	CommonUtil.getPersistenceLite().update(updateQuery);
			}
		}

	}

	@Override
	public void run() {
		MSRestAPIException me = null;
		try {
			reportLogger.log(Level.INFO, "Using Event Rest API");
			// Set before initRestApi so that the props it receives carry the attribute column
			// name.
			reportProps.put("ATTRIB_COLUMN_NAME", "MS_GRAPH_ATTRIB_NAME");
			initRestApi(reportProps);
			jsonTransformer = ReportHandler.getJSONTransformer(this.reportId);
			RestAPIRequest masterRestApi = ReportHandler.getRestAPIRequestByReportId(this.reportId, accountId);
			String env = Office365Handler.getAccountsCache(this.accountId).optString("AZURE_ENVIRONMENT", null);
			// Called before any collection, so the generation type reflects whether delta links
			// existed at the start of the run, before this run stores new ones.
			modifyGenerationType(env,isForceFullSync());
			if (masterRestApi.getName().equalsIgnoreCase("GRAPH_API")) {
				// The environment's Graph endpoint, with a trailing slash, replaces the global
				// Graph host prefix in the URL, and the path after it is kept.
				String endPoint = MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject(env).optString("GRAPH_ENDPOINT", null) + "/"; //$NON-NLS-1$
				masterRestApi.setEndpoint(endPoint);
				String modUrl = masterRestApi.getUrl().replace("https://graph.microsoft.com/", masterRestApi.getEndpoint());
				masterRestApi = getModifiedRestAPI(env, modUrl, masterRestApi);
			}
			
			try {
				SelectQuery selectQuery = getSelectQuery();
				int totalCount = DBUtil.getQueryResultCount(selectQuery);
				int recPerBatch = 500;
				int batchNav = 1;
				// Page count rounds up: 1200 mailboxes give 1200/500 = 2 with remainder 200, so 3
				// pages; 1000 give exactly 2; 0 gives 0, and the loop never runs.
				int maxPage = ((totalCount == 0 || (totalCount % recPerBatch == 0)) ? ((totalCount / recPerBatch))
						: ((totalCount / recPerBatch) + 1));
				while (batchNav <= maxPage) {
					// Ranges start at 1: page 1 starts at 1, page 2 at 501 and page 3 at 1001,
					// each reading up to 500 rows.
					int startCount = totalCount != 0 ? ((1 + ((recPerBatch * batchNav) - recPerBatch))) : 0;
					startCount = startCount < 0 ? 0 : startCount;
					selectQuery.setRange(new Range(startCount, recPerBatch));
					DataObject dataSrc = CommonUtil.getPersistenceLite().get(selectQuery);
					batchNav++;
					Iterator<Row> iterator = dataSrc.getRows("O365Mailboxes");
					while (iterator.hasNext()) {
						Row r = iterator.next();
						try {
							RestAPIRequest restApi = masterRestApi.clone();
							// The child request is the same read from the start, for a full sync
							// only: processResponse must not follow it for each event.
							restApi.setChildRequest(null);
							restApi.setHeader("BEARER_TOKEN", restApi.getToken());

							boolean isInitialQuery = true;

							// The delta row comes from the left join in this batch, matched on the
							// mailbox's external id and this report's object type. It is null when
							// no delta link of this type is stored for the mailbox.
							Row propertiesRow = dataSrc.getRow("O365ObjectDeltaQueryDetails", new Criteria(Column.getColumn("O365ObjectDeltaQueryDetails", "OBJECT_ID"), r.get("EXT_OBJECT_ID"), QueryConstants.EQUAL)
									.and(new Criteria(Column.getColumn("O365ObjectDeltaQueryDetails", "OBJECT_TYPE"), this.reportProps.getString("OBJECT_TYPE"), QueryConstants.EQUAL)));
							// A stored delta link is used only outside a full sync, so the read
							// continues from that link.
							if (propertiesRow != null && !isForceFullSync() ) {
								isInitialQuery = false;
								restApi.setUrl((String) propertiesRow.get("DELTALINK_URL"));
							}

							if (isInitialQuery || this.isForceFullSync() ) {
								// {id} in the raw URL becomes the mailbox's external id for a read
								// from the start.
								restApi.setUrl(restApi.getRawUrl().replace("{id}", r.get("EXT_OBJECT_ID").toString()));
								if(!isInitialQuery)
									dataSrc.deleteRow(propertiesRow);
							}
							// Per-mailbox state must be reset before collectData, because
							// updateData, on this listener passed to it, reads and fills these
							// fields.
							inMemoryJsonObject = new JSONObject();
							idsToBeDeleted = new ArrayList<>();
							mailboxRow = r;
							JSONObject result = MSRestAPIDataCollector.collectData(restApi, this, null);

							// INITIATE_FULL_SYNC restarts the mailbox: every stored event of this
							// mailbox is first marked cancelled, then the child request reads it
							// from the start and replaces result.
							if (result != null && result.has("INITIATE_FULL_SYNC")) {
								initiateFullSync((String)r.get("EXT_OBJECT_ID"));
								restApi = masterRestApi.getChildRequest().clone();
								restApi.setUrl(restApi.getRawUrl().replace("{id}", r.get("EXT_OBJECT_ID").toString()));
								restApi.setHeader("BEARER_TOKEN", restApi.getToken());
								result = MSRestAPIDataCollector.collectData(restApi, this, null);

							}
							// Delta links are kept only outside a full sync and when the run was
							// not stopped; a first read adds a new delta row to the batch, a delta
							// read updates its row, and the update after the batch writes both.
							if (!isForceFullSync() && !this.isStopped()) {
								if (result != null && result.has("DELTA_LINK")) {
									String deltaUrl = null;
									if (isInitialQuery) {
										deltaUrl = result.getString("DELTA_LINK");
										propertiesRow = new Row("O365ObjectDeltaQueryDetails");
										propertiesRow.set("O365_ACCOUNT_ID", this.accountId);
										propertiesRow.set("OBJECT_TYPE", this.reportProps.getString("OBJECT_TYPE"));
										propertiesRow.set("DELTALINK_URL", deltaUrl);
										propertiesRow.set("OBJECT_ID",  r.get("EXT_OBJECT_ID"));
										dataSrc.addRow(propertiesRow);
									} else {
										deltaUrl = result.getString("DELTA_LINK");
										propertiesRow.set("DELTALINK_URL", deltaUrl);
										dataSrc.updateRow(propertiesRow);
									}
								}

							}
						} catch (MSRestAPIException e) {
							reportLogger.log(Level.INFO, "Error while collecting data for user :"+ r.get("MAILBOX_EMAIL") + (e.getErrorCode() != null ? (" - " + e.getErrorCode()) : ""));
							// Mailbox-specific errors are skipped; anything else aborts the collection
							if (e.getErrorCode() != null && (e.getErrorCode().equalsIgnoreCase("ErrorQuotaExceeded") || e.getErrorCode().equalsIgnoreCase("MailboxNotEnabledForRESTAPI") || e.getErrorCode().equalsIgnoreCase("ErrorInvalidUser"))) {
								// Even for these codes, a date range beyond the allowed maximum is
								// rethrown; it ends the remaining batches and skips the write of
								// this batch's delta links.
								if(e.getException().getMessage().contains("The range between the start and end dates is greater than the allowed range. Maximum number of days: 1825")){
									throw new MSRestAPIException(e.getStatusCode(), e.getErrorCode(), e.getException().getMessage(), e);
								}
							}
							else {
								throw e;
							}
						}

						// Runs for each mailbox, including skipped ones, using the ids gathered
						// during that mailbox's collection.
						updateDeletedEvents();
						
					}
					// Writes the delta rows added or changed in this batch; an exception escaping
					// the mailbox loop skips this write.
					CommonUtil.getPersistenceLite().update(dataSrc);
				}
			}

			catch (RestAPIException e) {
				// A RestAPIException still completes the report, with its error recorded on the
				// generation; an IOException or other exception instead completes the job with an
				// error and skips completeReport.
				me = new MSRestAPIException(e);
				reportLogger.log(Level.INFO, "Status Code:{0} {1} {2}", new String[] {me.getStatusCode()+"", me.getErrorMessage(), me.getMessage()});
			}
			completeReport();
			if(me != null) {
				setErrorMessage(this.generationId, me.getError());
			}else {
				setErrorMessage(this.generationId, null);
			}
		}
		catch(IOException h) {
			reportLogger.log(Level.INFO, h.getMessage(), h);
			me = new MSRestAPIException(-1, h.getMessage(), h);
			this.reportJob.completeJobWithError(me.getCustomMessage(), true);
			return;
		}
		catch (Exception e) {
			reportLogger.log(Level.INFO, e.getMessage(), e);
			this.reportJob.completeJobWithError(e.getMessage(), true);
			return;
		}
		
		finally {
			// These steps run on every exit path, including the early returns in the catch blocks.
			updateDeletedUsersData();
			updateMETrack(this.reportId, this.reportJob);
			removeRunningReport();
		}
	}
	
	/**
	 * Marks as cancelled the stored events of this account whose EVENT_ID or SERIES_MASTER_ID is
	 * in the gathered list but whose generation differs from the current one, so rows written in
	 * this run stay. For example, a series master id cancels the older stored occurrences of that
	 * series. An empty list does nothing, and failures are only logged.
	 */
	private void updateDeletedEvents() {
		try {
            if(idsToBeDeleted.size() > 0){
                // The first table from getTables is the event table used by all updates in this
                // listener.
                String table = ((DBTable) getTables().get(0)).getExactTableName();
                Criteria crit = new Criteria(DBColumn.getColumn(table, "EVENT_ID"),idsToBeDeleted.toArray(), QueryConstants.IN);
                crit = crit.or(new Criteria(DBColumn.getColumn(table, "SERIES_MASTER_ID"),idsToBeDeleted.toArray(), QueryConstants.IN));
                crit= crit.and(new Criteria(DBColumn.getColumn(table,"GENERATION_ID"),this.generationId,QueryConstants.NOT_EQUAL));
				crit= crit.and(new Criteria(DBColumn.getColumn(table,"O365_ACCOUNT_ID"),this.accountId,QueryConstants.EQUAL));
                updateEvents(crit,"IS_CANCELLED",true,table);
            }
        }
            catch (Exception e){
            	reportLogger.log(Level.INFO, "Error while updating deleted Events "+e.getMessage(), e);
            }
    }


	/**
	 * Finds this account's mailboxes flagged DELETED that still have a delta row (left join with
	 * DELTA_QUERY_ID not null) and marks all their events IS_USER_DELETED; failures are only
	 * logged.
	 */
	private void updateDeletedUsersData() {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
			Join join = new Join("O365Mailboxes", "O365ObjectDeltaQueryDetails",
					new String[] { "EXT_OBJECT_ID" }, new String[] { "OBJECT_ID" }, Join.LEFT_JOIN);
			selectQuery.addJoin(join);
			selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "OBJECT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "EXT_OBJECT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("O365ObjectDeltaQueryDetails", "DELTA_QUERY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("O365ObjectDeltaQueryDetails", "OBJECT_ID"));
			Criteria crit = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), this.accountId,
					QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("O365Mailboxes", "DELETED"), true, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("O365ObjectDeltaQueryDetails", "DELTA_QUERY_ID"), null, QueryConstants.NOT_EQUAL));

			selectQuery.setCriteria(crit);
			DataObject dataSrc = CommonUtil.getPersistenceLite().get(selectQuery);
			Iterator<Row> iterator = dataSrc.getRows("O365Mailboxes");

			ArrayList<String> list = new ArrayList<String>();

			while (iterator.hasNext()) {
				Row r = iterator.next();
				list.add((String) r.get("EXT_OBJECT_ID"));
				dataSrc.deleteRow(r);
			}
            String table = ((DBTable) getTables().get(0)).getExactTableName();
            Criteria criteria = new Criteria(DBColumn.getColumn(table, "EXT_OBJECT_ID"),list.toArray(), QueryConstants.IN);
			criteria = criteria.and(new Criteria(DBColumn.getColumn(table, "O365_ACCOUNT_ID"), this.accountId, QueryConstants.EQUAL));
            updateEvents(criteria,"IS_USER_DELETED",true,table);
		}
        catch (Exception e){
			reportLogger.log(Level.INFO, "Error while updating deleted users"+e.getMessage(), e);
        }

	}

    /**
     * With ProductHandler.isESEnabled the update runs as a script string, e.g. column IS_CANCELLED
     * and value true give ctx._source.IS_CANCELLED=true; otherwise an SQL update sets the column.
     * Errors are logged and swallowed, so callers never see a failure.
     */
    private void  updateEvents(Criteria criteria,String column,Object value,String tableName) {
        try{
            if(ProductHandler.isESEnabled){
                ReportQuery reportQuery = QueryUtil.getReportQuery();
                reportQuery.setBaseTable(tableName);
                reportQuery.setCriteria(criteria);
                reportQuery.getQueryResult().updateData(reportQuery,"ctx._source."+column +"="+value.toString());
            }
            else {
                UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
                updateQuery.setCriteria(criteria);
                updateQuery.setUpdateColumn(column, value);
                CommonUtil.getPersistenceLite().update(updateQuery);
            }
        }
        catch (Exception e){
			reportLogger.log(Level.INFO, "Exception while updating events", e);
        }
    }

	/**
	 * Marks every stored event of one mailbox of this account cancelled before its read restarts;
	 * IN with a single value matches just that mailbox.
	 */
	private void initiateFullSync(String objectId) {
		String table = ((DBTable) getTables().get(0)).getExactTableName();
		Criteria criteria = new Criteria(DBColumn.getColumn(table, "EXT_OBJECT_ID"),objectId, QueryConstants.IN);
		criteria = criteria.and(new Criteria(DBColumn.getColumn(table, "O365_ACCOUNT_ID"), this.accountId, QueryConstants.EQUAL));
		updateEvents(criteria,"IS_CANCELLED",true,table);
	}

	/**
	 * Sets the date window and URL per environment. AzureChinaCloud swaps v1.0 for beta in the
	 * path. AzureCloud keeps the delta request over a fixed wide window and leaves the master URL
	 * unchanged. Every other environment drops /delta and reads over the window from
	 * getCustomParams.
	 */
	private RestAPIRequest getModifiedRestAPI(String env, String modUrl, RestAPIRequest masterRestApi) {
		if (env.equalsIgnoreCase("AzureChinaCloud")) {
			modUrl = modUrl.replace("v1.0", "beta");

		}
		if (env.equalsIgnoreCase("AzureCloud")) {
			masterRestApi.setQuery("startdatetime", "2010-01-01T00:00:00.0000000");
			masterRestApi.setQuery("enddatetime", "2110-01-01T00:00:00.0000000");
		} else {
			modUrl = modUrl.replace("/delta", "");
			masterRestApi.setUrl(modUrl);
			JSONObject customParams = getCustomParams();

			// If getCustomParams failed and returned an empty object, get throws here, and run
			// ends in its generic catch.
			masterRestApi.setQuery("startdatetime", customParams.get("startDate").toString());
			masterRestApi.setQuery("enddatetime", customParams.get("endDate").toString());

		}
		return masterRestApi;
	}


	private JSONObject getCustomParams()
	{
		JSONObject dateTime = new JSONObject();
		try
		{
			// Dates are requested in the yyyy-MM-dd  HH:mm:ss pattern, with two spaces, matching
			// the fallback below.
			Properties properties = CommandHandler.loadCustomParams(this.reportId, this.loginId, new JSONObject().put("O365_ACCOUNT_ID", this.accountId), null, "yyyy-MM-dd  HH:mm:ss");
			if (properties.containsKey("startDate") && properties.containsKey("endDate"))
			{
				dateTime.put("startDate", properties.getProperty("startDate"));
				dateTime.put("endDate", properties.getProperty("endDate"));
			}
			else
			{
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				// 30L forces long arithmetic: 30*24*60*60*1000 = 2,592,000,000 ms, which exceeds
				// the int maximum of 2,147,483,647.
				Long startDate = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
				Long endDate = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000;
				// The initial pattern is replaced before use, so both fallback dates come out as
				// yyyy-MM-dd  HH:mm:ss, 30 days either side of now.
				sdf.applyPattern("yyyy-MM-dd  HH:mm:ss");
				dateTime.put("startDate", sdf.format(new Date(startDate)));
				dateTime.put("endDate", sdf.format(new Date(endDate)));
			}
		}
		catch (Exception e)
		{
			reportLogger.log(Level.INFO, e.getMessage(), e);
		}
		// The object is empty when loading the params throws.
		return dateTime;
	}

	/**
	 * Builds the mailbox query for run: this account's mailboxes, left joined with their delta
	 * rows of any object type, excluding discovery and deleted mailboxes.
	 */
	private SelectQuery getSelectQuery() {

		Boolean isManagedCriteriaApplicable = true;
		try {
			// Managed-recipient filtering stays on when the check fails.
			isManagedCriteriaApplicable = ReportsActionHandler.isManagedCriteriaApplicable(this.accountId);
		} catch (DataAccessException dx) {
			reportLogger.log(Level.INFO, dx.getMessage(), dx);
		}
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
		Join join = new Join("O365Mailboxes", "O365ObjectDeltaQueryDetails",
				new String[] { "EXT_OBJECT_ID" }, new String[] { "OBJECT_ID" }, Join.LEFT_JOIN);
		selectQuery.addJoin(join);
		selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "OBJECT_ID", "MAILBOX_OBJECT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "EXT_OBJECT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"));
		selectQuery.addSelectColumn(Column.getColumn("O365ObjectDeltaQueryDetails", "DELTA_QUERY_ID"));
		selectQuery.addSelectColumn(Column.getColumn("O365ObjectDeltaQueryDetails", "DELTALINK_URL"));
		selectQuery.addSelectColumn(Column.getColumn("O365ObjectDeltaQueryDetails", "OBJECT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("O365ObjectDeltaQueryDetails", "OBJECT_TYPE"));
		Criteria criteria = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), this.accountId,
				QueryConstants.EQUAL);
		if (isManagedCriteriaApplicable) {
			criteria = criteria.and(ManageLicenseHandler.getManageRecipientCriteria("O365Mailboxes"));
		}

		try {
			// Looks up the newest successful type-1 generation of the mailbox proxy report and its
			// parent and sibling reports; the descending GENERATION_TIME sort with Range(1, 1)
			// keeps only that row.
			SelectQuery subquery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));

			Criteria criteriaGenRow = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"),
					ReportHandler.getParentAndSiblingReports(ReportHandler.getReportId("O365_MAILBOX_PROXY_REPORT")),
					QueryConstants.IN);
			criteriaGenRow = criteriaGenRow.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"),
					this.accountId, QueryConstants.EQUAL));
			criteriaGenRow = criteriaGenRow.and(
					new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.EQUAL));
			criteriaGenRow = criteriaGenRow.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), 1,
					QueryConstants.EQUAL));
			subquery.setCriteria(criteriaGenRow);
			subquery.addSelectColumn(Column.getColumn(null, "*"));
			subquery.addSortColumn(
					new SortColumn(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TIME"), false));
			subquery.setRange(new Range(1, 1));

			DataObject dataObject = CommonUtil.getPersistenceLite().get(subquery);
			// When such a generation is found, mailboxes are filtered on its id with the given
			// comparator; when none exists or the lookup fails, no generation filter applies.
			if (!dataObject.isEmpty()) {

				criteria = criteria.and(new Criteria(Column.getColumn("O365Mailboxes", "GENERATION_ID"),
						dataObject.getFirstRow("O365ReportGenerationDetails").get("REPORT_GENERATION_ID"),
						4));

			}
		} catch (Exception e) {
			reportLogger.log(Level.INFO, e.getMessage());
		}
		criteria = criteria.and(new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"),
				"DiscoveryMailbox", QueryConstants.NOT_EQUAL));
		criteria = criteria.and(
				new Criteria(Column.getColumn("O365Mailboxes", "DELETED"), false, QueryConstants.EQUAL));
		// The ascending sort on MAILBOX_UPN keeps the paged ranges in run in a fixed order.
		SortColumn sortColumn = new SortColumn(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), true);

		selectQuery.addSortColumn(sortColumn);
		selectQuery.setCriteria(criteria);
		return selectQuery;
	}

}
