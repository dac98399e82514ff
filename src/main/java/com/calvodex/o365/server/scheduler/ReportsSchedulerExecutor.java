/*
 * Runs a schedule of the REPORTS module. executeSchedule lets the base class read the schedule and
 * build a Report for each report and account through scheduleReport, then checkPreRequisites
 * filters them through checkReport, and only when some passed does processPermittedReports call
 * exportReport for each. exportReport takes the report's visible columns of its base table and
 * streams the account's stored rows from a ReportConfigImpl reader into the exporter. An exception
 * of the run as a whole goes to onException, which fails the run's audit and job; a failure inside
 * one export goes to failExport and fails only that report.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.datasource.DataSourceReader;
import com.calvodex.o365.server.datasource.report.ReportConfigImpl;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.ReportExporter;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Runs scheduled exports of reports (module REPORTS): the rows a report stored for an account, one
 * file per report and account.
 */
public class ReportsSchedulerExecutor extends ScheduleExecutorImpl {

	static final String REPORT_TABLE = "O365ReportDetails", CMDLET_TABLE = "O365ReportCmdletDetails", COLUMN_TABLE = "O365ReportColumnDetails";

	public void executeSchedule(boolean isManualRun) {
		try {
			// This must come first: it fills reportAccountsMap, which the checks and exports read.
			super.executeSchedule(isManualRun);
			super.checkPreRequisites();
			// Null means no report passed; checkPreRequisites has then already ended the run, so
			// nothing is exported.
			if (permittedReports != null) {
				this.processPermittedReports();
			}
		} catch (Exception ex) {
			onException(ex);
		}
	}

	/**
	 * A report without a row has no details.
	 */
	public Report scheduleReport(Long reportId, Long accountId) throws Exception {
		Report report = new Report(reportId, accountId);
		Row reportRow = CommonUtil.getPersistence().get(REPORT_TABLE, new Criteria(Column.getColumn(REPORT_TABLE, "REPORT_ID"), reportId, QueryConstants.EQUAL)).getFirstRow(REPORT_TABLE);
		// Without a details row the report is returned bare, and the base checkReport refuses a
		// report whose display name is null.
		if (reportRow != null) {
			report.setDetails(reportRow, CommonUtil.getPersistence().get(CMDLET_TABLE, new Criteria(Column.getColumn(CMDLET_TABLE, "REPORT_ID"), reportId, QueryConstants.EQUAL)).getFirstRow(CMDLET_TABLE));
		}
		return report;
	}

	/**
	 * Besides the checks of every report: the PowerShell module the report's listener needs, the
	 * account's REST access for a Microsoft Graph report, its cloud and its premium licence.
	 */
	@Override
	protected String checkReport(ScheduleReport scheduleReport) throws Exception {
		String message = super.checkReport(scheduleReport);
		if (message != null) {
			return message;
		}
		Report report = (Report) scheduleReport;
		JSONObject environment = Office365Handler.getEnvironmentDetails(), account = Office365Handler.getAccountsCache(report.getAccountId());
		// Because && binds tighter than ||, each pair is one requirement; a report needing the
		// Teams module fails when HAS_TEAMS_MODULE is false or absent, whatever the other modules.
		if (report.isRequiresMsonlineModule() && !environment.optBoolean("HAS_MSOL_MODULE") || report.isRequiresAzureModule() && !environment.optBoolean("HAS_AZUREAD_MODULE")
				|| report.isRequiresSkypeModule() && !environment.optBoolean("HAS_SKYPE_MODULE") || report.isRequiresTeamsModule() && !environment.optBoolean("HAS_TEAMS_MODULE")) {
			return "o365.admin.schedule_reports.module_not_installed";
		}
		// A missing REST_API_AUTH_ENABLED counts as false, so such an account fails every Graph
		// report.
		if (report.isRequiresRestAPI() && !account.optBoolean("REST_API_AUTH_ENABLED")) {
			return "o365.admin.schedule_reports.rest_api_not_enabled";
		}
		if (report.isAzureChinaNotSupported() && "AzureChinaCloud".equals(Office365Handler.getOptAzureEnvironment(account))) {
			return "o365.admin.schedule_reports.azure_china_not_supported";
		}
		// The report is refused when the account has no O365LicenseDetails row matching
		// SKU_PART_NUMBER AAD_PREMIUM under this criteria.
		if (report.requiresPremiumLicense() && CommonUtil.getPersistence().get("O365LicenseDetails", new Criteria(Column.getColumn("O365LicenseDetails", "O365_ACCOUNT_ID"), report.getAccountId(), QueryConstants.EQUAL)
				.and(Column.getColumn("O365LicenseDetails", "SKU_PART_NUMBER"), "AAD_PREMIUM", 10)).isEmpty()) {
			return "o365.admin.schedule_reports.premium_license_required";
		}
		return null;
	}

	/**
	 * The account's rows of the report's base table, in the report's visible columns of that table.
	 */
	public void exportReport(Long reportId, Long accountId, Long generationId) {
		// The cast holds because scheduleReport here only builds Report objects.
		Report report = (Report) reportAccountsMap.get(reportId, accountId);
		try {
			// The stage is opened as running and not completed before the audit is set to RUNNING,
			// so the audit shows this state.
			report.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "START_TIME", System.currentTimeMillis());
			report.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "COMPLETED", false);
			ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.RUNNING, report);

			ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(rb.getString(report.getDisplayName()), this.userId, true, true)
					.addHeaderProperty(rb.getString("o365.common.text.description"), report.description == null ? "" : rb.getString(report.description))
					.addHeaderProperty(rb.getString("o365.common.text.generation_time"), this.sdf.format(new Timestamp(System.currentTimeMillis())))
					.setExportType(this.fileFormat).setSdf(this.sdf).setResourceBundle(this.rb).setFilePath(this.storagePath, getExportName(report));
			exportConfig.getExportJob().setAccountId(accountId);
			exportConfig.getExportJob().addJobNotifier(new ScheduleNotifier(this, exportConfig.getExportJob(), reportId));

			DataObject columns = CommonUtil.getPersistence().get(COLUMN_TABLE, new Criteria(Column.getColumn(COLUMN_TABLE, "REPORT_ID"), reportId, QueryConstants.EQUAL)
					.and(Column.getColumn(COLUMN_TABLE, "RESULT_TABLE_NAME"), report.getBaseTableName(), QueryConstants.EQUAL).and(Column.getColumn(COLUMN_TABLE, "IS_HIDDEN"), false, QueryConstants.EQUAL));
			// Sorting by COLUMN_ID fixes the file's column order; each column's index is the
			// list's size when it is added, so three columns get 0, 1 and 2.
			columns.sortRows(COLUMN_TABLE, new SortColumn[]{new SortColumn(COLUMN_TABLE, "COLUMN_ID", true)});
			Iterator<Row> rows = columns.getRows(COLUMN_TABLE);
			while (rows.hasNext()) {
				Row column = rows.next();
				String columnName = (String) column.get("RESULT_COLUMN_NAME"), displayName = (String) column.get("COLUMN_DISPLAY_NAME");
				// A column without a display name key is headed by its raw column name,
				// untranslated.
				exportConfig.exportColumns.add(new ReportExporter.ExportColumn(columnName, displayName == null ? columnName : rb.getString(displayName), exportConfig.exportColumns.size()));
			}
			exportConfig.dataProvider = new ExportInterface.DataProvider() {
				@Override
				public void onStart(ReportExporter.ExportConfig config) throws Exception {
					ReportConfigImpl source = new ReportConfigImpl();
					source.setReportSourceReader(new JSONObject().put("REPORT_ID", reportId).put("O365_ACCOUNT_ID", accountId));
					DataSourceReader reader = source.getReportSourceReader();
					List<ReportExporter.ExportColumn> exportColumns = config.exportColumns;
					while (reader.hasNext()) {
						JSONObject row = reader.next();
						// Each row becomes an array in export column order; a key the row lacks
						// gives null in that cell.
						config.getReportExporter().onNext(exportColumns.stream().map(column -> row.opt(column.columnName)).toArray());
					}
					config.getReportExporter().onComplete();
				}

				@Override
				public void onException(Exception e) {
				}
			};
			exportConfig.export();
		} catch (Exception e) {
			// Any exception, from setup or from export(), fails only this report, leaving the rest
			// of the run to go on.
			failExport(report, e);
		}
	}

	/**
	 * Reports take no saved parameters.
	 */
	public void convertToFilter(JSONObject exportDetails, DataObject obj, String paramTableName) {
	}
}
