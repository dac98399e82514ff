/*
 * Numeric codes and string keys shared by the profile code: profile types, reserved negative
 * profile ids, report data keys, table names, time-interval codes and threshold types.
 */
package com.calvodex.o365.server.profiles;

import com.calvodex.o365.server.common.CommonConstants;

public class ProfileConstants extends CommonConstants {

	// profile Type

	public static final Long ALERT_PROFILE  = 2L;

	public static final Long AUDIT_PROFILE  = 1L;

	public static final Long CONTENT_PROFILE  = 3L;

	/**
	 * Same value 3 as CONTENT_PROFILE, so a stored type of 3 matches both constants.
	 */
	public static final Long MAIL_CONTENT_PROFILE  = 3L;

	public static final Long FILE_CONTENT_PROFILE  = 4L;


	// negative profile ids

	public static final Long ALL_ALERTS_PROFILE  = -2L;
  public static final Long ALL_SERVICE_HEALTH_PROFILE  = -1L;

  /**
   * Shares -1 with ALL_SERVICE_HEALTH_PROFILE, so a check on the id value cannot tell the two
   * apart.
   */
  public static final Long VIEW_ONLY_PROFILE  = -1L;

	//ReportData Keys

  public static final String REPORT_PROFILE_ID = "REPORT_PROFILE_ID";

  public static final String REPORT_PROFILE_NAME = "REPORT_PROFILE_NAME";

  public static final String PROFILE_TYPE = "PROFILE_TYPE";

  //tables
  public static final String REPORT_PROFILES_TABLE = "O365ReportProfiles";

  public static final String PROFILES_TABLE = "O365ProfileDetails";

  public static final String PROFILE_COLUMN_DETAILS_TABLE = "O365ProfileColumnDetails";

  public static final String REPORT_PROFILE_COLUMN_TABLE = "O365ProfileVsColumns";

	public static final String O365_ACCOUNT_ID = "O365_ACCOUNT_ID";

  public static final String REPORT_PROFILE_THRESHOLD_SETTINGS_TABLE = "O365ReportProfileThresholdSettings";

  public static final String REPORT_PROFILE_THRESHOLD_COLUMNS_TABLE = "O365ReportProfileThresholdVsColumns";

  public static final String ALERT_PROFILE_SETTINGS_TABLE = "O365AlertProfileSettings";
  
	// TimeIntervals

  public static final int ALL_BUSINESS_HOURS = 1;
    
  public static final int BUSINESS_HOURS = 2;

  public static final int NON_BUSINESS_HOURS = 3;
  
	// Threshold Types

  public static final int THRESHOLD_ALERT = 2;

  public static final int SILENT_ALERT = 3;
  
}
