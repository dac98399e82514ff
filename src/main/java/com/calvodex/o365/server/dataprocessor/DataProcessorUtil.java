/*
 * Builds a Processor for a stored query profile: loads the profile's row, turns it into a
 * ProfileQuery, narrows that query to one account, the profile and optionally a time window taken
 * from the params, then wraps it as a data source with the query's group-by columns.
 */
package com.calvodex.o365.server.dataprocessor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.cache.CacheUtil;
import com.calvodex.o365.server.profiles.queryprofile.ProfileQuery;
import com.calvodex.o365.server.profiles.queryprofile.datasource.QueryProfileDataSource;

import org.json.JSONObject;

public class DataProcessorUtil {

	static final String QUERY_PROFILES_TABLE = "O365QueryProfiles";

	/**
	 * The processor of the query profile's rows of the account (O365_ACCOUNT_ID) and profile, those
	 * whose TIME_COLUMN is in [START_DATE, END_DATE) when the params give them, into a cache space
	 * of the type.
	 */
	public static Processor getProcessor(Long queryProfileId, JSONObject params, CacheUtil.CacheType cacheType) throws Exception {
		// The profile row also supplies TIME_COLUMN and PROFILE_ID below.
		Row queryProfile = CommonUtil.getPersistence().get(QUERY_PROFILES_TABLE, new Criteria(Column.getColumn(QUERY_PROFILES_TABLE, "QUERY_PROFILE_ID"), queryProfileId, QueryConstants.EQUAL))
				.getFirstRow(QUERY_PROFILES_TABLE);
		ProfileQuery query = new ProfileQuery(queryProfile);
		String table = query.getBaseTable(), timeColumn = (String) queryProfile.get("TIME_COLUMN");
		// params must hold O365_ACCOUNT_ID, since JSONObject.get throws when it is absent.
		Criteria criteria = new Criteria(Column.getColumn(table, "O365_ACCOUNT_ID"), params.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(table, "PROFILE_ID"), queryProfile.get("PROFILE_ID"), QueryConstants.EQUAL));
		// Only START_DATE's presence is checked, so END_DATE must come with it or get throws.
		if (params.has("START_DATE")) {
			criteria = criteria.and(new Criteria(Column.getColumn(table, timeColumn), params.get("START_DATE"), 4))
					.and(new Criteria(Column.getColumn(table, timeColumn), params.get("END_DATE"), 7));
		}
		query.setCriteria(criteria);
		// The source is named after the table and id, e.g. profile 12 gives O365QueryProfiles_12.
		return new Processor(new QueryProfileDataSource(query, QUERY_PROFILES_TABLE + "_" + queryProfileId), query.getGroupBy(), cacheType);
	}
}
