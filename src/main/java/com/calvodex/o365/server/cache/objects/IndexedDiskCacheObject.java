package com.calvodex.o365.server.cache.objects;

import org.json.JSONObject;

/**
 * A row of processed data: a source row, or the rows of one group merged (rows counts them).
 */
public class IndexedDiskCacheObject extends AbstractCacheObject {

	public int rows;

	public JSONObject getAsJSON() {
		return new JSONObject(values);
	}
}
