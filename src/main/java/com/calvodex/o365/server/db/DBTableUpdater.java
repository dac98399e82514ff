package com.calvodex.o365.server.db;

import java.util.Collection;
import java.util.Hashtable;

/**
 * Used to add/update rows in the database table.
 *
 */
public interface DBTableUpdater {
	
	public void addOrUpdate(DBTable table, Hashtable<Object,DBTable.DBTableRow> addRows);
    
    public void addOrUpdate(DBTable table, Collection<DBTable.DBTableRow> addRows);

    /**
     * The single-row form returns an Object; the collection forms return nothing.
     */
    public Object addOrUpdate(DBTable table, DBTable.DBTableRow row);

}
