package com.calvodex.o365.server.dataprocessor.datasource;

import com.calvodex.o365.server.datasource.DataSourceReader;

import org.json.JSONArray;

/**
 * Where a processor reads its rows (type 1: a query profile's query), with the operations it
 * applies to them.
 */
public abstract class DataSource {

	protected final String sourceName;
	protected final int type;
	protected final JSONArray operations;

	public DataSource(String sourceName, int type, JSONArray operations) {
		this.sourceName = sourceName;
		this.type = type;
		this.operations = operations;
	}

	public JSONArray getOperations() {
		return operations;
	}

	public abstract DataSourceReader readObjects();
}
