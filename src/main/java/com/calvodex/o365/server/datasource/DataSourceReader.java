package com.calvodex.o365.server.datasource;

import java.util.Map;

import org.json.JSONObject;

/**
 * Reads the rows of a data source one by one.
 */
public abstract class DataSourceReader {

	public abstract boolean hasNext() throws Exception;

	public abstract JSONObject next() throws Exception;

	public abstract Map<String, Object> nextAsMap() throws Exception;

	public abstract void close();
}
