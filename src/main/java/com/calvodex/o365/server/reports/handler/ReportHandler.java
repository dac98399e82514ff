package com.calvodex.o365.server.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.CommonConstants;

import java.util.logging.Level;

/**
 * Report definitions: the rows of O365ReportDetails.
 */
public class ReportHandler {

	/**
	 * Id of the report with that REPORT_NAME, or null when there is none.
	 */
	public static Long getReportId(String reportName) {
		try {
			Row row = CommonUtil.getPersistence().get("O365ReportDetails", new Criteria(Column.getColumn("O365ReportDetails", "REPORT_NAME"), reportName, 0)).getFirstRow("O365ReportDetails");
			return row == null ? null : (Long) row.get("REPORT_ID");
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "getReportId " + reportName, e);
			return null;
		}
	}

	/**
	 * Starts the account's Microsoft Graph reports once its app is consented. The reports are
	 * run by the report engine, which is not part of the build yet; until it lands this does
	 * nothing.
	 */
	public static void generateRestAPIReports(long accountId) {
	}

	/**
	 * How a report generation collects its data, stored as GENERATION_TYPE: 1 is a full
	 * collection, 2 a delta collection.
	 */
	public enum GenerationType {
		NORMAL(1), DELTA_SUPPORTED(2), PARALLEL_GENERATION_ALLOWED(3);

		final int type;

		GenerationType(int type) {
			this.type = type;
		}

		/**
		 * A null type is a full collection.
		 */
		public static GenerationType getGenerationType(Integer type) {
			for (GenerationType generationType : values()) {
				if (type != null && generationType.type == type) {
					return generationType;
				}
			}
			return NORMAL;
		}
	}
}
