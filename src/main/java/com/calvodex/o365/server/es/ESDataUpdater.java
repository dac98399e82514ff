package com.calvodex.o365.server.es;

import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DefaultDBUpdater;

/**
 * Writes report rows to the search index. The search index is not part of this server yet, so it
 * cannot be made; the report engine takes this path only when the search engine is enabled.
 */
public class ESDataUpdater extends DefaultDBUpdater {

	public ESDataUpdater() {
		throw new IllegalStateException("The search index is not available");
	}

	@Override
	public Object addOrUpdate(DBTable table, DBTable.DBTableRow row) {
		throw new IllegalStateException("The search index is not available");
	}
}
