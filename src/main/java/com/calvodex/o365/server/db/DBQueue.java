package com.calvodex.o365.server.db;

import com.calvodex.o365.server.common.CommonConstants;

import java.io.Flushable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * The result tables report runs are writing to, one DBTable per run and table (its instance).
 */
public class DBQueue {

	private static final DBQueue INSTANCE = new DBQueue();

	private final Map<String, DBTable> tables = new ConcurrentHashMap<>();

	public static DBQueue getInstance() {
		return INSTANCE;
	}

	/**
	 * The instance's table, made on its first registration; null when there is no such table.
	 */
	public DBTable registerTableWithInstance(String table, String instanceId) {
		return tables.computeIfAbsent(instanceId, id -> {
			try {
				return new DBTable(table, id);
			} catch (Exception e) {
				CommonConstants.logger.log(Level.INFO, "registerTableWithInstance " + table, e);
				return null;
			}
		});
	}

	/**
	 * Writes out what the table's updater still holds, when it is one that holds rows back.
	 */
	public void updateTable(DBTable table) {
		try {
			if (table.getDbTableUpdater() instanceof Flushable) {
				((Flushable) table.getDbTableUpdater()).flush();
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "updateTable " + table.getTableName(), e);
		}
	}

	public void deRegisterTableWithInstance(String instanceId) {
		tables.remove(instanceId);
	}
}
