package com.calvodex.o365.server.metrack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.google.common.base.Function;

/**
 * Usage counts of the product's features: per management task, the objects its runs did and
 * failed (table O365METrackTasks, a row per task made on its first count, counts from 0).
 */
public class METrackHandler {

	static final String TASKS_TABLE = "O365METrackTasks";
	private static final METrackHandler INSTANCE = new METrackHandler();

	public static METrackHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * Changes the task's row as the function does and stores it.
	 */
	public synchronized void updateTaskRow(Long taskId, Function<Row, Row> update) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get(TASKS_TABLE, new Criteria(Column.getColumn(TASKS_TABLE, "TASK_ID"), taskId, 0));
		Row row = dataObject.getFirstRow(TASKS_TABLE);
		if (row == null) {
			row = new Row(TASKS_TABLE);
			row.set("TASK_ID", taskId);
			dataObject = new WritableDataObject();
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		}
		dataObject.updateRow(update.apply(row));
		CommonUtil.getPersistence().update(dataObject);
	}
}
