// Part of the Microsoft 365 stand-in: the Office 365 Management API's activity feed under
// /manage/api/v1.0/<tenant>/activity/feed/: subscriptions to content types, the content of a window
// (a blob per content type and hour of the tenant file's auditRecords, paged by NextPageUri) and
// the blobs' records.
package standin.m365;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Manage {
	private static final long HOUR = 3600_000L, DAY = 24 * HOUR;
	private final M365StandIn standIn;
	private final Graph graph;
	/** When the stand-in started: a record's CreationTime is its minutesAgo before it. */
	private final long started = System.currentTimeMillis();
	/** The content types each tenant (by id) subscribed to. */
	private final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();

	Manage(M365StandIn standIn, Graph graph) {
		this.standIn = standIn;
		this.graph = graph;
	}

	void handle(Request r) throws IOException {
		try {
			List<String> s = r.segments;
			Tenant tenant = s.size() > 6 && s.get(1).equals("api") && s.get(4).equals("activity") && s.get(5).equals("feed") ? standIn.tenant(s.get(3)) : null;
			if (tenant == null) {
				throw new Graph.GraphError(404, "AF20010", "The tenant or resource is unknown.");
			}
			JSONObject token = graph.authenticate(r);
			if (!token.getString("tid").equals(tenant.id) || !token.optString("aud").equals(r.base + "/manage")) {
				throw new Graph.GraphError(401, "AF10001", "The token is not for this tenant's activity feed.");
			}
			if (!token.optJSONArray("roles", new JSONArray()).toList().contains("ActivityFeed.Read")) {
				throw new Graph.GraphError(403, "AF10001", "The permission set sent in the request does not include ActivityFeed.Read.");
			}
			Set<String> subscribed = subscriptions.computeIfAbsent(tenant.id, id -> ConcurrentHashMap.newKeySet());
			String resource = String.join("/", s.subList(6, s.size()));
			String contentType = r.param("contentType");
			if (resource.equals("subscriptions/start") && r.method().equals("POST")) {
				subscribed.add(contentType);
				r.send(200, new JSONObject().put("contentType", contentType).put("status", "enabled"));
			} else if (resource.equals("subscriptions/list") && r.method().equals("GET")) {
				JSONArray list = new JSONArray();
				subscribed.forEach(type -> list.put(new JSONObject().put("contentType", type).put("status", "enabled")));
				r.send(200, list);
			} else if (resource.equals("subscriptions/content") && r.method().equals("GET")) {
				if (!subscribed.contains(contentType)) {
					throw new Graph.GraphError(400, "AF20022", "No subscription found for the specified content type");
				}
				content(r, tenant, contentType);
			} else if (s.size() == 8 && s.get(6).equals("audit") && r.method().equals("GET")) {
				JSONArray records = new JSONArray();
				blobs(tenant).getOrDefault(s.get(7), List.of()).forEach(records::put);
				r.send(200, records);
			} else {
				throw new Graph.GraphError(404, "AF20010", "Unknown resource " + resource);
			}
		} catch (Graph.GraphError e) {
			r.send(e.status, new JSONObject().put("error", new JSONObject().put("code", e.code).put("message", e.getMessage())));
		}
	}

	/**
	 * The blobs of the content type made in [startTime, endTime): at most 24 hours apart, the start
	 * no more than 7 days (and a minute, for the time the request took) before now; a page of them
	 * (the tenant's page size), the next page's URL in NextPageUri.
	 */
	private void content(Request r, Tenant tenant, String contentType) throws IOException, Graph.GraphError {
		long start, end;
		try {
			start = LocalDateTime.parse(r.param("startTime")).toInstant(ZoneOffset.UTC).toEpochMilli();
			end = LocalDateTime.parse(r.param("endTime")).toInstant(ZoneOffset.UTC).toEpochMilli();
		} catch (DateTimeParseException | NullPointerException e) {
			throw new Graph.GraphError(400, "AF20055", "Start time and end time must both be specified as yyyy-MM-ddTHH:mm:ss.");
		}
		if (end <= start || end - start > DAY || start < System.currentTimeMillis() - 7 * DAY - 60_000) {
			throw new Graph.GraphError(400, "AF20055", "Start time and end time must be at most 24 hours apart, the start no more than 7 days in the past.");
		}
		List<JSONObject> listed = new ArrayList<>();
		for (String contentId : blobs(tenant).keySet()) {
			long created = Long.parseLong(contentId.substring(contentId.lastIndexOf('_') + 1));
			if (contentId.startsWith(contentType + "_") && created >= start && created < end) {
				listed.add(new JSONObject().put("contentType", contentType).put("contentId", contentId)
						.put("contentUri", r.base + "/manage/api/v1.0/" + tenant.id + "/activity/feed/audit/" + contentId)
						.put("contentCreated", Instant.ofEpochMilli(created).toString()).put("contentExpiration", Instant.ofEpochMilli(created + 7 * DAY).toString()));
			}
		}
		int offset = r.param("nextPage") == null ? 0 : Integer.parseInt(r.param("nextPage"));
		int next = Math.min(offset + tenant.pageSize(), listed.size());
		r.send(200, new JSONArray(listed.subList(offset, next)), next < listed.size() ? new String[] {"NextPageUri", r.linkWith("nextPage", String.valueOf(next))} : new String[0]);
	}

	/**
	 * The tenant's audit records by blob: the content type and the hour (its start in ms) they were
	 * made in, "Audit.Exchange_1700000000000"; a record's CreationTime is UTC, to the second.
	 */
	private Map<String, List<JSONObject>> blobs(Tenant tenant) {
		Map<String, List<JSONObject>> blobs = new TreeMap<>();
		for (JSONObject record : tenant.list("auditRecords")) {
			long created = started - record.optLong("minutesAgo") * 60_000;
			JSONObject copy = new JSONObject(record.toMap());
			copy.remove("contentType");
			copy.remove("minutesAgo");
			copy.put("CreationTime", Instant.ofEpochMilli(created).truncatedTo(ChronoUnit.SECONDS).toString().replace("Z", ""));
			blobs.computeIfAbsent(record.getString("contentType") + "_" + created / HOUR * HOUR, id -> new ArrayList<>()).add(copy);
		}
		return blobs;
	}
}
