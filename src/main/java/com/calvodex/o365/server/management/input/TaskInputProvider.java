/*
 * build() runs one query joining the input's object rows to the task's data table, sorts out which
 * objects to run, and keeps them in a list that hasNext() and next() walk in order.
 * setIdentifiers, setDataTable, setScheduleId and setResume must come before build(), and build()
 * before hasNext(). next() sets the current object, which getCurrentObject, getCorrelationId,
 * updateCurrentObject and updateDelaySchedule all read. updateCurrentObject also needs
 * setOperationDetails. The bulk updates ignore the iteration and write to every unprocessed row of
 * this input.
 */
package com.calvodex.o365.server.management.input;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.management.TaskInterceptor;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.TaskUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The objects of a run's input (O365MgmtTaskInputVsObjs) that are still to be processed, each with
 * its row of the task's data table as the input's DATA_COLUMNS name it. Objects made with
 * STATUS_CODE 0 (not processed) are not run. A resumed run also runs the objects paused under its
 * schedule.
 */
public class TaskInputProvider {

	/**
	 * Both the query in build() and every update write to this table, keyed by TASK_INPUT_ID and
	 * OBJECT_GENERATION_ID.
	 */
	static final String OBJECTS_TABLE = "O365MgmtTaskInputVsObjs";

	public TaskInterceptor.Executor executor;
	private final Long taskInputId;
	private Long scheduleId;
	private JSONObject taskProps;
	private String dataTable;
	private JSONArray operations;
	private List<String> identifiers;
	private boolean resume;
	/**
	 * Counts every joined row of the input, whether or not it is run.
	 */
	private long count;
	/**
	 * Counts the unprocessed rows whose code is NOT_PROCESSED; build() skips these rows.
	 */
	private long notProcessedCount;
	private final List<JSONObject> objects = new ArrayList<>();
	private Iterator<JSONObject> iterator;
	/**
	 * Set by next(); null until next() is first called.
	 */
	private JSONObject current;

	public TaskInputProvider(Long taskInputId) {
		this.taskInputId = taskInputId;
	}

	public void setScheduleId(Long scheduleId) {
		this.scheduleId = scheduleId;
	}

	public void setTaskInterceptor(Long taskId) {
		this.executor = new TaskInterceptor.Executor(taskId);
	}

	public void setTaskProps(JSONObject taskProps) {
		this.taskProps = taskProps;
	}

	public void setDataTable(String dataTable) {
		this.dataTable = dataTable;
	}

	public void setOperationDetails(JSONArray operations) {
		this.operations = operations;
	}

	/**
	 * The parameters that name an object, the first with a value naming it.
	 */
	public void setIdentifiers(List<String> identifiers) {
		this.identifiers = identifiers;
	}

	public void setResume(boolean resume) {
		this.resume = resume;
	}

	/**
	 * Reads the input's objects, each as INPUT_ROW (parameter to value, null cells left out),
	 * OBJECT_GENERATION_ID, OBJECT_NAME and CORRELATION_ID.
	 */
	public void build() throws Exception {
		// Each DATA_COLUMNS item is {TABLE, COLUMN, PARAMETER}. The column is selected under the
		// PARAMETER name as its alias, so dataSet.getValue(parameter) reads it back.
		JSONArray dataColumns = new JSONArray(TaskUtils.getTaskInputDetail(taskInputId).getString("DATA_COLUMNS"));
		SelectQuery query = new SelectQueryImpl(Table.getTable(OBJECTS_TABLE));
		for (String column : new String[]{"OBJECT_GENERATION_ID", "STATUS_CODE", "IS_PROCESSED", "SCHEDULE_ID", "CORRELATION_ID"}) {
			query.addSelectColumn(Column.getColumn(OBJECTS_TABLE, column));
		}
		for (int i = 0; i < dataColumns.length(); i++) {
			JSONObject column = dataColumns.getJSONObject(i);
			query.addSelectColumn(Column.getColumn(column.getString("TABLE"), column.getString("COLUMN"), column.getString("PARAMETER")));
		}
		// An inner join, so an object with no row in the data table is neither counted nor
		// returned.
		query.addJoin(new Join(OBJECTS_TABLE, dataTable, new String[]{"OBJECT_GENERATION_ID"}, new String[]{"OBJECT_GENERATION_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn(OBJECTS_TABLE, "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL));
		// Ascending OBJECT_GENERATION_ID keeps the run order stable between runs.
		query.addSortColumn(new SortColumn(OBJECTS_TABLE, "OBJECT_GENERATION_ID", true));
		try (Connection connection = RelationalAPI.getInstance().getConnection(); DataSet dataSet = RelationalAPI.getInstance().executeQuery(query, connection)) {
			while (dataSet.next()) {
				count++;
				// A null IS_PROCESSED counts as not processed.
				boolean processed = Boolean.TRUE.equals(dataSet.getValue("IS_PROCESSED"));
				Object statusCode = dataSet.getValue("STATUS_CODE");
				// An unprocessed row is run unless its code is NOT_PROCESSED. A processed row is
				// run only on a resumed run under the same schedule. For example, a processed row
				// with SCHEDULE_ID 7 is run again when resume is true and scheduleId is 7, and
				// skipped when resume is false or scheduleId is null.
				if (!processed && Objects.equals(statusCode, TaskStatus.getStatusCode(TaskStatus.NOT_PROCESSED))) {
					notProcessedCount++;
				} else if (!processed || (resume && scheduleId != null && scheduleId.equals(dataSet.getValue("SCHEDULE_ID")))) {
					JSONObject row = new JSONObject();
					for (int i = 0; i < dataColumns.length(); i++) {
						String parameter = dataColumns.getJSONObject(i).getString("PARAMETER");
						// putOpt drops null cells, so a parameter with no value is absent from the
						// row.
						row.putOpt(parameter, dataSet.getValue(parameter));
					}
					JSONObject object = new JSONObject().put("INPUT_ROW", row).put("OBJECT_GENERATION_ID", dataSet.getValue("OBJECT_GENERATION_ID"))
							.putOpt("CORRELATION_ID", dataSet.getValue("CORRELATION_ID"));
					// The first identifier present in the row gives the name. When none is
					// present, the object has no OBJECT_NAME.
					for (String identifier : identifiers) {
						if (row.has(identifier)) {
							object.put("OBJECT_NAME", row.get(identifier).toString());
							break;
						}
					}
					objects.add(object);
				}
			}
		}
		// Counts and the list only grow, so build() is meant to run once per provider.
		iterator = objects.iterator();
	}

	public Long getCount() {
		return count;
	}

	public Long getNotProcessedCount() {
		return notProcessedCount;
	}

	/**
	 * The objects not processed count as processed with an error.
	 */
	public void updateProcessedFlag() throws Exception {
		// Only rows still unprocessed and still at the NOT_PROCESSED code are changed, which are
		// the rows build() counted and skipped.
		CommonUtil.updateRow(OBJECTS_TABLE, unprocessed().and(Column.getColumn(OBJECTS_TABLE, "STATUS_CODE"), TaskStatus.getStatusCode(TaskStatus.NOT_PROCESSED), QueryConstants.EQUAL),
				new JSONObject().put("IS_PROCESSED", true).put("HAS_ERROR", true).put("STATUS", TaskStatus.getMessage(TaskStatus.getStatusCode(TaskStatus.NOT_PROCESSED))));
	}

	public boolean hasNext() {
		return iterator.hasNext();
	}

	public JSONObject next() {
		// Past the end this throws NoSuchElementException, as the Iterator contract requires.
		current = iterator.next();
		return current;
	}

	public Object getCurrentObject() {
		// Throws a NullPointerException if next() has not been called yet.
		return current.get("OBJECT_GENERATION_ID");
	}

	public Object getCorrelationId() {
		return current.opt("CORRELATION_ID");
	}

	/**
	 * Stores the current object's status (and its schedule, if given), and writes the values the
	 * run put in the row (RESULT_ATTRIBUTES) to the columns of the data table their parameters name.
	 */
	public void updateCurrentObject(Hashtable result, boolean isProcessed, Long taskId, Long scheduleId) throws Exception {
		// STATUS must be an Integer; a missing value or another type makes the unboxing cast fail.
		int status = (Integer) result.get("STATUS");
		// putOpt leaves SCHEDULE_ID out of the update when scheduleId is null, so the stored
		// schedule stays as it was.
		CommonUtil.updateRow(OBJECTS_TABLE, currentObject(), new JSONObject().put("STATUS_CODE", status).put("STATUS", TaskStatus.getMessage(status))
				.put("IS_PROCESSED", isProcessed).putOpt("SCHEDULE_ID", scheduleId));
		Hashtable resultAttributes = (Hashtable) result.get("RESULT_ATTRIBUTES");
		JSONObject values = new JSONObject();
		// Maps result attributes back to data columns. For example, a parameter {PARAM_NAME: P,
		// DATA_COLUMN: C} with P in the result attributes puts C → value. If two parameters name
		// the same column, the later one wins.
		for (int i = 0; i < operations.length(); i++) {
			JSONArray parameters = operations.getJSONObject(i).getJSONArray("PARAMETERS");
			for (int j = 0; j < parameters.length(); j++) {
				JSONObject parameter = parameters.getJSONObject(j);
				if (parameter.has("DATA_COLUMN") && resultAttributes.containsKey(parameter.getString("PARAM_NAME"))) {
					values.put(parameter.getString("DATA_COLUMN"), resultAttributes.get(parameter.getString("PARAM_NAME")));
				}
			}
		}
		// When no mapped attribute changed, the data table is not written.
		if (!values.isEmpty()) {
			CommonUtil.updateRow(dataTable, new Criteria(Column.getColumn(dataTable, "OBJECT_GENERATION_ID"), getCurrentObject(), QueryConstants.EQUAL), values);
		}
	}

	/**
	 * Links the current object to the schedule (null: to none).
	 */
	public void updateDelaySchedule(Long scheduleId) throws Exception {
		// JSONObject.NULL is needed because put with a plain null removes the key, so nothing
		// would be written.
		CommonUtil.updateRow(OBJECTS_TABLE, currentObject(), new JSONObject().put("SCHEDULE_ID", scheduleId == null ? JSONObject.NULL : scheduleId));
	}

	/**
	 * Every object not processed yet gets the status and counts as processed.
	 */
	public void updateObjectsStateInBulk(String message, int statusCode) {
		try {
			// HAS_ERROR is true for any code other than SUCCESS.
			CommonUtil.updateRow(OBJECTS_TABLE, unprocessed(), new JSONObject().put("STATUS_CODE", statusCode).put("STATUS", message)
					.put("HAS_ERROR", statusCode != TaskStatus.getStatusCode(TaskStatus.SUCCESS)).put("IS_PROCESSED", true));
		} catch (Exception e) {
			// The failure is only logged, so the caller carries on as if the update had been made.
			TaskUtils.logger.log(Level.INFO, "Objects of input " + taskInputId + " not updated", e);
		}
	}

	private Criteria unprocessed() {
		return new Criteria(Column.getColumn(OBJECTS_TABLE, "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL).and(Column.getColumn(OBJECTS_TABLE, "IS_PROCESSED"), false, QueryConstants.EQUAL);
	}

	private Criteria currentObject() {
		// Needs next() to have been called, since getCurrentObject reads the current object.
		return new Criteria(Column.getColumn(OBJECTS_TABLE, "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL).and(Column.getColumn(OBJECTS_TABLE, "OBJECT_GENERATION_ID"), getCurrentObject(), QueryConstants.EQUAL);
	}
}
