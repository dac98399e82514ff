// Stand-in for the maker's framework class, written from its callers: persistence access,
// product facts and product parameters (the table ADSProductParams).
package com.calvodex.ads.fw.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonUtil {
	private static final Persistence PERSISTENCE = new PersistenceImpl();
	private static final String PARAMS_TABLE = "ADSProductParams";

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

	/**
	 * The id this product's parameters are kept under.
	 */
	public static Long getProductId() {
		return 1L;
	}

	/**
	 * The product's parameter, or null when it was never set.
	 */
	public static String getProductParamValue(String name) throws Exception {
		Row row = PERSISTENCE.get(PARAMS_TABLE, paramCriteria(getProductId().toString(), name)).getFirstRow(PARAMS_TABLE);
		return row == null ? null : (String) row.get("PARAM_VALUE");
	}

	public static void setProductParamValue(String productId, String name, String value) throws Exception {
		WritableDataObject dataObject = (WritableDataObject) PERSISTENCE.get(PARAMS_TABLE, paramCriteria(productId, name));
		Row row = dataObject.getFirstRow(PARAMS_TABLE);
		if (row == null) {
			row = new Row(PARAMS_TABLE);
			row.set("PRODUCT_ID", productId);
			row.set("PARAM_NAME", name);
			dataObject.addRow(row);
		} else {
			dataObject.updateRow(row);
		}
		row.set("PARAM_VALUE", value);
		PERSISTENCE.update(dataObject);
	}

	private static Criteria paramCriteria(String productId, String name) {
		return new Criteria(Column.getColumn(PARAMS_TABLE, "PRODUCT_ID"), productId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(PARAMS_TABLE, "PARAM_NAME"), name, QueryConstants.EQUAL));
	}

	/**
	 * The product's build number.
	 */
	public static String getBuildNumber() {
		return "1000";
	}
}
