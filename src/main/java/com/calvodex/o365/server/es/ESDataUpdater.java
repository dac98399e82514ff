package com.calvodex.o365.server.es;

import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DefaultDBUpdater;

import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Writes report rows to the table's index through the default indexer: each row is a document of
 * the columns it fills (a column it leaves EMPTY keeps the stored value), its id the row's key,
 * its times in ISO-8601 UTC.
 */
public class ESDataUpdater extends DefaultDBUpdater {

	@Override
	public Object addOrUpdate(DBTable table, DBTable.DBTableRow row) {
		JSONObject document = new JSONObject();
		List<String> columns = table.getColumns();
		Object[] values = row.getValues();
		for (int i = 0; i < columns.size(); i++) {
			if (values[i] != DBTable.EMPTY) {
				Object value = values[i] instanceof Date ? Instant.ofEpochMilli(((Date) values[i]).getTime()).toString() : values[i];
				document.put(columns.get(i), value == null ? JSONObject.NULL : value);
			}
		}
		Object id = table.getPkDBColumn() == null ? null : values[table.getPkDBColumn().index];
		ESStartupHandler.esIndexer.add(table.getTableIndexName(), id, document);
		return id;
	}
}
