package com.calvodex.o365.server.datasource;

import java.util.Map;

import org.json.JSONObject;

/**
 * Reads the records of a data source one at a time.
 */
public abstract class DataSourceReader {

	public abstract boolean hasNext() throws Exception;

	public abstract JSONObject next() throws Exception;

	public abstract Map<String, Object> nextAsMap() throws Exception;

	public abstract void close();
}
