package com.calvodex.o365.server.db;

import java.util.Collection;
import java.util.Hashtable;

/**
 * An updater that writes the rows of a batch one by one through its single-row form.
 */
public abstract class DefaultDBUpdater implements DBTableUpdater {

	@Override
	public void addOrUpdate(DBTable table, Hashtable<Object, DBTable.DBTableRow> addRows) {
		addOrUpdate(table, addRows.values());
	}

	@Override
	public void addOrUpdate(DBTable table, Collection<DBTable.DBTableRow> addRows) {
		for (DBTable.DBTableRow row : addRows) {
			addOrUpdate(table, row);
		}
	}
}
