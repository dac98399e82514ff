package com.calvodex.o365.server.profiles.listener;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.cache.Cache;
import com.calvodex.o365.server.cache.CacheUtil;
import com.calvodex.o365.server.cache.objects.AbstractCacheObject;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.msrestapi.token.AppCredential;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.ProfileJob;
import com.calvodex.o365.server.profiles.ProfilesTaskInterface;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs an audit-log profile of an account: reads the new records of its content type from the
 * Office 365 Management API into O365AuditLogs (while search is enabled, the index o365auditlogs),
 * for each profile of that content type whose operations they are. While it runs, the profile is
 * in the queue of its account.
 */
public class AbstractListener extends Thread implements ProfilesTaskInterface {

	private static final HashMap<Long, HashSet<Long>> PROFILES_IN_QUEUE = new HashMap<>();
	private static final long DAY = 24 * 3600_000L;
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
	private static final String INSERT_RECORD = "INSERT INTO \"O365AuditLogs\" (\"O365_ACCOUNT_ID\", \"PROFILE_ID\", \"RECORD_ID\", \"CREATION_TIME\", \"OPERATION\", \"USER_ID\","
			+ " \"CLIENT_IP\", \"MAILBOX_OWNER\", \"DETAILS\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT DO NOTHING";
	/**
	 * While search is enabled, the records are documents of this index, of the columns of
	 * O365AuditLogs.
	 */
	private static final String AUDIT_INDEX = "o365auditlogs";
	private static final String[] AUDIT_COLUMNS = {"O365_ACCOUNT_ID", "PROFILE_ID", "RECORD_ID", "CREATION_TIME", "OPERATION", "USER_ID", "CLIENT_IP", "MAILBOX_OWNER", "DETAILS"};
	private static final String SAVE_COLLECTED_UNTIL = "INSERT INTO \"O365AuditCollectionDetails\" (\"O365_ACCOUNT_ID\", \"CONTENT_TYPE\", \"COLLECTED_UNTIL\") VALUES (?, ?, ?)"
			+ " ON CONFLICT (\"O365_ACCOUNT_ID\", \"CONTENT_TYPE\") DO UPDATE SET \"COLLECTED_UNTIL\" = EXCLUDED.\"COLLECTED_UNTIL\"";

	private JSONObject jobDetails;
	private ProfileJob profileJob;
	private AppCredential app;
	private String endpoint;

	/**
	 * Puts the profile in the account's queue; false when it is there already.
	 */
	public static synchronized boolean addToQueue(Long accountId, Long profileId) {
		return PROFILES_IN_QUEUE.computeIfAbsent(accountId, id -> new HashSet<>()).add(profileId);
	}

	private static synchronized void removeFromQueue(Long accountId, Long profileId) {
		PROFILES_IN_QUEUE.get(accountId).remove(profileId);
	}

	/**
	 * A copy of the queued profiles by account.
	 */
	public static synchronized HashMap<Long, HashSet<Long>> getProfilesInQueue() {
		HashMap<Long, HashSet<Long>> copy = new HashMap<>();
		PROFILES_IN_QUEUE.forEach((accountId, profileIds) -> copy.put(accountId, new HashSet<>(profileIds)));
		return copy;
	}

	/**
	 * Runs the profile (PROFILE_ID) of the job's account; a failure is put in the details as
	 * NATIVE_ERROR_MESSAGE.
	 */
	@Override
	public void executeTask(JSONObject jobDetails) {
		this.jobDetails = jobDetails;
		setName("Profile " + jobDetails.get("PROFILE_ID") + " of account " + profileJob.getAccountId());
		start();
	}

	@Override
	public void setProfileJob(ProfileJob profileJob) {
		this.profileJob = profileJob;
	}

	@Override
	public Thread.State getThreadState() {
		return getState();
	}

	/**
	 * Lists the content from where the last run ended (the first run: 7 days back) until now, taken
	 * to the whole second, in windows of at most 24 hours, page by page, and reads each blob of it;
	 * the records saved are added to the job's count.
	 */
	@Override
	public void run() {
		Long accountId = profileJob.getAccountId(), profileId = jobDetails.getLong("PROFILE_ID");
		try {
			profileJob.setRunning(true);
			String contentType = (String) ProfileHandler.getProfile(profileId).get("CONTENT_TYPE");
			JSONObject account = Office365Handler.getAccountsCache(accountId);
			String environment = Office365Handler.getOptAzureEnvironment(account);
			endpoint = MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject(environment).getString("MANAGEMENT_ENDPOINT");
			app = MSRestAPIAuthentication.getAppCredential(accountId, Environment.getEnvironmentName(environment), false);
			String feed = endpoint + "/api/v1.0/" + account.getString("O365_ACCOUNT") + "/activity/feed/";
			if (new JSONArray(read(feed + "subscriptions/list", "GET", null)).toList().stream().noneMatch(type -> contentType.equals(((Map<?, ?>) type).get("contentType")))) {
				read(feed + "subscriptions/start?contentType=" + contentType, "POST", null);
			}
			Row collected = CommonUtil.getPersistence().get("O365AuditCollectionDetails", new Criteria(Column.getColumn("O365AuditCollectionDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("O365AuditCollectionDetails", "CONTENT_TYPE"), contentType, QueryConstants.EQUAL))).getFirstRow("O365AuditCollectionDetails");
			long now = System.currentTimeMillis() / 1000 * 1000;
			long start = Math.max(collected == null ? 0 : (Long) collected.get("COLLECTED_UNTIL"), now - 7 * DAY);
			profileJob.setCollectionStartTime(start);
			Map<Long, Set<Object>> operations = operations(contentType);
			Cache recipients = CacheUtil.getCacheProvider(CacheUtil.CacheType.RECIPIENTS_CACHE, "RECIPIENTS_" + accountId);
			for (long end; start < now; start = end) {
				end = Math.min(start + DAY, now);
				String[] page = {feed + "subscriptions/content?contentType=" + contentType + "&startTime=" + TIME.format(Instant.ofEpochMilli(start)) + "&endTime="
						+ TIME.format(Instant.ofEpochMilli(end))};
				while (page[0] != null) {
					JSONArray contents = new JSONArray(read(page[0], "GET", page));
					for (int i = 0; i < contents.length(); i++) {
						profileJob.increaseCount(save(accountId, new JSONArray(read(contents.getJSONObject(i).getString("contentUri"), "GET", null)), operations, recipients));
					}
				}
				write(SAVE_COLLECTED_UNTIL, accountId, contentType, end);
			}
			if (ProductHandler.isESEnabled) {
				ESHandler.flushDefaultIndexer();
				ESStartupHandler.esIndexer.waitForCompletion();
				ESStartupHandler.esIndexer.refreshIndices(new String[]{AUDIT_INDEX});
			}
			profileJob.completeJob();
		} catch (Exception e) {
			ProfileConstants.logger.log(Level.INFO, "Profile " + profileId + " of account " + accountId + " failed", e);
			jobDetails.put("NATIVE_ERROR_MESSAGE", String.valueOf(e.getMessage()));
			profileJob.completeJobWithError(String.valueOf(e.getMessage()), false);
		} finally {
			removeFromQueue(accountId, profileId);
		}
	}

	/**
	 * The audit profiles of the content type, each with its operations (the JSON array's items, or
	 * null for all: no array or an empty one).
	 */
	private static Map<Long, Set<Object>> operations(String contentType) throws Exception {
		String table = ProfileConstants.PROFILES_TABLE;
		Map<Long, Set<Object>> operations = new HashMap<>();
		Iterator<Row> rows = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "CONTENT_TYPE"), contentType, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(table, "PROFILE_TYPE"), ProfileConstants.AUDIT_PROFILE.intValue(), QueryConstants.EQUAL))).getRows(table);
		while (rows.hasNext()) {
			Row row = rows.next();
			JSONArray list = row.get("OPERATIONS") == null ? new JSONArray() : new JSONArray((String) row.get("OPERATIONS"));
			operations.put((Long) row.get("PROFILE_ID"), list.isEmpty() ? null : new HashSet<>(list.toList()));
		}
		return operations;
	}

	/**
	 * The records, for each profile whose operations hold theirs, with the address of the mailbox
	 * owner that the recipients cache finds by MailboxGuid. With search off, the rows are inserted
	 * together once the records are read, also when a record fails. Returns the number of records
	 * saved.
	 */
	private static int save(Long accountId, JSONArray records, Map<Long, Set<Object>> operations, Cache recipients) throws Exception {
		List<Object[]> rows = new ArrayList<>();
		int saved = 0;
		try {
			for (int i = 0; i < records.length(); i++) {
				JSONObject record = records.getJSONObject(i);
				AbstractCacheObject owner = recipients == null || !record.has("MailboxGuid") ? null : (AbstractCacheObject) recipients.get(record.getString("MailboxGuid"));
				String operation = record.optString("Operation");
				Object[] values = null;
				for (Map.Entry<Long, Set<Object>> profile : operations.entrySet()) {
					if (profile.getValue() == null || profile.getValue().contains(operation)) {
						if (values == null) {
							saved++;
							values = new Object[] {accountId, null, record.getString("Id"),
									LocalDateTime.parse(record.getString("CreationTime")).toInstant(ZoneOffset.UTC).toEpochMilli(), record.optString("Operation", null),
									record.optString("UserId", null), record.optString("ClientIP", null), owner == null ? null : owner.get("PRIMARY_SMTP_ADDRESS"), record.toString()};
						}
						values[1] = profile.getKey();
						if (ProductHandler.isESEnabled) {
							JSONObject document = new JSONObject();
							for (int column = 0; column < values.length; column++) {
								document.put(AUDIT_COLUMNS[column], values[column] == null ? JSONObject.NULL : values[column]);
							}
							ESStartupHandler.esIndexer.add(AUDIT_INDEX, accountId + "_" + profile.getKey() + "_" + values[2], document);
						} else {
							rows.add(values.clone());
						}
					}
				}
			}
		} finally {
			insertRecords(rows);
		}
		return saved;
	}

	/**
	 * The rows of INSERT_RECORD, through one connection and one batch; none: no connection.
	 */
	private static void insertRecords(List<Object[]> rows) throws Exception {
		if (rows.isEmpty()) {
			return;
		}
		try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(INSERT_RECORD)) {
			for (Object[] row : rows) {
				for (int i = 0; i < row.length; i++) {
					statement.setObject(i + 1, row[i]);
				}
				statement.addBatch();
			}
			statement.executeBatch();
		}
	}

	private static void write(String sql, Object... values) throws Exception {
		try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			statement.executeUpdate();
		}
	}

	/**
	 * The body of the answer, with a token of the account's app for the endpoint; one that is not a success
	 * throws its text. With next, the URL of the next page (NextPageUri), or null, is put in
	 * next[0].
	 */
	private String read(String url, String method, String[] next) throws Exception {
		HttpResponse response = RequestHandler.makeRequest(url, app.getToken(endpoint), method);
		String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
		if (response.getStatusLine().getStatusCode() >= 300) {
			throw new Exception(body.isEmpty() ? response.getStatusLine().toString() : body);
		}
		if (next != null) {
			Header nextPage = response.getFirstHeader("NextPageUri");
			next[0] = nextPage == null ? null : nextPage.getValue();
		}
		return body;
	}
}
