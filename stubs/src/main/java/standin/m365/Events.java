// Part of the Microsoft 365 stand-in: the calendar events of the users (their "events" in the tenant
// file) as Microsoft Graph serves them: users/{id}/calendarView/delta and DELETE users/{id}/events/{id}.
package standin.m365;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Events {
	/** A paging position: offset, the change count it lists changes after (-1 all), the count at the
	 *  first page, the user and the window. */
	private record Page(int offset, long since, long snapshot, String user, String start, String end) {
	}

	/** Where a $skiptoken or $deltatoken this stand-in issued goes on. */
	private final Map<String, Page> pages = new ConcurrentHashMap<>();
	/** Per user, the events deleted: id and the change count of the deletion. */
	private final Map<String, List<Object[]>> removed = new ConcurrentHashMap<>();

	/** The user's events in the window (startdatetime, enddatetime), page by page, then a delta link;
	 *  on a delta link, those changed since and the removed ones as @removed. */
	void delta(Request r, Tenant tenant, JSONObject user) throws IOException, Graph.GraphError {
		String deltaToken = r.param("$deltatoken"), skipToken = r.param("$skiptoken");
		Page page;
		if (deltaToken != null || skipToken != null) {
			page = pages.get(deltaToken != null ? deltaToken : skipToken);
			if (page == null || !page.user().equals(user.getString("id"))) {
				throw new Graph.GraphError(410, "SyncStateNotFound", "The sync state generation is not found.");
			}
			if (deltaToken != null) {
				page = new Page(0, page.snapshot(), tenant.changes, page.user(), page.start(), page.end());
			}
		} else if (r.param("startdatetime") == null || r.param("enddatetime") == null) {
			throw new Graph.GraphError(400, "ErrorInvalidParameter", "This request requires a time window specified by the query string parameters StartDateTime and EndDateTime.");
		} else {
			page = new Page(0, -1, tenant.changes, user.getString("id"), r.param("startdatetime"), r.param("enddatetime"));
		}
		List<JSONObject> changed = new ArrayList<>();
		for (Object each : user.optJSONArray("events", new JSONArray())) {
			JSONObject event = (JSONObject) each;
			String start = event.getJSONObject("start").getString("dateTime");
			if (tenant.changedAt.getOrDefault(event.getString("id"), 0L) > page.since() && time(start).compareTo(time(page.start())) >= 0
					&& time(start).compareTo(time(page.end())) < 0) {
				changed.add(event);
			}
		}
		for (Object[] gone : removed.getOrDefault(page.user(), List.of())) {
			if ((Long) gone[1] > page.since()) {
				changed.add(new JSONObject().put("id", gone[0]).put("@removed", new JSONObject().put("reason", "deleted")));
			}
		}
		int end = Math.min(changed.size(), page.offset() + tenant.pageSize());
		JSONObject out = new JSONObject().put("@odata.context", r.base + "/graph/v1.0/$metadata#Collection(event)").put("value", new JSONArray(changed.subList(Math.min(page.offset(), end), end)));
		String token = UUID.randomUUID().toString().replace("-", "");
		if (end < changed.size()) {
			pages.put(token, new Page(end, page.since(), page.snapshot(), page.user(), page.start(), page.end()));
			out.put("@odata.nextLink", r.base + r.path + "?$skiptoken=" + token);
		} else {
			pages.put(token, new Page(0, page.snapshot(), page.snapshot(), page.user(), page.start(), page.end()));
			out.put("@odata.deltaLink", r.base + r.path + "?$deltatoken=" + token);
		}
		r.send(200, out);
	}

	/** Deletes the user's event (a series master with its occurrences); each counts as a change. */
	void delete(Request r, Tenant tenant, JSONObject user, String eventId) throws IOException, Graph.GraphError {
		synchronized (tenant) {
			JSONArray events = user.optJSONArray("events", new JSONArray());
			boolean found = false;
			for (int i = events.length() - 1; i >= 0; i--) {
				JSONObject event = events.getJSONObject(i);
				if (event.getString("id").equals(eventId) || eventId.equals(event.optString("seriesMasterId"))) {
					events.remove(i);
					removed.computeIfAbsent(user.getString("id"), u -> new ArrayList<>()).add(new Object[] {event.getString("id"), ++tenant.changes});
					found = true;
				}
			}
			if (!found) {
				throw new Graph.GraphError(404, "ErrorItemNotFound", "The specified object was not found in the store.");
			}
		}
		r.send(204, null);
	}

	/** The user by id or name, as the calendar calls look it up. */
	static JSONObject user(Tenant tenant, String idOrName) throws Graph.GraphError {
		JSONObject user = tenant.user(idOrName);
		if (user == null) {
			throw new Graph.GraphError(404, "ErrorInvalidUser", "The requested user '" + idOrName + "' is invalid.");
		}
		return user;
	}

	private static LocalDateTime time(String text) {
		return LocalDateTime.parse(text.replaceAll("Z$", ""));
	}
}
