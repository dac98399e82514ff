package com.calvodex.o365.server.profiles.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.profiles.ProfileConstants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The profiles (O365ProfileDetails) as their reports see them.
 */
public class ProfileHandler {

	/**
	 * The profile that stands for all alert profiles; no alert profiles exist here.
	 */
	public static Long allAlertProfileId = ProfileConstants.ALL_ALERTS_PROFILE;

	/**
	 * Puts UI_COMPONENTS, the filters the reports of the profile (PROFILE_ID) offer, from the
	 * profile's row ({COMPONENT_NAME, DEFAULT_VALUE?, BUSINESS_HOURS?}); none for a profile without.
	 */
	public static void getUIComponents(JSONObject details) throws Exception {
		Row profile = getProfile(details.get("PROFILE_ID"));
		details.put("UI_COMPONENTS", profile == null || profile.get("UI_COMPONENTS") == null ? new JSONArray() : new JSONArray((String) profile.get("UI_COMPONENTS")));
	}

	/**
	 * The profile's row (O365ProfileDetails); null when there is none.
	 */
	public static Row getProfile(Object profileId) throws Exception {
		String table = ProfileConstants.PROFILES_TABLE;
		return CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "PROFILE_ID"), profileId, QueryConstants.EQUAL)).getFirstRow(table);
	}
}
