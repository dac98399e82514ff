package com.calvodex.o365.server.datasource;

import org.json.JSONObject;

/**
 * A configured data source (configId) that hands out readers of its records.
 */
public abstract class DataSourceConfigImpl {

	protected final Long configId;

	public DataSourceConfigImpl(Long configId) {
		this.configId = configId;
	}

	public abstract DataSourceReader getDataReader(JSONObject configuration) throws Exception;
}
