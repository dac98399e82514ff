/*
 * Defines hooks that let a task change its preview columns, change its cmdlet parameters before
 * execution, and decide whether a request is authorized, with every default returning true. The
 * nested Executor reads the handler class names stored for one task ID in O365MgmtTaskInterceptor,
 * builds each one by reflection, and passes every hook call to them in turn. Its handler list and
 * failure flag are set once, in the constructor, and are only read afterwards, so an Executor
 * reflects the table as it stood when it was built.
 */
package com.calvodex.o365.server.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class TaskInterceptor {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Returning true lets Executor go on to the next handler and false stops the chain, so a hook
     * that is not overridden simply passes the call along.
     */
    public boolean modifyDataTableForPreview(final List<JSONObject> uiInputs, final List<Column> selectColumns) throws Exception {
        return true;
    }

    public boolean modifyCmdletParamsForExecution(final JSONObject inputAttributesVsValues) throws Exception {
        return true;
    }

    public boolean modifyCmdletParamsForExecution(final Map<String, Object> inputAttributesVsValues) throws Exception {
        return true;
    }

    /**
     * The default grants access; under Executor a single handler returning false is enough to
     * deny.
     */
    public boolean isAuthorized(final JSONObject inputRow, final Long taskId, final Long userId, final Long accountId, final String authorizationObject) throws Exception {
        return true;
    }

    /**
     * Runs the handlers registered for one task in table order. If loading fails, the list keeps
     * only the handlers loaded before the failure, and no request is authorized.
     */
    public static class Executor extends TaskInterceptor {

        /**
         * Filled only by initHandlers, in sorted row order; no other code adds or removes entries.
         */
        private ArrayList<TaskInterceptor> handlers = new ArrayList<TaskInterceptor>();
        private Long taskId = null;
        private boolean loadFailed = false;

        public Executor(final Long taskId) {
            this.taskId = taskId;
            initHandlers();
        }

        private void initHandlers() {
            final Criteria criteria = new Criteria(Column.getColumn("O365MgmtTaskInterceptor", "TASK_ID"), taskId, QueryConstants.EQUAL);
            try {
                final DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("O365MgmtTaskInterceptor", criteria);
                // Sorting by PRIORITY before iterating decides which handler sees the inputs
                // first, and so which one can cut the chain short for the rest.
                dataObject.sortRows("O365MgmtTaskInterceptor", new SortColumn[]{new SortColumn("O365MgmtTaskInterceptor", "PRIORITY", false)});
                if (!dataObject.isEmpty()) {
                    final Iterator rows = dataObject.getRows("O365MgmtTaskInterceptor");
                    while (rows.hasNext()) {
                        final Row row = (Row) rows.next();
                        // HANDLER_CLASS must name a TaskInterceptor subclass with a public
                        // no-argument constructor; a missing class, a missing constructor or a
                        // failed cast throws and ends loading at this row.
                        final Class c = Class.forName((String) row.get("HANDLER_CLASS"));
                        final Constructor constructor = c.getConstructor((Class[]) null);
                        handlers.add((TaskInterceptor) constructor.newInstance((Object[]) null));
                    }
                }
            } catch (Exception e) {
                // A task with a broken handler row authorizes no request (isAuthorized).
                logger.log(Level.INFO, e.getMessage(), e);
                loadFailed = true;
            }
        }


        /**
         * All handlers get the same uiInputs and selectColumns objects, so a later handler sees
         * any change an earlier one made; the first handler to return false skips the rest.
         */
        public boolean modifyDataTableForPreview(final List<JSONObject> uiInputs, final List<Column> selectColumns) throws Exception {
            for (final TaskInterceptor handler : handlers) {
                if (!handler.modifyDataTableForPreview(uiInputs, selectColumns)) {
                    break;
                }
            }
            return false;
        }

        public boolean modifyCmdletParamsForExecution(final JSONObject inputAttributesVsValues) throws Exception {
            for (final TaskInterceptor handler : handlers) {
                if (!handler.modifyCmdletParamsForExecution(inputAttributesVsValues)) {
                    break;
                }
            }
            return false;
        }

        /**
         * Same chain as the JSONObject overload, for callers that hold the parameters as a Map.
         */
        public boolean modifyCmdletParamsForExecution(final Map<String, Object> inputAttributesVsValues) throws Exception {
            for (final TaskInterceptor handler : handlers) {
                if (!handler.modifyCmdletParamsForExecution(inputAttributesVsValues)) {
                    break;
                }
            }
            return false;
        }

        public boolean isAuthorized(final JSONObject inputRow, final Long taskId, final Long userId, final Long accountId, final String authorizationObject) throws Exception {
            // Denies on the first false, and when a handler failed to load. With no handlers
            // registered, every request is authorized.
            if (loadFailed) {
                return false;
            }
            for (TaskInterceptor handler : handlers) {
                if (!handler.isAuthorized(inputRow, taskId, userId, accountId, authorizationObject)) {
                    return false;
                }
            }
            return true;
        }

    }
}
