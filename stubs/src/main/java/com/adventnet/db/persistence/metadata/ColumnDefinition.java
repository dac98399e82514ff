// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.db.persistence.metadata;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ColumnDefinition {
	private final String columnName;
	private final String dataType;
	private final UniqueValueGeneration uniqueValueGeneration;

	public ColumnDefinition(String columnName, String dataType, UniqueValueGeneration uniqueValueGeneration) {
		this.columnName = columnName;
		this.dataType = dataType;
		this.uniqueValueGeneration = uniqueValueGeneration;
	}

	public String getColumnName() {
		return columnName;
	}

	/**
	 * The PostgreSQL type name, such as bigint, integer, boolean, character varying, text, numeric.
	 */
	public String getDataType() {
		return dataType;
	}

	/**
	 * Null unless the column's default is nextval('<sequence>').
	 */
	public UniqueValueGeneration getUniqueValueGeneration() {
		return uniqueValueGeneration;
	}

	/**
	 * The value in this column's Java type: "5" becomes 5L for bigint, 5L becomes "5" for varchar.
	 */
	public Object convert(Object value) {
		if (value == null) {
			return null;
		}
		Number number = null;
		if (value instanceof Number) {
			number = (Number) value;
		} else if (value instanceof Boolean) {
			number = (Boolean) value ? 1 : 0;
		} else if (value instanceof java.util.Date) {
			number = ((java.util.Date) value).getTime();
		}
		switch (dataType) {
			case "bigint":
				return number != null ? number.longValue() : Long.valueOf(value.toString().trim());
			case "integer":
			case "smallint":
				return number != null ? number.intValue() : Integer.valueOf(value.toString().trim());
			case "boolean":
				return value instanceof Boolean ? value : number != null ? number.intValue() != 0 : Boolean.valueOf(value.toString().trim());
			case "numeric":
				return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
			case "double precision":
			case "real":
				return number != null ? number.doubleValue() : Double.valueOf(value.toString().trim());
			case "text":
				return value.toString();
			default:
				if (dataType.startsWith("character")) {
					return value.toString();
				}
				if (dataType.startsWith("timestamp") && !(value instanceof Timestamp)) {
					return number != null ? new Timestamp(number.longValue()) : Timestamp.valueOf(value.toString().trim());
				}
				return value;
		}
	}
}
