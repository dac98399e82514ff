// Stand-in for the maker's framework class, written from its callers: persistence access and
// product facts.
package com.calvodex.ads.fw.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonUtil {
	private static final Persistence PERSISTENCE = new PersistenceImpl();

	/**
	 * One caller passes an empty boolean array; it changes nothing.
	 */
	public static Persistence getPersistence(boolean... flags) {
		return PERSISTENCE;
	}

	public static Persistence getPersistenceLite() {
		return PERSISTENCE;
	}

	public static String getProductName() {
		return "O365Server";
	}

	/**
	 * Sets, on the rows of table that match criteria, every column that values has a key for;
	 * JSON objects and arrays are stored as their text.
	 */
	public static void updateRow(String table, Criteria criteria, JSONObject values) throws Exception {
		UpdateQuery update = new UpdateQueryImpl(table);
		update.setCriteria(criteria);
		for (ColumnDefinition column : MetaDataUtil.getTableDefinitionByName(table).getColumnList()) {
			if (values.has(column.getColumnName())) {
				Object value = values.get(column.getColumnName());
				update.setUpdateColumn(column.getColumnName(), value instanceof JSONObject || value instanceof JSONArray ? value.toString() : value == JSONObject.NULL ? null : value);
			}
		}
		PERSISTENCE.update(update);
	}
}
