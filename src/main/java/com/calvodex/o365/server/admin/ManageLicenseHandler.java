package com.calvodex.o365.server.admin;

import org.json.JSONObject;

/**
 * Managed users and mailboxes: those the product's licence counts.
 */
public class ManageLicenseHandler {

	/**
	 * Table → the names of its OBJECT_ID, UPN and DELETE (deleted flag) columns.
	 */
	public static final JSONObject tableColumns = new JSONObject()
			.put("O365Users", new JSONObject().put("OBJECT_ID", "OBJECT_ID").put("UPN", "USER_PRINCIPAL_NAME").put("DELETE", "IS_DELETED"))
			.put("O365Mailboxes", new JSONObject().put("OBJECT_ID", "EXT_OBJECT_ID").put("UPN", "USER_PRINCIPAL_NAME").put("DELETE", "DELETED"));

	/**
	 * The key of tableColumns for the table: its name.
	 */
	public static String getcolumnObjectKey(String tableName) {
		return tableName;
	}
}
