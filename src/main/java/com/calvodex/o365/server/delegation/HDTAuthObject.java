package com.calvodex.o365.server.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What a user may reach, read once per user and kept until it is built again or cleared.
 */
public class HDTAuthObject {

	private static final Map<Long, HDTAuthObject> authObjects = new ConcurrentHashMap<>();

	public boolean isDefaultAdmin;

	/**
	 * Menu → the ids of the accounts the user reaches through it; -1 means all accounts.
	 */
	private final HashMap<String, HashSet<Long>> menuVsAccounts = new HashMap<>();

	HDTAuthObject(Long userId) throws DataAccessException {
		isDefaultAdmin = userId.equals(RoleHandler.getDefaultAdminUserId());
		HashSet<Long> accounts = new HashSet<>();
		if (isDefaultAdmin) {
			accounts.add(-1L);
		} else {
			// The accounts of the virtual tenants delegated to the user; one with no account spans all.
			DataObject dataObject = CommonUtil.getPersistence().get(List.of("O365DelegatedVTenants", "O365VirtualTenantDetails"),
					new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, QueryConstants.EQUAL));
			Iterator<Row> rows = dataObject.getRows("O365VirtualTenantDetails");
			while (rows.hasNext()) {
				Long accountId = (Long) rows.next().get("O365_ACCOUNT_ID");
				accounts.add(accountId == null ? -1L : accountId);
			}
		}
		menuVsAccounts.put("VIRTUAL_TENANTS", accounts);
	}

	/**
	 * Null for no user.
	 */
	public static HDTAuthObject getHDTAuthObject(Long userId) throws DataAccessException {
		if (userId == null) {
			return null;
		}
		HDTAuthObject authObject = authObjects.get(userId);
		if (authObject == null) {
			authObject = new HDTAuthObject(userId);
			authObjects.put(userId, authObject);
		}
		return authObject;
	}

	public HashMap<String, HashSet<Long>> getMenuVsAccounts() {
		return menuVsAccounts;
	}

	/**
	 * Reads the user's reach again.
	 */
	public static void reinitHDTAuthObject(Long userId) throws DataAccessException {
		authObjects.put(userId, new HDTAuthObject(userId));
	}

	/**
	 * Forgets every user's reach; it is read again when next asked for.
	 */
	public static void clearAuthObject() {
		authObjects.clear();
	}
}
