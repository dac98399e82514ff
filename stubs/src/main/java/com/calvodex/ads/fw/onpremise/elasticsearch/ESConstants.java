// Stand-in for the maker's framework class, written from its callers: the search index's error
// codes.
package com.calvodex.ads.fw.onpremise.elasticsearch;

public class ESConstants {

	public enum ErrorCodes {
		ARCHIVE_DAYS_CRITERIA_NOT_MEET("es.archive.days_criteria_not_meet");

		private final String error;

		ErrorCodes(String error) {
			this.error = error;
		}

		public String getError() {
			return error;
		}
	}
}
