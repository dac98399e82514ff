package com.calvodex.o365.server.db;

/**
 * The DataHandler of the rows read through Microsoft Graph.
 */
public class RestAPIDataHandler extends DataHandler {

	public RestAPIDataHandler(Long accountId, boolean isElasticSearch) {
		super(accountId, isElasticSearch);
	}
}
