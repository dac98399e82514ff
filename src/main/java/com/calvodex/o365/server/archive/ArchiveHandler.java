package com.calvodex.o365.server.archive;

import com.calvodex.o365.server.archive.es.DataArchiverImpl;

import org.json.JSONObject;

/**
 * Archives the search index's old documents by the policies of ADSESIndexSplittingPolicy (the
 * HTTP front, and the start once a day while search is enabled).
 */
public class ArchiveHandler {

	/**
	 * Archives the indices (INDEX_NAME: that one only; DAYS_THRESHOLD instead of the policies'
	 * days; FORCE_ARCHIVE); true when it ran.
	 */
	public static boolean archive(JSONObject props) throws Exception {
		DataArchiver archiver = DataArchiverImpl.getInstance();
		archiver.archivePreProcess(props);
		return archiver.archiveData(props);
	}

	public static boolean isArchiveInProgress() {
		return DataArchiverImpl.getInstance().isArchiveInProgress();
	}
}
