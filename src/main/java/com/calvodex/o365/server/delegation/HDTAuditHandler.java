package com.calvodex.o365.server.delegation;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONObject;

/**
 * The audit of what technicians and administrators do (table O365DelegationAudit).
 */
public class HDTAuditHandler {

	static final String AUDIT_TABLE = "O365DelegationAudit";

	/**
	 * Activity categories (CATEGORY_ID).
	 */
	public static final int ACTIVITY_VIRTUAL_TENANT = 1;

	/**
	 * Activity types (ACTIVITY_TYPE_ID).
	 */
	public static final int ADDED = 1;
	public static final int EDITED = 2;
	public static final int DELETE_ACTIVITY = 3;
	public static final int ENABLE = 4;
	public static final int DISABLE = 5;

	/**
	 * Writes one audit row for the current user, now: the activity's CATEGORY_ID,
	 * ACTIVITY_TYPE_ID, TARGET, O365_ACCOUNT_NAME and STATUS (each may be missing). Every caller
	 * passes false for the flag; nothing here depends on it.
	 */
	public static void updateHDDAudit(JSONObject activity, boolean flag) throws DataAccessException {
		Row row = new Row(AUDIT_TABLE);
		row.set("USER_ID", AuthUtil.getUserCredential().getUserId());
		row.set("AUDIT_TIME", System.currentTimeMillis());
		for (String key : new String[]{"CATEGORY_ID", "ACTIVITY_TYPE_ID", "TARGET", "O365_ACCOUNT_NAME", "STATUS"}) {
			row.set(key, activity.opt(key));
		}
		WritableDataObject dataObject = new WritableDataObject();
		dataObject.addRow(row);
		CommonUtil.getPersistence().add(dataObject);
	}
}
