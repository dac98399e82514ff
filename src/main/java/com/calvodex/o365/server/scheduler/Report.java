/*
 * Holds a schedulable report's details, read from a report row, on top of what ScheduleReport
 * keeps. setDetails fills the name, description and deprecation state, then derives boolean flags
 * from the listener class name, the object type and optional JSON extended properties. The getters
 * only return these values, so they show defaults until setDetails has run.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.persistence.Row;

import java.util.HashSet;

import org.json.JSONObject;

class Report extends ScheduleReport {
	
	private String objectType = null, baseTableName = null;
	private boolean isSavedReport = false, requiresMsonlineModule = false, requiresAzureModule = false,
			requiresSkypeModule = false,requiresTeamsModule = false,requiresRestAPI=false,isCmdletCustomizable = false,isAzureChinaNotSupported = false,
			requiresPremiumLicense = false;
	/**
	 * Starts as an empty set rather than null; setSiblingReports replaces it with the caller's
	 * set.
	 */
	private HashSet<Long> siblingReports = new HashSet<>();
	
	Report(Long reportId, Long accountId) {
		super(reportId, accountId);
	}

	public void setDetails(Row reportRow, Row reportCmdletRow) {
		
		displayName = (String) reportRow.get("DISPLAY_NAME");
		// A non-null CUSTOM_DESC overrides DESCRIPTION.
		description = (String) (reportRow.get("CUSTOM_DESC") == null ? reportRow.get("DESCRIPTION") : reportRow.get("CUSTOM_DESC"));
		name = (String) reportRow.get("REPORT_NAME");
		String className = (String) reportRow.get("CLASS_NAME");
		objectType = (String) reportRow.get("OBJECT_TYPE");
		baseTableName = (String) reportRow.get("BASE_TABLE_NAME");
		// IS_SAVED_REPORT, DEPRECATION_STATUS and CLASS_NAME must be non-null here, because
		// unboxing and the equalsIgnoreCase calls below would throw a NullPointerException.
		isSavedReport = (Boolean) reportRow.get("IS_SAVED_REPORT");
		// Passing any cmdlet row, whatever it contains, marks the report customizable.
		isCmdletCustomizable = reportCmdletRow != null;
		isDeprecated = ((Integer) reportRow.get("DEPRECATION_STATUS")) != 0;
		
		if (reportRow.get("EXTENDED_PROPERTIES") != null) {
			JSONObject extProps = new JSONObject((String) reportRow.get("EXTENDED_PROPERTIES"));
			// optBoolean gives false for an absent key, so JSON without these keys leaves both
			// flags false.
			isAzureChinaNotSupported = extProps.optBoolean("AZURE_CHINA_NOT_SUPPORTED");
			requiresPremiumLicense = extProps.optBoolean("REQUIRES_AAD_PREMIUM_LICENSE");
		}
		// At most one module flag is set, because the first matching class name wins. The REST API
		// flag is checked only when none of the four listener classes matched, and in that case
		// objectType must be non-null.
		if(className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.MSOnlineListener")) {
			this.requiresMsonlineModule = true;
		}
		else if(className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.AzureADListener")) {
			this.requiresAzureModule = true;
		}
		else if(className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.SkypeListener")) {
			this.requiresSkypeModule = true;
		}
		else if(className.equalsIgnoreCase("com.calvodex.o365.server.reports.listener.TeamsListener")) {
			this.requiresTeamsModule = true;
		}
		else if(objectType.contains("MS_GRAPH_REPORT")) {
			this.requiresRestAPI = true;
		}		
	}

	public String getObjectType() {
		return objectType;
	}

	public String getBaseTableName() {
		return baseTableName;
	}

	public boolean isSavedReport() {
		return isSavedReport;
	}

	public boolean isRequiresMsonlineModule() {
		return requiresMsonlineModule;
	}

	public boolean isRequiresAzureModule() {
		return requiresAzureModule;
	}

	public boolean isRequiresSkypeModule() {
		return requiresSkypeModule;
	}
	
	public boolean isRequiresTeamsModule() {
		return requiresTeamsModule;
	}
	
	public boolean isRequiresRestAPI() {
		return requiresRestAPI;
	}
	
	public boolean isCmdletCustomizable() {
		return isCmdletCustomizable;
	}

	public void setSiblingReports(HashSet<Long> siblingReports) {
		this.siblingReports = siblingReports;
	}

	public HashSet getSiblingReports() {
		return siblingReports;
	}

	public boolean isAzureChinaNotSupported() {
		return isAzureChinaNotSupported;
	}
	public boolean requiresPremiumLicense() {
		return requiresPremiumLicense;
	}
}
