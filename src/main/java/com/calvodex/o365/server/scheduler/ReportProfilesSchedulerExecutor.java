/*
 * Runs a schedule whose items are report profiles. executeSchedule calls the inherited setup,
 * loads profile details into the ReportProfile objects held in reportAccountsMap, checks
 * prerequisites and then processes the permitted reports, passing any exception to onException.
 * exportReport turns one profile and account pair into a file export through ProfileExportHandler,
 * recording stage status and audit state first. convertToFilter turns stored schedule parameters
 * into the time ranges, business-hour settings and filters on the UI components that the export
 * reads.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.export.ExportJob;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.export.ProfileExportHandler;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportProfilesSchedulerExecutor extends ScheduleExecutorImpl {

	public void executeSchedule(boolean isManualRun) {
		try {
			super.executeSchedule(isManualRun);
			// Details are loaded after the inherited setup and before the prerequisite check.
			// Processing is skipped when permittedReports is null.
			this.setReportDetails();
			super.checkPreRequisites();
			if (permittedReports != null) {
				this.processPermittedReports();
			}
		} catch (Exception ex) {
			onException(ex);
		}
	}

	/**
	 * Supplies ReportProfile instances; the casts on reportAccountsMap entries elsewhere in this
	 * class rely on entries being of this type.
	 */
	public ReportProfile scheduleReport(Long reportId, Long accountId) {
		return new ReportProfile(reportId, accountId);
	}

	public void setReportDetails() throws DataAccessException {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
		selectQuery.addJoin(new Join("O365ReportProfiles", "O365ProfileDetails", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("O365ReportProfiles", "O365ProfileCustomSettings", new String[] { "REPORT_PROFILE_ID" }, new String[] { "REPORT_PROFILE_ID" }, Join.LEFT_JOIN));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		// Fetches every scheduled profile in one query, matched on getReportIds(). The left joins
		// keep profiles that lack a details row or a custom-settings row.
		selectQuery.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), this.getReportIds().toArray(), QueryConstants.IN));

		DataObject obj = CommonUtil.getPersistenceLite().get(selectQuery);
		if (!obj.isEmpty()) {
			Iterator<?> rows = obj.getRows("O365ReportProfiles");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Long reportProfileId = (Long) row.get("REPORT_PROFILE_ID");
				Row reportProfilesRow = obj.getRow("O365ProfileDetails", row);
				Row customProfilesSettingsRow = obj.getRow("O365ProfileCustomSettings", row);
				// The same rows are applied to the ReportProfile of every account for this id;
				// pairs absent from reportAccountsMap are skipped.
				for (Long accountId : getAccountIds()) {
					if (reportAccountsMap.contains(reportProfileId, accountId)) {
						ReportProfile reportProfile = ((ReportProfile) reportAccountsMap.get(reportProfileId, accountId));
						reportProfile.setDetails(row, reportProfilesRow, customProfilesSettingsRow);
					}
				}

			}
		}

	}

	public void exportReport(Long reportProfileId, Long accountId, Long generationId) {

		ReportProfile reportProfile = ((ReportProfile) reportAccountsMap.get(reportProfileId, accountId));
		try {
			log(Level.FINE, "Export Initiated");
			
			// The export is marked started and not completed, and the audit is set to RUNNING,
			// before any export work, so these records exist even if building the export throws.
			reportProfile.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "START_TIME", System.currentTimeMillis());
			reportProfile.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "COMPLETED", false);
			ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.RUNNING, reportProfile);
			
			// The display name and description are held as resource keys and resolved through rb
			// here.
			ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(rb.getString(reportProfile.getDisplayName()), this.userId, true, true);
			
			exportConfig.addHeaderProperty(rb.getString("o365.common.text.description"), rb.getString(reportProfile.description));
			exportConfig.addHeaderProperty(rb.getString("o365.common.text.generation_time"), this.sdf.format(new Timestamp(System.currentTimeMillis())));
			exportConfig.setExportType(this.fileFormat);
			exportConfig.setUserId(this.userId);
			exportConfig.setSdf(this.sdf);
			exportConfig.setResourceBundle(this.rb);
			exportConfig.setFilePath(this.storagePath, getExportName(reportProfile));
			ExportJob exportJob = exportConfig.getExportJob();
			
			exportJob.setAccountId(accountId);
			exportJob.addJobNotifier(new ScheduleNotifier(this, exportJob, reportProfileId));

			// ProfileExportHandler
			JSONObject exportDetails = new JSONObject();
			exportDetails.put("REPORT_PROFILE_ID", reportProfileId);
			exportDetails.put("O365_ACCOUNT_ID", accountId);
			exportDetails.put("USER_ID", this.userId);
			exportDetails.put("REPORT_NAME", getExportName(reportProfile));
			exportDetails.put("BUSINESS_HOUR_TYPE", reportProfile.getBusinessHourType());

			// Audit schedules export under the profile's own PROFILE_ID; every other module uses
			// the shared all-alert profile id for both PROFILE_ID and ALL_ALERT_PROFILE_ID.
			if (this.module == ScheduleConstants.Module.AUDIT) {
				exportDetails.put("PROFILE_ID", reportProfile.getProfileId());
				exportDetails.put("PROFILE_TYPE", ProfileConstants.AUDIT_PROFILE);
			} else { // alert
				exportDetails.put("PROFILE_ID", ProfileHandler.allAlertProfileId);
				exportDetails.put("ALL_ALERT_PROFILE_ID", ProfileHandler.allAlertProfileId);
				exportDetails.put("PROFILE_TYPE", ProfileConstants.ALERT_PROFILE);
			}
			// Columns and the filter are added only after the ids and the profile type are already
			// in exportDetails.
			this.setExportColumns(exportDetails, reportProfileId);
			this.setExportFilter(exportDetails, reportProfileId);

			ProfileExportHandler exportHandler = new ProfileExportHandler();
			exportHandler.setSchedule(true);
			exportHandler.exportAsFile(exportDetails, exportConfig);
		} catch (Exception e) {
			// Any failure while building or starting the export goes to failExport with this
			// profile.
			failExport(reportProfile, e);
		}
	}

	public void convertToFilter(JSONObject exportDetails, DataObject obj, String paramTableName) throws Exception {
		JSONObject paramDetails = ScheduleHandler.getParamDetails(obj, paramTableName);

		// get ui components
		ProfileHandler.getUIComponents(exportDetails);
		// getUIComponents is expected to have put UI_COMPONENTS into exportDetails; getJSONArray
		// throws a JSONException if it is missing.
		JSONArray uiComponents = exportDetails.getJSONArray("UI_COMPONENTS");

		for (int i = 0; i < uiComponents.length(); i++) {
			
			JSONObject uiComponent = uiComponents.getJSONObject(i);

			if (uiComponent.has("BUSINESS_HOURS")) {
				// A component that already has IS_BUSINESS_HOURS keeps it; otherwise
				// COMP_BUSINESS_HOURS takes precedence over BUSINESS_HOURS. Without either
				// parameter, the component is left unchanged.
				if (paramDetails.has("COMP_BUSINESS_HOURS") || paramDetails.has("BUSINESS_HOURS")) {
					uiComponent.put("BUSINESS_HOUR_ENABLED", true);
					if (!uiComponent.has("IS_BUSINESS_HOURS")) {
						uiComponent.put("IS_BUSINESS_HOURS",paramDetails.has("COMP_BUSINESS_HOURS") ? paramDetails.getBoolean("COMP_BUSINESS_HOURS") : paramDetails.getBoolean("BUSINESS_HOURS"));
					}
				}
			} else {
				
				TimeZone userTimeZone = null;
				Long offSetMillis = 0L;

				// When isESEnabled is false, the time zone stays null and the offset stays 0.
				// Otherwise the offset is the minute difference between GMT and the formatter's
				// zone, converted to milliseconds, e.g. 330 minutes gives 330 × 60 × 1000 =
				// 19,800,000.
				if (ProductHandler.isESEnabled) {
					userTimeZone = this.sdf.getTimeZone();
					offSetMillis = (long) ((TimeZoneHandler.getOffsetInMintes(TimeZone.getTimeZone("GMT"), userTimeZone)) * 60 * 1000);
				}				
				
				// Once DB_TIME_PERIOD is put into paramDetails it stays there, so the first
				// non-business-hours component fixes the period for all later ones. That period is
				// its DEFAULT_VALUE if it is the DB_TIME_PERIOD component and has one, and TODAY
				// otherwise.
				if (!paramDetails.has("DB_TIME_PERIOD")){
					if ((uiComponent.getString("COMPONENT_NAME")).equalsIgnoreCase("DB_TIME_PERIOD") && uiComponent.has("DEFAULT_VALUE")) {
						paramDetails.put("DB_TIME_PERIOD", uiComponent.get("DEFAULT_VALUE"));
					} else {
						paramDetails.put("DB_TIME_PERIOD", "TODAY");
					}
				}
				
				// START_DATE and END_DATE must be present, because getLong throws otherwise; a
				// missing IS_UTC reads as false.
				JSONObject dateObj = ScheduleHandler.getDateObject(paramDetails.get("DB_TIME_PERIOD"), userTimeZone, offSetMillis);
				uiComponent.put("START_TIME", dateObj.getLong("START_DATE"));
				uiComponent.put("END_TIME", dateObj.getLong("END_DATE"));
				uiComponent.put("IS_UTC",dateObj.optBoolean("IS_UTC"));
			}

		}

		// IS_FILTER is set only together with a stored FILTER_ARRAY.
		if (paramDetails.has("FILTER_ARRAY")) {
			exportDetails.put("FILTER_ARRAY", paramDetails.getJSONArray("FILTER_ARRAY"));
			exportDetails.put("IS_FILTER", true);
		}

	}

}
