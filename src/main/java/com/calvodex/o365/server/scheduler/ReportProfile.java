/*
 * Holds a report profile's details for scheduling. setDetails copies them from the profile row,
 * its profile-details row and an optional custom-settings row.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.persistence.Row;

class ReportProfile extends ScheduleReport {

	private Long profileId = null;
	/**
	 * Stays 1 until setDetails reads BUSINESS_HOUR_TYPE.
	 */
	private int businessHourType = 1;

	ReportProfile(Long reportProfileId, Long accountId) {
		super(reportProfileId, accountId);
	}

	public void setDetails(Row reportProfileRow, Row profileDetailsRow, Row customProfileSettingsRow) {

		displayName = (String) reportProfileRow.get("REPORT_PROFILE_NAME");
		// The custom description is used only when the custom-settings row exists and its
		// CUSTOM_DESCRIPTION is non-null; otherwise the profile row's DESCRIPTION is used.
		description = (customProfileSettingsRow != null && customProfileSettingsRow.get("CUSTOM_DESCRIPTION") != null ? (String) customProfileSettingsRow.get("CUSTOM_DESCRIPTION") : (String) reportProfileRow.get("DESCRIPTION"));
		name = (String) reportProfileRow.get("REPORT_PROFILE_NAME");
		profileId = (Long) reportProfileRow.get("PROFILE_ID");
		businessHourType = (int) reportProfileRow.get("BUSINESS_HOUR_TYPE");
		// profileDetailsRow must be non-null, unlike customProfileSettingsRow.
		isDeprecated = (int) profileDetailsRow.get("DEPRECATION_STATUS") != 0;
	}

	public Long getProfileId() {
		return profileId;
	}

	public int getBusinessHourType() {
		return businessHourType;
	}
}
