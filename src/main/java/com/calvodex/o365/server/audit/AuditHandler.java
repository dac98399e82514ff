package com.calvodex.o365.server.audit;

import com.adventnet.persistence.Row;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.cache.CacheUtil;
import com.calvodex.o365.server.profiles.ProfileJob;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.profiles.listener.AbstractListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The audit-log profiles.
 */
public class AuditHandler {

	/**
	 * Forgets the cached copy of the execution policy's CUSTOM_PROFILE_GENERATION_ENABLED; none is
	 * kept, as nothing here reads it.
	 */
	public static void resetIsProfileCustomizationEnabled() {
	}

	/**
	 * Starts the profiles of the account, each on a thread of its own with a hidden job, once the
	 * account's recipients cache is loaded: outProps gets each profile's {PROFILE_ID}, which its
	 * run gives NATIVE_ERROR_MESSAGE when it fails; a profile already queued for the account is
	 * not started again. While the cache cannot be loaded yet (its report has no generation, and
	 * is started hidden, or is running, or the cache is loading), nothing starts and outError gets
	 * NATIVE_ERROR_MESSAGE o365.report.cache_is_not_loaded_to_compute_report; any other failure
	 * to load it is put there too. One account's call at a time loads the cache.
	 */
	public static synchronized void startAuditProfiles(JSONArray profileIds, Long accountId, ArrayList<JSONObject> outProps, JSONObject outError) throws Exception {
		String cacheKey = "RECIPIENTS_" + accountId;
		boolean loaded;
		try {
			loaded = CacheUtil.loadRecipientCache(cacheKey, accountId, false);
		} catch (Exception e) {
			if ("REPORT_GENERATION_NOT_FOUND".equals(e.getMessage())) {
				loaded = CacheUtil.loadRecipientCache(cacheKey, accountId, true);
			} else if (List.of("CACHE_REPORT_RUNNING", "CACHE_IS_ALREADY_LOADING").contains(e.getMessage())) {
				loaded = false;
			} else {
				outError.put("NATIVE_ERROR_MESSAGE", String.valueOf(e.getMessage()));
				return;
			}
		}
		if (!loaded) {
			outError.put("NATIVE_ERROR_MESSAGE", "o365.report.cache_is_not_loaded_to_compute_report");
			return;
		}
		for (int i = 0; i < profileIds.length(); i++) {
			Long profileId = profileIds.getLong(i);
			JSONObject props = new JSONObject().put("PROFILE_ID", profileId);
			outProps.add(props);
			if (AbstractListener.addToQueue(accountId, profileId)) {
				Row profile = ProfileHandler.getProfile(profileId);
				AbstractListener listener = new AbstractListener();
				listener.setProfileJob(new ProfileJob((String) profile.get("PROFILE_DISPLAY_NAME"), profileId, RoleHandler.getDefaultAdminUserId(), accountId, true, false,
						(String) profile.get("PROFILE_NAME")));
				listener.executeTask(props);
			}
		}
	}
}
