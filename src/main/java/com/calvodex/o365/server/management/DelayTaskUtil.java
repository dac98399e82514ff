package com.calvodex.o365.server.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONObject;

/**
 * Schedules of runs whose objects were paused, to be resumed later (O365MgmtDelayedTasks).
 */
public class DelayTaskUtil {

	static final String TABLE = "O365MgmtDelayedTasks";

	/**
	 * An enabled schedule for the run: the one given, else a new one.
	 */
	public static Long createDelayedTask(Long taskExecutionId, Long scheduleId) throws Exception {
		if (scheduleId != null) {
			enableDisableSchedule(scheduleId, true);
			return scheduleId;
		}
		Row row = new Row(TABLE);
		row.set("TASK_EXECUTION_ID", taskExecutionId);
		row.set("IS_ENABLED", true);
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(row);
		CommonUtil.getPersistence().add(dataObject);
		return (Long) row.get("SCHEDULE_ID");
	}

	public static void enableDisableSchedule(Long scheduleId, boolean enable) throws Exception {
		CommonUtil.updateRow(TABLE, new Criteria(Column.getColumn(TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL), new JSONObject().put("IS_ENABLED", enable));
	}
}
