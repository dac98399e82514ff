package com.calvodex.o365.server.db;

/**
 * A FileToDBUpdater for collectors that hand it rows from several threads at once.
 */
public class SynchronizedFileToDBUpdater extends FileToDBUpdater {

	public SynchronizedFileToDBUpdater(DBTable dbTable) {
		super(dbTable);
	}

	@Override
	public synchronized Object addOrUpdate(DBTable table, DBTable.DBTableRow dbTableRow) {
		return super.addOrUpdate(table, dbTableRow);
	}
}
