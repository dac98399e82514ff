/*
 * ArchiveHandler calls archivePreProcess, then archiveData, with the same props on
 * DataArchiverImpl's instance.
 */
package com.calvodex.o365.server.archive;

import org.json.JSONObject;

/**
 * Archives the old report data.
 */
public interface DataArchiver {

	boolean archivePreProcess(JSONObject props);

	boolean archiveData(JSONObject props) throws Exception;

	boolean isArchiveInProgress();
}
