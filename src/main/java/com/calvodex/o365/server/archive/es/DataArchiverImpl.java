/*
 * Archives Elasticsearch indices by splitting each index listed in the ADSESIndexSplittingPolicy
 * table according to that row's day and document thresholds, through a single lazily created
 * instance. archivePreProcess and archiveData both set one static in-progress flag that
 * isArchiveInProgress reads back. archiveData runs in a fixed order: check migration state, wait
 * for search startup, check the lock, then loop over the policy rows. A failure on one index is
 * logged and the loop goes on to the next index.
 */
package com.calvodex.o365.server.archive.es;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConstants;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESIndexSplitter;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStarter;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.archive.DataArchiver;
import com.calvodex.o365.server.es.ESMigrationHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DataArchiverImpl implements DataArchiver {

    private static final Object SYNC = new Object();

    public static boolean breakLoop = false;

    public static boolean running = false;

    private static volatile boolean isArchiveInProgress = false;
    private static Logger logger = Logger.getLogger("O365Logger");

    private static volatile DataArchiverImpl instance = null;

    /**
     * Double-checked locking: the volatile field lets a thread see a fully built instance without
     * locking, and the lock makes sure only one instance is created.
     */
    public static DataArchiverImpl getInstance(){
        if(instance == null){
            synchronized (DataArchiverImpl.class){
                if(instance == null){
                    instance = new DataArchiverImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean archivePreProcess(JSONObject props) {
        // SYNC makes the test and the set one step. The method returns true in both branches; a
        // run already flagged is only logged.
        synchronized (SYNC){
            if(!isArchiveInProgress) {
                isArchiveInProgress = true;
            }else{
                logger.info("Archive Already in Elasticsearch at ... "+System.currentTimeMillis());
            }
        }
        return true;
    }

    @Override
    public boolean archiveData(JSONObject props) throws Exception {
        try {
            int checkingCount = 0;
            // FORCE_ARCHIVE skips the migration check. A false result means the archive was
            // postponed, not that it failed.
            if(!ESMigrationHandler.canProceedForArchive() && !props.optBoolean("FORCE_ARCHIVE")){
                logger.info("ES Migration not completed, so archive postponed...");
                return false;
            }
            // Polls every 5 seconds and gives up after 60 checks, so startup gets about 5 minutes
            // before the run fails with the error key.
            while(!ProductHandler.isESInitCompleted){
                Thread.sleep(5000L);
                checkingCount++;
                if(checkingCount >= 60){
                    throw new Exception("o365.archive.es_starting_error");
                }
            }
            ESStarter.checkForElasticSearchLock();
            isArchiveInProgress = true;
            // With INDEX_NAME in props, the criteria limits the read to that one policy row.
            // Without it, the criteria is null and every policy row is read.
            DataObject indexPolicyObj = CommonUtil.getPersistenceLite().get("ADSESIndexSplittingPolicy", (props.has("INDEX_NAME") ? new Criteria(Column.getColumn("ADSESIndexSplittingPolicy", "INDEX_NAME"), props.get("INDEX_NAME"), QueryConstants.EQUAL) : null));
            Iterator<Row> it = indexPolicyObj.getRows("ADSESIndexSplittingPolicy");
            while(it.hasNext()){
                Row indexPolicyRow = it.next();
                String index = indexPolicyRow.get("INDEX_NAME").toString();
                logger.info("ArchiveData progress started for index : "+index);
                try {
                    // A DAYS_THRESHOLD in props overrides the row's value; for example, props 30
                    // against a row value of 90 splits with 30. INDEX_SETTINGS is parsed as JSON
                    // only when the column is set.
                    ESIndexSplitter.getInstance().splitIndex(index, (indexPolicyRow.get("INDEX_SETTINGS") != null ? new JSONObject(indexPolicyRow.get("INDEX_SETTINGS").toString()) : null), indexPolicyRow.get("DAYS_COLUMN").toString(), props.optInt("DAYS_THRESHOLD", ((Long) indexPolicyRow.get("DAYS_THRESHOLD")).intValue()), (Long) indexPolicyRow.get("DOCS_THRESHOLD"));
                }catch(Exception e){
                    // The check looks for the exception message inside the error text, not the
                    // other way round. A match counts as an index that did not meet the day
                    // criteria and is logged as a normal completion.
                    if(e.getMessage() != null && ESConstants.ErrorCodes.ARCHIVE_DAYS_CRITERIA_NOT_MEET.getError().contains(e.getMessage())){
                        logger.info("ArchiveData progress completed for index. Criteria Not meets :  " + index);
                    }else{
                        logger.log(Level.INFO, "Error while ArchiveData index", e);
                    }
                }
                // Logged for every index, including ones whose split threw.
                logger.info("ArchiveData progress completed for index : "+index);
            }
            return true;
        } finally {
            // Also when the run returns early or throws, so that no run seems to go on.
            isArchiveInProgress = false;
        }
    }

    @Override
    public boolean isArchiveInProgress() {
        return isArchiveInProgress;
    }
}
