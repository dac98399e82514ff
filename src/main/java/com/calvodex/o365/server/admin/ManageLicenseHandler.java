package com.calvodex.o365.server.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.util.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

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

	/**
	 * The recipients of the table that the licence counts.
	 */
	public static Criteria getManageRecipientCriteria(String tableName) {
		return new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL);
	}

	/**
	 * Makes every user of the account managed (the free edition manages all users).
	 */
	public static void manageAllUsers(Long accountId) throws Exception {
		UpdateQuery update = new UpdateQueryImpl("O365Users");
		update.setCriteria(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		update.setUpdateColumn("MANAGED", true);
		CommonUtil.getPersistence().update(update);
	}

	/**
	 * A mailbox of the account is managed when its user is; the flag is kept for callers.
	 */
	public static void updateManagedMailboxes(Long accountId, boolean all) throws Exception {
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement update = connection.prepareStatement("UPDATE \"O365Mailboxes\" m SET \"MANAGED\" = EXISTS (SELECT 1 FROM \"O365Users\" u"
						+ " WHERE u.\"O365_ACCOUNT_ID\" = m.\"O365_ACCOUNT_ID\" AND u.\"OBJECT_ID\" = m.\"EXT_OBJECT_ID\" AND u.\"MANAGED\") WHERE m.\"O365_ACCOUNT_ID\" = ?")) {
			update.setLong(1, accountId);
			update.executeUpdate();
		}
	}
}
