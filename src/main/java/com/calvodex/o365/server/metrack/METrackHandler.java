package com.calvodex.o365.server.metrack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.google.common.base.Function;

/**
 * Usage counts of the product's features: per report, how often its runs failed (table
 * O365METrackReports, a row per report made on its first count, FAILED_COUNT from 0).
 */
public class METrackHandler {

	static final String REPORTS_TABLE = "O365METrackReports";
	private static final METrackHandler INSTANCE = new METrackHandler();

	public static METrackHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * Changes the report's row as the function does and stores it.
	 */
	public synchronized void updateReportRow(Long reportId, Function<Row, Row> update) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get(REPORTS_TABLE, new Criteria(Column.getColumn(REPORTS_TABLE, "REPORT_ID"), reportId, 0));
		Row row = dataObject.getFirstRow(REPORTS_TABLE);
		if (row == null) {
			row = new Row(REPORTS_TABLE);
			row.set("REPORT_ID", reportId);
			dataObject = new WritableDataObject();
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		}
		dataObject.updateRow(update.apply(row));
		CommonUtil.getPersistence().update(dataObject);
	}
}
