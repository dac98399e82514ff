/*
 * Streams the rows of a ReportQuery one page at a time. The constructor runs the first query.
 * hasNext moves the cursor and, when a page runs out, closes that result and runs the query again
 * at the next offset. nextAsMap reads the current row, so only one result and its connection are
 * open at any time.
 */
package com.calvodex.o365.server.profiles.queryprofile.datasource;

import com.calvodex.o365.server.datasource.DataSourceReader;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.query.db.DBQueryResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QueryProfileSourceReader extends DataSourceReader {

    private ReportQuery query;
    private QueryResult result;
    private int page;
    private int resultCount;
    private HashMap<String,Object> currentMap = new HashMap<>();

    public QueryProfileSourceReader(ReportQuery query) {
        this.query = query;
        this.result = this.query.execute();
        page = 0;
        resultCount = 0;
    }

    public boolean hasNext() throws Exception {
        boolean next = result.next();
        // current page exhausted: fetch the next page of 1000 rows
        if(!next && resultCount > 0) {
            page++;
            // The offset counts rows, so page 2 starts at row 2000; the 1000 must match the
            // page size set in QueryProfileDataSource.
            query.setRange(1000 * page,1000);
            result.closeConnection();
            result = query.execute();
            next = result.next();
        }
        if(next) {
            resultCount++;
        }
        return  next;
    }

    public JSONObject next() throws Exception {
        return null;
    }

    public Map<String,Object> nextAsMap() throws Exception {
        if(result instanceof DBQueryResult) {
            for(DBColumn col : query.getSelectColumns()) {
                // Keys are column names, but values are looked up by alias. The same map object is
                // filled and returned for every row, so a caller that keeps a row must copy it.
                currentMap.put(col.getColumnName(),result.getValue(col.getColumnAlias()));
            }
            return currentMap;
        }
        return result.getAsMap();
    }

    public void close() {
        result.closeConnection();
    }
}
