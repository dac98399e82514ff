// Stand-in for the maker's framework class, written from its callers: it archives the old
// documents of an index into an index of their own.
package com.calvodex.ads.fw.onpremise.elasticsearch;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ESIndexSplitter {

	private static final ESIndexSplitter INSTANCE = new ESIndexSplitter();

	public static ESIndexSplitter getInstance() {
		return INSTANCE;
	}

	/**
	 * Moves the documents whose daysColumn is older than days days, and when the index holds more
	 * than docs (null: no limit) also its oldest beyond that count, to the index
	 * <index>_archive_<yyyyMMdd> of today (made with the settings when it is not there), and
	 * deletes them from the index. With nothing to move it throws
	 * ARCHIVE_DAYS_CRITERIA_NOT_MEET.
	 */
	public void splitIndex(String index, JSONObject settings, String daysColumn, int days, Long docs) throws Exception {
		JSONObject query = range(daysColumn, "lt", System.currentTimeMillis() - days * 86400000L);
		long count = ESHandler.request("GET", "/" + index + "/_count?ignore_unavailable=true", null).getLong("count");
		if (docs != null && count > docs) {
			// the daysColumn value of the newest document beyond the count, the oldest first
			JSONObject search = new JSONObject().put("from", count - docs - 1).put("size", 1).put("_source", false)
					.put("sort", new JSONArray().put(new JSONObject().put(daysColumn, "asc")));
			Object last = ESHandler.request("POST", "/" + index + "/_search", search).getJSONObject("hits").getJSONArray("hits").getJSONObject(0).getJSONArray("sort").get(0);
			query = new JSONObject().put("bool", new JSONObject().put("should", new JSONArray().put(query).put(range(daysColumn, "lte", last))));
		}
		if (ESHandler.request("POST", "/" + index + "/_count?ignore_unavailable=true", new JSONObject().put("query", query)).getLong("count") == 0) {
			throw new Exception(ESConstants.ErrorCodes.ARCHIVE_DAYS_CRITERIA_NOT_MEET.getError());
		}
		String archive = index + "_archive_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
		if (ESHandler.request("GET", "/" + archive + "?ignore_unavailable=true", null).isEmpty()) {
			ESHandler.request("PUT", "/" + archive, new JSONObject().putOpt("settings", settings));
		}
		JSONObject moved = ESHandler.request("POST", "/_reindex?refresh=true", new JSONObject().put("source", new JSONObject().put("index", index).put("query", query))
				.put("dest", new JSONObject().put("index", archive)));
		if (!moved.getJSONArray("failures").isEmpty()) {
			throw new Exception("Documents not archived: " + moved.getJSONArray("failures"));
		}
		ESHandler.request("POST", "/" + index + "/_delete_by_query?refresh=true", new JSONObject().put("query", query));
	}

	private static JSONObject range(String column, String comparison, Object value) {
		return new JSONObject().put("range", new JSONObject().put(column, new JSONObject().put(comparison, value)));
	}
}
