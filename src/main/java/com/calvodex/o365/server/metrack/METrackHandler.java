package com.calvodex.o365.server.metrack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.google.common.base.Function;

/**
 * Usage counts of the product's features: per report, how often its runs failed (table
 * O365METrackReports, FAILED_COUNT); per management task, the objects its runs did and failed
 * (table O365METrackTasks, SUCCESS_COUNT and FAILED_COUNT). A row is made on its first count, its
 * counts from 0.
 */
public class METrackHandler {

	static final String REPORTS_TABLE = "O365METrackReports";
	static final String TASKS_TABLE = "O365METrackTasks";
	private static final METrackHandler INSTANCE = new METrackHandler();

	public static METrackHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * Changes the report's row as the function does and stores it.
	 */
	public void updateReportRow(Long reportId, Function<Row, Row> update) throws Exception {
		updateRow(REPORTS_TABLE, "REPORT_ID", reportId, update);
	}

	/**
	 * Changes the task's row as the function does and stores it.
	 */
	public void updateTaskRow(Long taskId, Function<Row, Row> update) throws Exception {
		updateRow(TASKS_TABLE, "TASK_ID", taskId, update);
	}

	private synchronized void updateRow(String table, String keyColumn, Long key, Function<Row, Row> update) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL));
		Row row = dataObject.getFirstRow(table);
		if (row == null) {
			row = new Row(table);
			row.set(keyColumn, key);
			dataObject = new WritableDataObject();
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		}
		dataObject.updateRow(update.apply(row));
		CommonUtil.getPersistence().update(dataObject);
	}
}
