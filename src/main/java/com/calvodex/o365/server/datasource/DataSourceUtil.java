package com.calvodex.o365.server.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONObject;

/**
 * The data sources a report reads its records from (O365DataSourceConfig).
 */
public class DataSourceUtil {

	static final String CONFIG_TABLE = "O365DataSourceConfig";

	/**
	 * The data source's settings: DATA_SOURCE_CONFIG_ID and REPORT_ID, the report whose base table
	 * holds the records. The user is kept for callers.
	 */
	public static JSONObject getConfiguration(Long dataSourceConfigId, Long loginId) throws Exception {
		Row row = CommonUtil.getPersistence().get(CONFIG_TABLE, new Criteria(Column.getColumn(CONFIG_TABLE, "DATA_SOURCE_CONFIG_ID"), dataSourceConfigId, QueryConstants.EQUAL)).getFirstRow(CONFIG_TABLE);
		if (row == null) {
			throw new Exception("Unknown data source " + dataSourceConfigId);
		}
		return new JSONObject().put("DATA_SOURCE_CONFIG_ID", row.get("DATA_SOURCE_CONFIG_ID")).put("REPORT_ID", row.get("REPORT_ID"));
	}
}
