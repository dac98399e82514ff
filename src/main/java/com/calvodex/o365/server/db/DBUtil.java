package com.calvodex.o365.server.db;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.common.CommonConstants;

import java.sql.Connection;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * The product's database helpers.
 */
public class DBUtil {

	/**
	 * ANDs two criteria; a null one is left out.
	 */
	public static Criteria andCriteria(Criteria first, Criteria second) {
		return first == null ? second : second == null ? first : first.and(second);
	}

	/**
	 * The row's columns that have a value.
	 */
	public static JSONObject rowToJson(Row row) {
		JSONObject json = new JSONObject();
		for (String column : row.getColumns()) {
			json.putOpt(column, row.get(column));
		}
		return json;
	}

	public static void safeClose(Connection connection, DataSet dataSet) {
		try {
			if (dataSet != null) {
				dataSet.close();
			}
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.FINE, "safeClose", e);
		}
	}
}
