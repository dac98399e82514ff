/*
 * Reader that yields no records: hasNext always returns false, nextAsMap returns null and next
 * returns an empty JSONObject, so iteration ends before any read.
 */
package com.calvodex.o365.server.datasource.tpintegration;

import com.calvodex.o365.server.datasource.DataSourceReader;

import java.util.Map;

import org.json.JSONObject;

public class TPDataBaseReader extends DataSourceReader {
    

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public Map<String, Object> nextAsMap() throws Exception {
        return null;
    }

    @Override
    public JSONObject next(){
        return new JSONObject();
    }

    @Override
    public void close() {
    }
}
