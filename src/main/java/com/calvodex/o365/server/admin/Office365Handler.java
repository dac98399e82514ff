package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import java.util.Iterator;
import java.util.Set;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Microsoft 365 accounts (tenants) the product manages: the rows of O365AccountConfiguration,
 * cached, and the PowerShell credential of each.
 */
public class Office365Handler {

	static final String ACCOUNT_TABLE = "O365AccountConfiguration";

	private static Map<Long, JSONObject> accountsCache = null;

	/**
	 * Every account by its id: O365_ACCOUNT (the tenant), ACCOUNT_NAME and PASSWORD (its admin),
	 * AZURE_ENVIRONMENT and the REST settings.
	 */
	public static synchronized Map<Long, JSONObject> getAccountsCache() throws DataAccessException {
		if (accountsCache == null) {
			Map<Long, JSONObject> accounts = new ConcurrentHashMap<>();
			Iterator<Row> rows = CommonUtil.getPersistence().get(ACCOUNT_TABLE, (Criteria) null).getRows(ACCOUNT_TABLE);
			while (rows.hasNext()) {
				JSONObject account = rows.next().getAsJSON();
				accounts.put(account.getLong("O365_ACCOUNT_ID"), account);
			}
			accountsCache = accounts;
		}
		return accountsCache;
	}

	/**
	 * The cached account; an id not cached yet is read again. Null when there is no such
	 * account.
	 */
	public static JSONObject getAccountsCache(Long accountId) {
		try {
			if (!getAccountsCache().containsKey(accountId)) {
				resetAccountsCache();
			}
			return getAccountsCache().get(accountId);
		} catch (DataAccessException e) {
			CommonConstants.logger.log(Level.INFO, "Accounts not read", e);
			return null;
		}
	}

	static synchronized void resetAccountsCache() {
		accountsCache = null;
	}

	/**
	 * Forgets the cached accounts with their admins' credentials, so that credentials are built
	 * again under a changed execution policy.
	 */
	public static void resetCredentialTable() {
		resetAccountsCache();
	}

	/**
	 * Forgets whether REST access is enabled: the cached accounts and their app details.
	 */
	public static void resetRestApiEnabledStatus() {
		resetAccountsCache();
		MSRestAPIHandler.clearRestApiCache();
	}

	/**
	 * A copy of the account that the caller may change; null when there is none.
	 */
	public static JSONObject getAccountDetails(Long accountId) {
		JSONObject account = getAccountsCache(accountId);
		return account == null ? null : new JSONObject(account.toString());
	}

	public static JSONArray getAccountDetails() throws DataAccessException {
		JSONArray accounts = new JSONArray();
		for (JSONObject account : getAccountsCache().values()) {
			accounts.put(new JSONObject(account.toString()));
		}
		return accounts;
	}

	/**
	 * {O365_ACCOUNT_ID, O365_ACCOUNT} of each account, or of those of accountIds when it is not
	 * null; every user sees the same accounts.
	 */
	public static JSONArray getAccounts(Long userId, Set<Long> accountIds) throws DataAccessException {
		JSONArray accounts = new JSONArray();
		for (JSONObject account : getAccountsCache().values()) {
			if (accountIds == null || accountIds.contains(account.getLong("O365_ACCOUNT_ID"))) {
				accounts.put(new JSONObject().put("O365_ACCOUNT_ID", account.get("O365_ACCOUNT_ID")).put("O365_ACCOUNT", account.get("O365_ACCOUNT")));
			}
		}
		return accounts;
	}

	/**
	 * The cloud of an account (or of any details that carry AZURE_ENVIRONMENT); AzureCloud when
	 * none is given.
	 */
	public static String getOptAzureEnvironment(JSONObject details) {
		return details.optString("AZURE_ENVIRONMENT", "AzureCloud");
	}

	public static void enableRestAPIAuth(long accountId, boolean enabled) throws DataAccessException {
		UpdateQuery update = new UpdateQueryImpl(ACCOUNT_TABLE);
		update.setCriteria(new Criteria(Column.getColumn(ACCOUNT_TABLE, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		update.setUpdateColumn("REST_API_AUTH_ENABLED", enabled);
		CommonUtil.getPersistence().update(update);
		resetAccountsCache();
		MSRestAPIHandler.clearRestApiCache(accountId);
	}

	public static O365CredentialProvider.O365Credential getCredential(Long accountId) throws DataAccessException {
		return getCredential(accountId, null);
	}

	/**
	 * The PowerShell credential of the account's admin, which serves every user; null when there
	 * is no such account. Its details hold O365_ACCOUNT_ID.
	 */
	public static O365CredentialProvider.O365Credential getCredential(Long accountId, Long userId) throws DataAccessException {
		JSONObject account = getAccountsCache(accountId);
		if (account == null) {
			return null;
		}
		O365CredentialProvider.O365Credential credential = O365CredentialProvider.getO365CredentialOrCreate(account.getString("ACCOUNT_NAME"), account.getString("PASSWORD"),
				getOptAzureEnvironment(account), accountId);
		credential.getCreds().put("O365_ACCOUNT_ID", accountId);
		return credential;
	}

	/**
	 * The PowerShell modules this server has: HAS_MSOL_MODULE, HAS_AZUREAD_MODULE, HAS_SKYPE_MODULE and
	 * HAS_TEAMS_MODULE.
	 */
	public static JSONObject getEnvironmentDetails() {
		return new JSONObject().put("HAS_MSOL_MODULE", PSNativeHandler.MODULES.containsKey(SessionType.MSOL)).put("HAS_AZUREAD_MODULE", PSNativeHandler.MODULES.containsKey(SessionType.AZURE))
				.put("HAS_SKYPE_MODULE", PSNativeHandler.MODULES.containsKey(SessionType.SKYPE)).put("HAS_TEAMS_MODULE", PSNativeHandler.MODULES.containsKey(SessionType.TEAMS));
	}
}
