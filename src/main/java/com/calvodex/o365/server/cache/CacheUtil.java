/*
 * Keeps a process-wide registry of named caches, backed by O365CacheSpaceDetails table rows, and
 * fills the recipients cache from report results. getCacheProvider returns a cache by type:
 * DatabaseCache.getInstance(), a Redis cache, or an indexed disk space that is built on first
 * request and kept in cacheSpaceMap. setCacheSpaceMap only adds names, and deleteCacheSpace
 * removes them. The table methods register spaces by IDENTIFIER_NAME, set their state, delete them
 * and destroy them. loadRecipientCache picks the newest successful recipients report generation,
 * compares it with the loaded space's version, and rebuilds the space through CacheFactory only
 * when they differ.
 */
package com.calvodex.o365.server.cache;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.cache.constants.CacheConstants;
import com.calvodex.o365.server.cache.objects.IndexedDiskCacheObject;
import com.calvodex.o365.server.cache.objects.Recipient;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.json.JSONObject;

public class CacheUtil {

	public enum CacheType {
		DATABASE_CACHE(1000),
		REDIS_CACHESPACE(2000),
		DISK_CACHESPACE(3000),
		INDEXED_DISK_CACHESPACE(4000),
		RECIPIENTS_CACHE(4001),

		;

		/**
		 * Maps each numeric id to its constant, for example 4000 to INDEXED_DISK_CACHESPACE, so
		 * ids read from the TYPE column can be turned back into constants; an unknown id gives
		 * null.
		 */
		private static final Map<Integer, CacheType> LOOKUP = new HashMap<Integer, CacheType>();

		static {
			for (CacheType cacheType : CacheType.values()) {
				LOOKUP.put(cacheType.getType(), cacheType);
			}
		}

		int type;

		CacheType(int cacheTypeId) {
			this.type = cacheTypeId;
		}

		public static CacheType getType(int cacheType) {
			return LOOKUP.get(cacheType);
		}

		public static CacheType getType(Long cacheType) {
			// Unboxes through intValue, so a null argument throws NullPointerException.
			return LOOKUP.get(cacheType.intValue());
		}

		public int getType() {
			return this.type;
		}
	}

	/**
	 * Shared by every caller and keyed by space name; the ConcurrentHashMap lets lookups run
	 * without the class lock that guards insertion.
	 */
	private static Map<String,Cache> cacheSpaceMap = null;

	static {
		cacheSpaceMap = new ConcurrentHashMap<String, Cache>();
	}


	public static Cache getCacheProvider(CacheType cacheType, Object... args) throws Exception {
		Cache cache;
		switch (cacheType) {
			case REDIS_CACHESPACE: {
				// With no name, a new RedisCache is created and registered under its own name;
				// with a name, only an already registered cache is returned, otherwise null.
				if (args.length < 1) {
					cache = new RedisCache();
					setCacheSpaceMap(((RedisCache) cache).getCacheSpaceName(), cache);
					return cache;
				}

				String cacheSpace = (String) args[0];
				if (cacheSpaceMap.containsKey(cacheSpace)) {
					return cacheSpaceMap.get(cacheSpace);
				}
				return null;
			}
			case INDEXED_DISK_CACHESPACE: {
				// Without a name, a random UUID name is used, so every such call builds a fresh
				// space.
				String spaceName = args.length < 1 ? getNewCacheSpaceName(null) : (String) args[0];
				// Under the lock of setCacheSpaceMap, so two threads asking for the same name build
				// one space.
				synchronized (CacheUtil.class) {
					if (!cacheSpaceMap.containsKey(spaceName)) {
						CacheSpace.CacheConfiguration configuration = CacheSpace.newCacheConfiguration()
												.setMaxEntriesInHeap(100)
												.setMaxMemoryInMB(2048)
												.setMaxBuckets(10)
												.setKeyClass(Integer.class)
												.setValueClass(IndexedDiskCacheObject.class);

						CacheSpace cacheSpace = CacheFactory.makeNewCacheSpace(spaceName, CacheType.INDEXED_DISK_CACHESPACE, configuration);
						setCacheSpaceMap(spaceName, cacheSpace);
					}
				}
				return cacheSpaceMap.get(spaceName);
			}
			case RECIPIENTS_CACHE: {
				// The key must be passed as args[0]; nothing is built here, so the space must
				// already be registered, for example by loadRecipientCache.
				String recipientsKey = (String) args[0];
				if (cacheSpaceMap.containsKey(recipientsKey)) {
					return cacheSpaceMap.get(recipientsKey);
				} else {
					return null;
				}
			}
			case DATABASE_CACHE:
			default:
				cache =  DatabaseCache.getInstance();
		}
		return cache;
	}

	protected static synchronized void setCacheSpaceMap(String key, Cache cache) {
		// The first registration for a key wins, and later calls with the same key leave the
		// existing cache in place.
		if(!cacheSpaceMap.containsKey(key))
				cacheSpaceMap.put(key, cache);
	}

	protected static synchronized String getNewCacheSpaceName(String... args) {
		// Builds a random UUID followed by each argument in order; for example, args "a" and "b"
		// give the UUID followed by "ab", and null args give the UUID alone.
		StringBuilder value = new StringBuilder();
		value.append(UUID.randomUUID().toString());
		if (args != null) {
			for (int itr = 0; itr < args.length; itr++)
				value.append(args[itr]);
		}

		return value.toString();
	}

	public static boolean isCacheSpacePresent(String cacheSpace) {
		return cacheSpaceMap.containsKey(cacheSpace);
	}

	protected static void setCacheSpaceState(String cacheSpaceName, int state) {
		try {
			// Only the first row with this IDENTIFIER_NAME is updated; errors are logged and not
			// thrown.
			DataObject dataObject = CommonUtil.getPersistenceLite().get("O365CacheSpaceDetails", new Criteria(Column.getColumn("O365CacheSpaceDetails", "IDENTIFIER_NAME"), cacheSpaceName, QueryConstants.EQUAL));

			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("O365CacheSpaceDetails");
				row.set("STATE", state);
				dataObject.updateRow(row);
				CommonUtil.getPersistenceLite().update(dataObject);
			} else {
				CacheConstants.logger.log(Level.SEVERE, "Unable to set state for  cachespace name : " + cacheSpaceName);
			}
		} catch (Exception e) {
			CacheConstants.logger.log(Level.SEVERE, "Exception while setting cache state for cachespace : " + cacheSpaceName, e);
		}
	}

	protected static void deleteCacheSpace(String cacheSpace) {
		try {
			// The table row is removed before the map entry, so if the delete throws, the name
			// stays registered in memory.
			CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("O365CacheSpaceDetails", "IDENTIFIER_NAME"), cacheSpace, QueryConstants.EQUAL));
			cacheSpaceMap.remove(cacheSpace);
		} catch (Exception e) {
			CacheConstants.logger.log(Level.INFO, "Exception while delete cache space", e);
		}
	}

	protected static void registerCacheSpace(String cacheSpaceName, CacheType cacheType, int state) {
		try {
			DataObject cacheSpaceDo = CommonUtil.getPersistenceLite().get("O365CacheSpaceDetails", new Criteria(Column.getColumn("O365CacheSpaceDetails", "IDENTIFIER_NAME"), cacheSpaceName, QueryConstants.EQUAL));
			// Inserts only when no row has this name; for an existing name the stored TYPE and
			// STATE are left unchanged.
			if (cacheSpaceDo.isEmpty()) {
				DataObject obj = new WritableDataObject();
				Row newRow = new Row("O365CacheSpaceDetails");
				newRow.set("IDENTIFIER_NAME", cacheSpaceName);
				newRow.set("TYPE", cacheType.getType());
				newRow.set("STATE", state);
				newRow.set("CREATED_ON", System.currentTimeMillis());
				obj.addRow(newRow);
				CommonUtil.getPersistenceLite().add(obj);
			}
		} catch (DataAccessException e) {
			CacheConstants.logger.log(Level.INFO, "Exception while registering cache");
		}
	}

	public static void destroyCacheSpace(String cacheSpaceName) {
		Criteria criteria = new Criteria(Column.getColumn("O365CacheSpaceDetails", "IDENTIFIER_NAME"), cacheSpaceName, QueryConstants.EQUAL);

		destroyCacheSpaces(criteria);
	}

	public static void destroyCacheSpaces(Criteria criteria) {
		try {
			DataObject dataObject = CommonUtil.getPersistenceLite().get("O365CacheSpaceDetails", criteria);

			if (!dataObject.isEmpty()) {
				Iterator<Row> rows = dataObject.getRows("O365CacheSpaceDetails");
				while (rows.hasNext()) {
					Row row = rows.next();

					// Only indexed disk spaces are closed and cleared; rows of other types are
					// skipped. The first exception, including an unknown TYPE, ends the loop and
					// is logged.
					if (CacheType.getType((Integer) row.get("TYPE")).equals(CacheType.INDEXED_DISK_CACHESPACE)) {

						// Builds a new empty space if this name is not in cacheSpaceMap, so a row
						// with no loaded space still gets a space that is then cleared.
						CacheSpace cacheSpace = (CacheSpace) CacheUtil.getCacheProvider(CacheType.INDEXED_DISK_CACHESPACE, row.get("IDENTIFIER_NAME").toString());
						cacheSpace.closeCacheConnection();
						cacheSpace.clearCacheSpace();
					}
				}
			}
		} catch (Exception e) {
			CacheConstants.logger.log(Level.INFO, "Exception while clearing non active caches", e);
		}
	}

	private static Long recipientsReportId = null;

	public static Long getRecipientsReportId() {

		// Looked up once and then reused for every later call.
		if(recipientsReportId == null) {
			recipientsReportId = ReportHandler.getReportId("EX_RECIPIENTS");
		}

		return recipientsReportId;
	}

	/**
	 * Returns false after starting a report when forceUpdate is set, and true once the cache has
	 * been loaded or found current. It throws if the space is loading, if no successful full
	 * generation exists, or if the report is running while no space exists.
	 */
	public static boolean loadRecipientCache(String key, Long accountID, boolean forceUpdate) throws Exception {

		if(cacheSpaceMap.containsKey(key)) {
			// States 2 and 3 are treated as loading, as the exception message shows, so no second
			// load starts over them.
			if(((CacheSpace) cacheSpaceMap.get(key)).getState().intValue() == 3 || ((CacheSpace) cacheSpaceMap.get(key)).getState().intValue() == 2) {
				throw new Exception("CACHE_IS_ALREADY_LOADING");
			}
		}

		DataObject dataObject =  ReportsActionHandler.getReportGenDataObject(getRecipientsReportId(), accountID, false, null, false);

		Row successRow = null;

		Long reportGenID = null;

		int reportGenType = 1;

		boolean loadCache = true;

		if(!dataObject.isEmpty()) {
			// Sorted by REPORT_GENERATION_ID in descending order, so each getRow below returns the
			// newest matching generation.
			dataObject.sortRows("O365ReportGenerationDetails", new SortColumn[]{new SortColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), false)});

			Criteria fullSyncCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), 1, QueryConstants.EQUAL);

			fullSyncCrit = fullSyncCrit.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), null, QueryConstants.EQUAL));

			fullSyncCrit = fullSyncCrit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 2));

			// Picks the newest full generation, where GENERATION_TYPE is 1 or null, that also
			// meets the STATUS criterion.
			successRow = dataObject.getRow("O365ReportGenerationDetails", fullSyncCrit);

			reportGenID = successRow != null ? (Long) successRow.get("REPORT_GENERATION_ID") : null;

		}

		if(forceUpdate) {
			if(!AbstractListener.isReportRunningForAnyUser( accountID,getRecipientsReportId(), "_REPORT", ReportHandler.GenerationType.DELTA_SUPPORTED)) {
				JSONObject reportProps = new JSONObject();
				reportProps.put("O365_ACCOUNT_ID", accountID);
				reportProps.put("USER_ID", RoleHandler.getDefaultAdminUserId());
				reportProps.put("IS_GRAPH", false);
				reportProps.put("REPORT_ID", getRecipientsReportId());
				reportProps.put("HIDE_JOB", true);
				// With no full generation to build on, the report is forced to do a full sync.
				if(successRow == null)
					reportProps.put("FORCE_FULL_SYNC", true);
				ReportHandler.executeReport(reportProps);
			}
			// A forced update only starts the report and never loads the cache in this call.
			return false;
		}
		else if(reportGenID == null) {
			CacheConstants.logger.log(Level.INFO, "No Success report found for loading recipient cache for account Id :: " + accountID);
			throw new Exception("REPORT_GENERATION_NOT_FOUND");
		}

		// When a space exists and is idle, the newest successful generation of any type is used
		// instead. For example, with full generation 7 and delta generation 8, row 8 is chosen; if
		// the space's version is already 8 nothing loads, otherwise it loads with the type of row
		// 8.
		if(cacheSpaceMap.containsKey(key) && ((CacheSpace) cacheSpaceMap.get(key)).getState().intValue() != 3 && ((CacheSpace) cacheSpaceMap.get(key)).getState().intValue() != 2) {

			Row lastSuccessGenRow = dataObject.getRow("O365ReportGenerationDetails", new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.EQUAL));

			Long latestGenID = (Long) lastSuccessGenRow.get("REPORT_GENERATION_ID");

			// A null type is a full generation, as in fullSyncCrit above.
			reportGenType = lastSuccessGenRow.get("GENERATION_TYPE") != null ? (int) lastSuccessGenRow.get("GENERATION_TYPE") : 1;
			if(((CacheSpace) cacheSpaceMap.get(key)).getVersion().equals(latestGenID)) {
				loadCache = false;
				CacheConstants.logger.log(Level.INFO,"Skipped cache loading due to latest report Gen ID :: "+ latestGenID);
			}
			else {
				successRow = lastSuccessGenRow;
				reportGenID = latestGenID;
			}
		}
		else if(AbstractListener.isReportRunningForAnyUser(accountID, getRecipientsReportId(), "_REPORT", ReportHandler.GenerationType.DELTA_SUPPORTED)) {
			CacheConstants.logger.log(Level.INFO, "Report running for loading recipient cache for account Id :: " + accountID);
			throw new Exception("CACHE_REPORT_RUNNING");
		}

		if(loadCache) {
			String queryBaseTable = "O365ObjectReportResult";
			Criteria criteria = null;
			Join join = null;

			if(successRow != null) {
				// Generations with version 1 read O365Recipients directly by GENERATION_ID. Other
				// generations read O365ObjectReportResult by REPORT_GENERATION_ID, inner-joined to
				// O365Recipients on OBJECT_ID.
				if(successRow.get("REPORT_GENERATION_VERSION") != null && (int) successRow.get("REPORT_GENERATION_VERSION") == 1) {

					queryBaseTable = "O365Recipients";

					criteria = new Criteria(Column.getColumn(queryBaseTable,"GENERATION_ID"),successRow.get("REPORT_GENERATION_ID"),4);
				}
				else {
					criteria =  new Criteria(Column.getColumn(queryBaseTable,"REPORT_GENERATION_ID"),successRow.get("REPORT_GENERATION_ID"),QueryConstants.EQUAL);
					join = new Join(queryBaseTable, "O365Recipients", new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"},Join.INNER_JOIN);
				}
			}
			// The account filter applies to both query shapes, because each includes
			// O365Recipients.
			criteria = criteria.and(new Criteria(Column.getColumn("O365Recipients","O365_ACCOUNT_ID"),accountID,QueryConstants.EQUAL));
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(queryBaseTable));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.setCriteria(criteria);
			if(join != null) {
				selectQuery.addJoin(join);
			}
			CacheConstants.logger.log(Level.FINE, "Recipient cache query :: " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
			List<String> fields = new ArrayList<>();
			fields.add("DISPLAY_NAME");
			fields.add("OBJECT_ID");
			fields.add("GUID");
			fields.add("EX_GUID");
			fields.add("PRIMARY_SMTP_ADDRESS");
			fields.add("IDENTITY");
			fields.add("RECIPIENT_TYPE");
			fields.add("RECIPIENT_TYPE_DETAILS");
			fields.add("EMAIL_ADDRESSES");
			fields.add("ALIAS");

			// RECIPIENT_TYPE, RECIPIENT_TYPE_DETAILS and EMAIL_ADDRESSES are stored but left out
			// of the index.
			List<String> indexedFields = new ArrayList<>();
			indexedFields.add("DISPLAY_NAME");
			indexedFields.add("OBJECT_ID");
			indexedFields.add("GUID");
			indexedFields.add("EX_GUID");
			indexedFields.add("PRIMARY_SMTP_ADDRESS");
			indexedFields.add("IDENTITY");
			indexedFields.add("ALIAS");

			CacheFactory.Builder recipientsCacheBuilder = new RecipientsCacheBuilder(fields ,indexedFields);

			CacheSpace.CacheConfiguration cacheConfiguration = CacheSpace.newCacheConfiguration().setMaxEntriesInHeap(100)
					.setMaxMemoryInMB(2048)
					.setMaxBuckets(10)
					.setKeyClass(Integer.class)
					.setValueClass(Recipient.class)
					.setVersion(reportGenID);
			// A full generation (type 1) asks for a hard build; a delta generation does not.
			new CacheFactory(key).query(selectQuery)
					.cacheType(CacheType.INDEXED_DISK_CACHESPACE)
					.cacheTypeDetail(CacheType.RECIPIENTS_CACHE)
					.withCacheConfiguration(cacheConfiguration)
					.objectBuilder(recipientsCacheBuilder)
					.setHardBuild(reportGenType == 1)
					.setKeyField("GUID")
					.build();
		}
		return true;
	}

}
