package com.calvodex.o365.server.dashboard;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The dashboards' graphs, cached per user, since what a user sees depends on what is delegated to
 * them.
 */
public class DashboardHandler {

	/**
	 * User id → that user's graphs by their key.
	 */
	static final Map<Long, Map<String, JSONObject>> graphCaches = new ConcurrentHashMap<>();

	/**
	 * Drops the graphs of these users, so that they are computed again.
	 */
	public static void invalidateGraphCachesForUsers(List<Long> userIds) {
		graphCaches.keySet().removeAll(userIds);
	}

	/**
	 * Drops every user's graphs once a report has new data: which graphs show a report is not
	 * kept, so all are computed again.
	 */
	public static void invalidateReportGraphCaches(Long accountId, Long reportId) {
		graphCaches.clear();
	}
}
