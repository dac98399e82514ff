/*
 * Splits one REST request into up to seventeen filtered copies, one per leading hex character of
 * ExternalDirectoryObjectId plus one for objects with a null id, and runs them on a fixed pool.
 * Each copy is a clone whose cmdlet Filter parameter (for InvokeCommand URLs) or OData $filter
 * query gains a partition clause. A ForkedDataCollector runs each clone and feeds results to the
 * one shared listener. The submit loop polls for a free slot when threadCount copies are in
 * flight, then drains the rest and rethrows the last error seen. getTimeFilter builds the
 * incremental-sync clause that callers put on the request before it is split.
 */
package com.calvodex.o365.server.reports.listener;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.reports.handler.CommandHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExchangeRestAPICollector {

    protected static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Sets both the pool size and the cap on entries in the collectors map, so at most six
     * partitions are in flight at once.
     */
    protected static int threadCount = 6;

    /**
     * Each partition edits only its own clone, but the listener is handed to every fork, so its
     * callbacks can run on several pool threads at once. A failing partition does not stop the
     * others; the method throws only after every submitted collector is done.
     */
    protected void collectWithObjectIdFilter(RestAPIRequest request, RestAPIListener listener) throws Exception {

        String errorMessage = null;
        // Keyed by Future so that, once a future reports done, its collector's stored error can be
        // read.
        HashMap<Future, ForkedDataCollector> collectors = new HashMap<>();
        ExecutorService threadPool = Executors.newFixedThreadPool(threadCount);
        // Sixteen lowercase hex characters, one partition each. '*' is a marker for the partition
        // of objects whose id is null.
        char[] values = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', '*'};
        // i advances only when a partition is submitted; when the map is full, the else branch
        // frees a slot without advancing, and the same character is tried again on the next pass.
        for (int i = 0; i < values.length; ) {

            if (collectors.size() < threadCount) {

                ForkedDataCollector dataCollector = new ForkedDataCollector();
                RestAPIRequest clonedRequest = request.clone();
                if (clonedRequest.getUrl().endsWith("/InvokeCommand")) {
                    // For '3' the cmdlet clause is ExternalDirectoryObjectId  -like '3*'; for '*'
                    // it matches a null id.
                    String extDirectoryObjectIdFilter = values[i] == '*' ? "ExternalDirectoryObjectId -eq $null" : "ExternalDirectoryObjectId  -like '{0}*'".replace("{0}", String.valueOf(values[i]));
                    JsonObject payload = clonedRequest.getPayload();
                    // A payload that is empty or has no CmdletInput takes no partition filter, so it
                    // is sent once, unfiltered, and the loop ends.
                    if (payload.size() > 0 && payload.has("CmdletInput")) {
                        JsonObject cmdletInput = payload.getAsJsonObject("CmdletInput");
                        if (cmdletInput.has("Parameters")) {
                            JsonObject parameters = cmdletInput.getAsJsonObject("Parameters");
                            if (parameters.has("Filter")) {
                                JsonPrimitive existingFilters = parameters.getAsJsonPrimitive("Filter");
                                String existingFilter = existingFilters.getAsString();
                                // The existing filter is kept and joined, e.g. "<time clause> -and
                                // ExternalDirectoryObjectId  -like 'a*'".
                                parameters.addProperty("Filter", existingFilter + " -and " + extDirectoryObjectIdFilter);
                            } else {
                                CommandHandler.addPayloadParameter(payload, "Filter", extDirectoryObjectIdFilter);
                            }
                        } else {
                            JsonObject parameters = new JsonObject();
                            parameters.addProperty("Filter", extDirectoryObjectIdFilter);
                            cmdletInput.add("Parameters", parameters);
                        }
                    } else {
                        // With i at the last index, the i++ below pushes it to values.length.
                        i = values.length - 1;
                    }
                } else {
                    Map<String, String> queryMap = clonedRequest.getQueryMap();
                    // For 'a' this yields (startswith(ExternalDirectoryObjectId,'a')); an existing
                    // $filter gets it appended with " and ".
                    String extDirectoryObjectIdFilter = values[i] == '*' ? "(ExternalDirectoryObjectId eq null)" : "(startswith(ExternalDirectoryObjectId,'{0}'))".replace("{0}", String.valueOf(values[i]));
                    if (queryMap != null) {
                        String filter = queryMap.get("$filter");
                        if (filter != null) {
                            filter += " and " + extDirectoryObjectIdFilter;
                            queryMap.put("$filter", filter);
                        } else {
                            queryMap.put("$filter", extDirectoryObjectIdFilter);
                        }
                    } else {
                        // A clone with no query map gets a new one, which is set back on the clone
                        // below.
                        queryMap = new HashMap<>();
                        queryMap.put("$filter", extDirectoryObjectIdFilter);
                    }
                    clonedRequest.setQueryMap(queryMap);
                }
                dataCollector.setRequest(clonedRequest);
                dataCollector.setListener(listener);
                Future collector = threadPool.submit(dataCollector);
                collectors.put(collector, dataCollector);
                i++;
            } else {
                // Blocks until one future is done and removed. The sleep runs once per unfinished
                // future in a scan, so six busy partitions cost about three seconds per scan.
                boolean completed = false;
                while (!completed) {
                    for (Future collector : collectors.keySet()) {
                        if (collector.isDone()) {
                            // A later failure overwrites an earlier one, so only the last error
                            // message survives.
                            if (collectors.get(collector).getError() != null) {
                                errorMessage = collectors.get(collector).getError();
                            }
                            // The break right after remove is required: continuing to iterate
                            // keySet after a removal would throw ConcurrentModificationException.
                            collectors.remove(collector);
                            completed = true;
                            break;
                        } else {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                // An interrupt is only logged; polling goes on.
                                CommonConstants.logger.log(Level.INFO, "", e);
                            }
                        }
                    }
                }
            }
        }
        // Same polling as above, repeated until every submitted partition has finished.
        while (!collectors.isEmpty()) {
            for (Future collector : collectors.keySet()) {
                if (collector.isDone()) {
                    if (collectors.get(collector).getError() != null) {
                        errorMessage = collectors.get(collector).getError();
                    }
                    collectors.remove(collector);
                    break;
                } else {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        CommonConstants.logger.log(Level.INFO, "", e);
                    }
                }
            }
        }
        threadPool.shutdown();
        // Partitions that succeeded have already passed their data to the listener before this
        // throws.
        if (errorMessage != null) {
            throw new Exception(errorMessage);
        }
    }

    /**
     * Catches every exception and keeps only its message, so the caller reads getError() instead
     * of Future.get(). An exception whose message is null is kept as its class name.
     */
    public class ForkedDataCollector implements Callable {
        String error = null;
        RestAPIRequest request = null;
        RestAPIListener listener = null;

        public void setListener(RestAPIListener listener) {
            this.listener = listener;
        }

        public void setRequest(RestAPIRequest request) {
            this.request = request;
        }

        public String getError() {
            return error;
        }

        @Override
        public Object call() throws Exception {
            try {
                // A null previous result marks these as top-level requests; all records go to the
                // shared listener.
                MSRestAPIDataCollector.collectData(request, listener, null);
            } catch (Exception e) {
                // Storing the text here lets call() return normally, so the Future never carries
                // the failure.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            return null;
        }
    }

    /**
     * Returns null on a full sync or when no successful generation time is recorded. Otherwise it
     * returns attribName compared with the last success time minus one hour, formatted in UTC as
     * MM/dd/yyyy HH:mm:ss. isInvokeAPI picks the cmdlet form "-gt" or the OData form "gt". For
     * example, a last success at 14:30:00 UTC gives "WhenChangedUTC -gt '<date> 13:30:00'".
     */
    protected static String getTimeFilter(Long reportId, Long accountID, boolean isFullSync, boolean isInvokeAPI, String attribName) {
        String timeFilter = null;
        Long generationStartTime = ReportHandler.getLastSuccessGenerationTime(reportId, accountID);
        if (!isFullSync && generationStartTime != null) {
            // The hour of overlap means objects changed in the hour before the last success are
            // fetched again.
            generationStartTime -= (60 * 60 * 1000L);
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
            sdf.applyPattern("MM/dd/yyyy HH:mm:ss");
            timeFilter = attribName + (isInvokeAPI ? " -gt '" : " gt '") + sdf.format(new Date(generationStartTime)) + "'";
        }
        return timeFilter;
    }
}
