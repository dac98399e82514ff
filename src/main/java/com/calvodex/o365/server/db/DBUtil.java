package com.calvodex.o365.server.db;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.calvodex.o365.server.common.CommonConstants;

import java.sql.Connection;
import java.util.logging.Level;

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
