/*
 * Streams rows for one table into delimited temporary files and loads each finished file into the
 * database on a pool of ten threads shared by all instances. addOrUpdate fills sequence-generated
 * columns and writes each row to the current file. After the first 100 rows, and then after each
 * further 25000, forkThis hands that file to a ForkedFileUpdate task and opens a new file. Each
 * task closes its file and bulk-copies it, straight into the table under INSERT_ONLY. Under
 * INSERT_UPDATE it copies into a temporary table, then runs an update and an insert, with a static
 * registry letting only one such merge per account and table proceed at a time. close forks the
 * last partial file and blocks until every submitted task is done; failures set isError and
 * errorMessage instead of being thrown.
 */
package com.calvodex.o365.server.db;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.Logger;
import com.calvodex.o365.server.util.FileUtil;
import com.calvodex.o365.server.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;
import org.apache.commons.lang3.StringUtils;

public class FileToDBUpdater extends DefaultDBUpdater {
    /**
     * Shared by every instance and keyed by account id, then table name; a non-empty stack means a
     * merge into that table for that account is in progress, and register waits until it empties.
     */
    private static final ConcurrentHashMap<Long, ConcurrentHashMap<String, Stack<Long>>> TABLE_CONCURRENCY_MAP = new ConcurrentHashMap<>();//<O365ACCOUNTID, <TABLE, <REPORT_IDS>>>
    private PrintWriter writer;
    private FileOutputStream fileOutputStream;
    private String filePath;
    /**
     * Filled in init with column name to generator, only for columns whose generator is found in
     * the repository; fillSequenceValues overwrites those columns in every row.
     */
    private HashMap<String,SequenceGenerator> sequenceGeneratorHashMap = new HashMap<>();
    private DBTable dbTable;

    private String fieldTerminator;
    private String lineTerminator;
    private String nullToken;
    public static final int INSERT_UPDATE = 0;
    public static final int INSERT_ONLY = 1;
    /**
     * Copied into each ForkedFileUpdate when it is created, so setPolicy only affects files forked
     * after the call.
     */
    private int policy = INSERT_UPDATE;
    /**
     * Rows written to the current file since it was opened; reset to 0 after each fork, and close
     * uses it to decide whether a final file must be loaded.
     */
    private int count = 0;
    /**
     * The first file is forked after firstForkAt rows, every later one after batchForkAt rows.
     */
    private int batchForkAt = 25000;
    private int firstForkAt = 100;
    private int forkAt = firstForkAt;

    /**
     * Static, so at most ten files are loaded concurrently across all instances in the process.
     */
    private static final ExecutorService THREAD_POOL  = Executors.newFixedThreadPool(10);
    /**
     * Process-wide counter appended to each file name.
     */
    private static final AtomicLong FILE_NUMBER = new AtomicLong();
    /**
     * One future per forked file; close polls these until all are done.
     */
    private List<Future> updaters = new ArrayList<>();

    /**
     * Set by failures on the caller's thread and by forked tasks on pool threads, and never reset,
     * so one failed file leaves the whole updater marked in error.
     */
    private boolean isError = false;
    private String errorMessage;

    private FileToDBUpdater() {
    }

    /**
     * Imports rows written to a delimited file into the DB Table
     * </p>
     * <b>File Naming Convention :</b>
     * <tableName_REPORT_ID_Timestamp_Number_O365_ACCOUNT_ID.txt></p></p>
     */
    public FileToDBUpdater(DBTable dbTable) {
        init(dbTable);
    }

    public boolean isError() {
        return isError;
    }

    public String getCustomErrorMessage() {
        // The raw exception message is mapped through DBUtil before being returned.
        return DBUtil.getCustomDBErrorMessage(errorMessage);
    }

    /**
     * Writes the row values to the current file and forks a DB update
     * once enough rows have been written
     *
     * @param table
     * @param dbTableRow
     * @return null
     */

    @Override
    public Object addOrUpdate(DBTable table, DBTable.DBTableRow dbTableRow) {
        // The array is modified in place when sequence values are filled in.
        Object[] values = dbTableRow.getValues();
        try {
            // The row is serialized by the query builder, then the line terminator and println's
            // own line separator are written; the MsSQL rewrite in processFileData depends on that
            // terminator to find where each record ends.
            writer.write(DBUtil.getQueryBuilder().valuesToString(fillSequenceValues(values)));
            writer.println(lineTerminator);
            count++;
            // Trace: forkAt starts at 100, so at count 100 it switches to 25000 and the first file
            // is forked with 100 rows; after the reset, the next fork happens at 25000 rows.
            if (count%forkAt == 0) {
                if (count == firstForkAt) {
                    forkAt = batchForkAt;
                }
                // The task captures count before it is reset on the next line.
                forkThis(true);
                count = 0;
            }
        }catch (Exception e){
            // The failed row is dropped while later rows are still written to the same file.
            isError = true;
            errorMessage = e.getMessage();
            CommonConstants.logger.log(Level.INFO,"",e);
        }
        return null;
    }

    /**
     * This method get the nextVal from SequenceGenerator
     */
    private Object[] fillSequenceValues(Object[] values){
        if (!sequenceGeneratorHashMap.isEmpty()){
            Hashtable<String, Integer> schema = dbTable.getSchema();
            for (String column : sequenceGeneratorHashMap.keySet()) {
                SequenceGenerator sequenceGenerator = sequenceGeneratorHashMap.get(column);
                // Schema maps column names to positions in values; a generator column absent from
                // the schema makes the lookup return null, and the unboxing exception is caught by
                // addOrUpdate.
                values[schema.get(column)] = sequenceGenerator.nextValue();
            }
        }
        return values;
    }

    /**
     * Submits the current file to the thread pool as a ForkedFileUpdate task,
     * optionally starting a new file afterwards
     */
    private void forkThis(boolean reInitialize){
            // The task takes the current writer, stream, path, policy and count, so it must be
            // built before initFile replaces them with a new file.
            FileToDBUpdater.ForkedFileUpdate forkedFileUpdate = new FileToDBUpdater.ForkedFileUpdate(this);
            updaters.add(THREAD_POOL.submit(forkedFileUpdate));
        // close passes false because no further rows follow, so no new file is opened.
        if (reInitialize)
            initFile();
    }

    public void close() {
        // When no rows were written since the last fork, the file, which may hold only a header,
        // is deleted rather than loaded.
        flushAndClose(writer, fileOutputStream);
        if (count>0){
            forkThis(false);
        }else
            FileUtil.deleteFile(filePath);

        boolean completed = false;
        // Each pass sleeps five seconds per unfinished future and then rescans the whole list;
        // interrupts are logged and waiting continues, so close returns only once every task has
        // finished.
        while (!completed){
            completed = true ;
            for (Future updater : updaters) {
                if (!updater.isDone()){
                    completed = false;
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        CommonConstants.logger.log(Level.INFO, "", e);
                    }
                }
            }
        }
    }

    /**
     * Only pushes buffered text to the current file; it neither forks nor loads anything.
     */
    public void update() {
        if (writer != null) {
            writer.flush();
        }
    }

    /**
     * Collects the sequence generators of the table's columns and creates the FileStream
     * @param dbTable
     */
    public void init(DBTable dbTable) {
        try {
            // Table metadata decides which columns get generated values.
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(dbTable.getTableName());
            List<ColumnDefinition> columnList = tableDefinition.getColumnList();
            for (ColumnDefinition columnDefinition : columnList) {
                UniqueValueGeneration uniqueValueGeneration = columnDefinition.getUniqueValueGeneration();
                if (uniqueValueGeneration != null) {
                    SequenceGenerator sequenceGenerator = SequenceGeneratorRepository.get(uniqueValueGeneration.getGeneratorName());
                    if (sequenceGenerator != null) {
                        sequenceGeneratorHashMap.put(columnDefinition.getColumnName(), sequenceGenerator);
                    }
                }
            }
            // Assigned only after the metadata loop, so a metadata failure leaves dbTable null and
            // skips initFile; later writes then fail and are logged.
            this.dbTable = dbTable;
            DBQueryBuilder queryBuilder = DBUtil.getQueryBuilder();
            // Cached terminators are reused by initFile for the header and by processFileData when
            // parsing.
            lineTerminator = queryBuilder.getLineTerminator();
            fieldTerminator = queryBuilder.getFieldTerminator();
            nullToken = queryBuilder.getNullToken();
            // Any failure in init is logged and marks the error, leaving the writer unset for
            // later calls.
            initFile();
        } catch (Exception e) {
            isError = true;
            errorMessage = e.getMessage();
            CommonConstants.logger.log(Level.INFO, "FileUpdaterError", e);//No i18n
        }
    }

    public void initFile() {
        try {
            // The millisecond timestamp and a number of the process keep successive files of the
            // same table, report and account apart, even within one millisecond.
            File f = FileUtil.createFile(System.getProperty("server.home") + File.separator + "tmp" + //No i18n
                            File.separator + "mmp",
                    dbTable.getTableName() + "_" + dbTable.getProperty("REPORT_ID") + "_" + System.currentTimeMillis() + "_" + FILE_NUMBER.incrementAndGet() + "_" + dbTable.getProperty("O365_ACCOUNT_ID") + ".txt");//No i18n
            // The absolute path is what the forked task loads and later deletes.
            filePath = f.getAbsolutePath();
            // False truncates any existing file of the same name.
            fileOutputStream= new FileOutputStream(f, false);
            OutputStreamWriter oStreamWriter = new OutputStreamWriter(fileOutputStream, DBUtil.getQueryBuilder().getFileEncoding());
            BufferedWriter bufferedWriter = new BufferedWriter(oStreamWriter);
            // Autoflush on println means each written row reaches the buffered stream at once.
            writer = new PrintWriter(bufferedWriter, true);
            // PostgreSQL files start with a header of column names joined by the field terminator,
            // for example columns A and B with terminator "|" give "A|B" followed by the line
            // terminator.
            if (DBUtil.getQueryBuilder() instanceof PostgresQueryBuilder) {
                StringBuilder stringBuilder = new StringBuilder();
                List<String> columns = dbTable.getColumns();
                for (int i = 0; i < columns.size(); i++) {
                    stringBuilder.append(columns.get(i));
                    if(i!=columns.size()-1){
                        stringBuilder.append(this.fieldTerminator);
                    }
                }
                stringBuilder.append(lineTerminator);
                writer.println(stringBuilder.toString());
            }

        }catch (Exception e){
            isError = true;
            errorMessage = e.getMessage();
            CommonConstants.logger.log(Level.INFO, "FileUpdaterError", e);//No i18n

        }

    }

    /**
     * Takes effect for files forked after this call.
     */
    public void setPolicy(int policy) {
        this.policy = policy;
    }

    /**
     * Flushes buffered rows before closing so none are lost; does nothing when writer is null, as
     * after a failed initFile.
     */
    public void flushAndClose(PrintWriter writer, FileOutputStream fileOutputStream) {
        if (writer != null) {
            writer.flush();
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            writer.close();
        }
    }

/**
 * Reads the records of the file and updates them to the DBTable.
 * For MsSQL the file is first rewritten to a quoted CSV copy
 */
private boolean processFileData(DBTable dbTable, String filePath) {
    boolean processed = false;
    DBQueryBuilder queryBuilder = DBUtil.getQueryBuilder();
    File file = new File(filePath);
    File tempCopy = null;
    CSVFormat format;

    // MsSQL files are rewritten line by line into a comma-separated copy with every value quoted
    // and a header of column names, since the parser below treats the first record as the header.
    if (queryBuilder instanceof MsSQLQueryBuilder) {
        format = CSVFormat.DEFAULT.withFirstRecordAsHeader().withDelimiter(',').withNullString("").withEscape('\\').withQuoteMode(QuoteMode.ALL).withQuote('"');
        try {
            tempCopy = new File(file.getParent() + File.separator + "copy" + file.getName());
            tempCopy.createNewFile();
            try (PrintWriter writer = new PrintWriter(new FileWriter(tempCopy))) {
                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), queryBuilder.getFileEncoding()))) {
                    StringBuilder stringBuilder = new StringBuilder();
                    List<String> columns = dbTable.getColumns();
                    for (int i = 0; i < columns.size(); i++) {
                        stringBuilder.append(columns.get(i));
                        if (i != columns.size() - 1) {
                            stringBuilder.append(',');
                        }
                    }
                    writer.println(stringBuilder.toString());
                    // A physical line containing the terminator without its newline ends a record;
                    // lines without it continue a value that held a line break and are appended to
                    // the same record.
                    String lineTermExcludeNewLine = lineTerminator.replace("\n", "");//No i18n
                    String field = StringUtil.escapeRegexChars(fieldTerminator);
                    char setQuote = '"';
                    StringBuilder line = new StringBuilder();
                    line.append(setQuote);
                    String readLine;
                    boolean eol;
                    while ((readLine = bufferedReader.readLine()) != null) {
                        if (readLine.contains(lineTermExcludeNewLine)) {
                            // Backslashes are escaped first so the escapes added next are not
                            // doubled; the record marker becomes the closing quote and field
                            // terminators become quote-comma-quote. Example with field terminator
                            // "|" and marker "#": a|b"c# becomes "a","b\"c" once the opening quote
                            // is prepended.
                            readLine = readLine.replace("\\", "\\\\").replaceAll("\"", "\\\\\"").replace(lineTermExcludeNewLine, "\"").replaceAll(",", "\\,").replaceAll(field, "\",\"");
                            eol = true;
                        } else {
                            readLine = readLine.replace("\\", "\\\\").replaceAll("\"", "\\\\\"").replaceAll(",", "\\,").replaceAll(field, "\",\"");
                            eol = false;
                        }
                        line.append(readLine);
                        if (!eol)
                            continue;
                        eol = false;
                        writer.println(line);
                        line = new StringBuilder();
                        line.append(setQuote);
                    }
                    // The parser reads the copy only if the rewrite completed; otherwise the
                    // original file is parsed with the MsSQL format.
                    file = tempCopy;
                }
            } catch (Exception e) {
                CommonConstants.logger.log(Level.INFO, "FileToDBUpdater:processFileData:MSSQL File processor", e);
            }
        } catch (Exception e) {
            CommonConstants.logger.log(Level.INFO, "FileToDBUpdater:processFileData:MSSQL File processor", e);
        }
    } else {
        // Other databases parse the original file with the first character of the field terminator
        // as delimiter and the null token as null, using the header written by initFile.
        format = CSVFormat.DEFAULT.withNullString(nullToken).withEscape('\\').withFirstRecordAsHeader().withDelimiter(fieldTerminator.charAt(0)).withQuoteMode(QuoteMode.MINIMAL).withQuote('"');
    }
    try (FileReader fileReader = new FileReader(file);
         BufferedReader bufferedReader = new BufferedReader(fileReader);
         CSVParser parser = new CSVParser(bufferedReader, format);
    ) {
        String tableName = dbTable.getTableName();
        List<String> columns = dbTable.getColumns();
        List<String> updatingColumns = dbTable.getUpdatingColumnNames();
        Hashtable<String, ColumnDataType> columnTypeMap = dbTable.getColumnTypeMap();
        ArrayList<Row> rows = new ArrayList<>();
        ArrayList pks = new ArrayList<>();
        int recordCount = 0;
        String pkColumn = dbTable.getPkColumn();
        Iterator<CSVRecord> iterator = parser.iterator();
        while (iterator.hasNext()) {
            CSVRecord record = iterator.next();
            try {
                Row r = new Row(tableName);
                for (int i = 0; i < columns.size(); i++) {
                    String col = columns.get(i);
                    // Only updating columns are set on the row; the others stay unset.
                    if (updatingColumns.contains(col)) {
                        String value = record.get(col);
                        // Null or empty values leave the column unset instead of storing an empty
                        // string.
                        if (!StringUtils.isEmpty(value)) {
                            ColumnDataType columnDataType = columnTypeMap.get(col);
                            if (columnDataType.isBigIntColumn()) {
                                r.set(col, Long.parseLong(value));
                            } else if (columnDataType.isDecimalColumn()) {
                                if (!value.isEmpty()) {
                                    r.set(col, Float.valueOf(value));
                                }
                            } else if (columnDataType.isNumericColumn()) {
                                r.set(col, Integer.parseInt(value));
                            } else if (columnDataType.isBooleanColumn()) {
                                r.set(col, Boolean.parseBoolean(value));
                            } else if (columnDataType.isDateColumn()) {
                                // Dates are parsed with the query builder's DB date format, then
                                // converted to Timestamp.
                                r.set(col, Timestamp.valueOf(LocalDateTime.parse(value, queryBuilder.getDBDateFormat())));
                            } else {
                                r.set(col, value);
                            }
                        }
                    }
                }
                // Records without a primary key value are skipped but still counted toward the
                // batch size.
                if (r.get(pkColumn) != null) {
                    pks.add(r.get(pkColumn));
                    rows.add(r);
                }
                recordCount++;
                // Example: 1200 counted records flush at 500 and 1000, and the remaining 200 are
                // flushed after the loop.
                if ((recordCount % 500) == 0) {
                    DBUtil.updateRowsToTable(tableName, pkColumn, rows, pks);
                    rows = new ArrayList<>();
                    pks = new ArrayList<>();
                }
            } catch (Exception e) {
                // A failing record is logged and skipped; if the batch update itself throws, rows
                // and pks are not reset, so that batch is carried into the next flush.
                CommonConstants.logger.log(Level.INFO, "FileToDBUpdater:processFileData", e);
            }
        }
        if (rows.size() > 0) {
            DBUtil.updateRowsToTable(tableName, pkColumn, rows, pks);
        }
        processed = true;
    } catch (Exception e) {
        CommonConstants.logger.log(Level.INFO, "FileToDBUpdater:processFileData", e); //No i18n
    } finally {
        // The rewritten copy is removed whether or not loading succeeded; the original file is
        // left in place.
        if (tempCopy != null) {
            FileUtil.deleteFile(tempCopy.getAbsolutePath());
        }
    }
    return processed;
}

/**
 * Inner class bound to its updater: it reads the outer dbTable, calls the outer flushAndClose and
 * records failures in the outer error fields.
 */
public class ForkedFileUpdate implements Callable{
    String filePath;
    int policy;
    int count =0;
    private PrintWriter writer;
    private FileOutputStream fileOutputStream;
    /**
     * Captures the updater's current file state at fork time, since the updater moves on to a new
     * file straight after.
     */
    public ForkedFileUpdate(FileToDBUpdater fileToDBUpdater) {
        this.filePath = fileToDBUpdater.filePath;
        this.writer = fileToDBUpdater.writer;
        this.fileOutputStream = fileToDBUpdater.fileOutputStream;
        this.policy = fileToDBUpdater.policy;
        this.count = fileToDBUpdater.count;
    }
    @Override
    public Boolean call() {
        try{
            // Closing here, on the pool thread, completes the file before the database copy reads
            // it.
            flushAndClose(writer,fileOutputStream);
            persistToDB(FileToDBUpdater.this.dbTable, filePath, this.policy);
            return true;
        }catch (Exception e){
            CommonConstants.logger.throwing("FileUpdater", "ForkedUpdate", e);//No i18n
        }
        return false;
    }
    public void persistToDB(DBTable dbTable, String filePath, int policy) {
        String table = null;
        boolean registered = false;
        try {
            // INSERT_UPDATE stages the file in a temporary table so it can be merged; INSERT_ONLY
            // copies straight into the target table.
            if (policy == INSERT_UPDATE) {
               table = DBUtil.createTempTable(dbTable.getTableName());
            } else {
               table = dbTable.getTableName();
            }
            boolean copied = DBUtil.getQueryBuilder().copyFileToTable(table, dbTable.getColumns(), filePath, null, null, null, null,false);
            // The registry is entered only after the copy, so only the merge step is serialized
            // per account and table; registered ensures the finally block releases it.
            if (copied && policy==INSERT_UPDATE) {
                //register to table concurrency map
                register(dbTable.getTableName(), (Long) dbTable.getProperty("O365_ACCOUNT_ID"), (Long)dbTable.getProperty("REPORT_ID"));
                registered = true;
                String updateToTableFromTable = DBUtil.getQueryBuilder().updateToTableFromTable(dbTable.getTableName(), dbTable.getUpdatingColumns(), table, dbTable.getPkColumn());
                int updated = DBUtil.executeQuery(updateToTableFromTable, true);
                Logger.finest("updated rows {0}:{1}", dbTable.getTableName(), updated);//No i18n
                // A result of -99 from executeQuery is treated as failure and reported through the
                // catch block.
                if (updated == -99) {
                    throw new Exception("Error in updating from " + table + " to " + dbTable.getTableName());//No i18n
                }
                // The insert reads from the same temporary table after the update, with the
                // primary key column passed for both tables.
                String insertIntoTable = DBUtil.getQueryBuilder().insertIntoTable(dbTable.getTableName(), dbTable.getUpdatingColumnNames(), table, dbTable.getUpdatingColumnNames(), dbTable.getPkColumn(), dbTable.getPkColumn());
                int inserted = DBUtil.executeQuery(insertIntoTable, true);
                Logger.finest("inserted rows {0}:{1}", dbTable.getTableName(), inserted);//No i18n
                if (inserted == -99) {
                    throw new Exception("Error in inserting from " + table + " to " + dbTable.getTableName());//No i18n
                }
            } else {
                if (copied) {
                   CommonConstants.logger.log(Level.INFO, "false");
                } else {
                    throw new Exception("Error in copying from " + filePath + " to " + dbTable.getTableName());//No i18n
                }
            }
            // The file is deleted only after a successful load; on failure it stays on disk.
            FileUtil.deleteFile(filePath);
        } catch (Exception e) {
            FileToDBUpdater.this.isError = true;
            FileToDBUpdater.this.errorMessage = e.getMessage();
            CommonConstants.logger.log(Level.INFO, "FileToDBUpdater:persistDB", e);//No i18n
        } finally {
            // Releasing in finally keeps a failed merge from blocking later merges into the same
            // table.
            if (registered) {
                deRegister(dbTable.getTableName(), (Long) dbTable.getProperty("O365_ACCOUNT_ID"), (Long) dbTable.getProperty("REPORT_ID"));
            }
            // The temporary table is dropped on success and failure alike.
            if (policy == INSERT_UPDATE) {
                DBUtil.dropTable(table);
            }
        }
    }
}

    /**
     * Creates the per-account and per-table entries with double-checked locking, then pushes the
     * report id only when the stack is empty; otherwise it sleeps three seconds and retries by
     * recursion. Example: two files for one account and table reach the merge together, the first
     * pushes, and the second retries every three seconds until deRegister empties the stack.
     */
    private void register(String table, Long account, Long reportId) {
        if (!TABLE_CONCURRENCY_MAP.containsKey(account)){
            synchronized (TABLE_CONCURRENCY_MAP){
                if (!TABLE_CONCURRENCY_MAP.containsKey(account)) {
                    ConcurrentHashMap<String, Stack<Long>> tableMap = new ConcurrentHashMap<>();
                    TABLE_CONCURRENCY_MAP.put(account, tableMap);
                }
            }
        }
        ConcurrentHashMap<String, Stack<Long>> tableMap = TABLE_CONCURRENCY_MAP.get(account);
        if (!tableMap.containsKey(table)){
            synchronized (tableMap){
                if (!tableMap.containsKey(table)) {
                    Stack<Long> reports = new Stack<>();
                    tableMap.put(table, reports);
                }
            }
        }
        Stack<Long> reportIds = tableMap.get(table);
        boolean hasReportUpdatingSameTable = false;
        synchronized (reportIds){
            if(!reportIds.isEmpty()){
                hasReportUpdatingSameTable = true;
            }else{
                reportIds.push(reportId);
            }
        }
        if (hasReportUpdatingSameTable){
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                CommonConstants.logger.log(Level.INFO, "register", e);
            }
            register(table, account, reportId);
        }
    }

    /**
     * Pops one entry whatever reportId is passed; a missing account or table entry throws and is
     * only logged.
     */
    private void deRegister(String table, Long account, Long reportId) {

        try {
            Stack<Long> reportIds = TABLE_CONCURRENCY_MAP.get(account).get(table);

            synchronized (reportIds) {
                if (!reportIds.isEmpty())
                     reportIds.pop();
            }
        }catch (Exception e){
            CommonConstants.logger.log(Level.INFO, "FileToDBUpdater:deRegister", e);
        }

    }

}
