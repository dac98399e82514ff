package com.calvodex.o365.server.db;

import com.calvodex.o365.server.admin.CustomOptionsHandler.CustomOptionFiles;
import com.calvodex.o365.server.common.JSONUtil;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The values of collected rows as the database (or, for isElasticSearch, the search index) stores
 * them for an account.
 */
public class DataHandler implements DataHandlerInterface {

	protected static Logger LOGGER = Logger.getLogger("O365Logger");
	protected Long accountId;
	protected boolean isElasticSearch;

	/**
	 * Licence SKU part number → the name shown for it.
	 */
	static Map<String, String> licenseSKUDisplayValues;

	static {
		loadLicenseSKUsToDisplayValues();
	}

	public DataHandler(Long accountId, Boolean isElasticSearch) {
		this.accountId = accountId;
		this.isElasticSearch = isElasticSearch;
	}

	/**
	 * By the column's type: a number (a size also from Exchange's text of it), a boolean, a time
	 * (text, or milliseconds), or text; an object's type as User, Group, … (Guest for a guest
	 * user); a team's or channel's member (Graph's roles) as Owner, Guest or User; of a time, its
	 * minute of the day or day of the week (1 Monday … 7 Sunday) in this server's zone, for
	 * business hours. A missing or null value is null.
	 */
	@Override
	public Object getDBCustomizedValues(String attribute, ColumnDataType columnDataType, JSONObject row, JSONObject cache) {
		Object value = row.opt(attribute);
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (columnDataType == ColumnDataType.OBJECT_TYPE) {
			String type = value.toString().substring(value.toString().lastIndexOf('.') + 1);
			return "Guest".equalsIgnoreCase(row.optString("userType")) ? "Guest" : type.substring(0, 1).toUpperCase() + type.substring(1);
		}
		if (columnDataType == ColumnDataType.TEAM_MEMBER_ROLE) {
			String roles = value.toString();
			return roles.contains("owner") ? "Owner" : roles.contains("guest") ? "Guest" : "User";
		}
		if (columnDataType == ColumnDataType.SIZE && value.toString().contains("(")) {
			// Exchange's size text, such as "1.5 GB (1,610,612,736 bytes)"
			value = value.toString().replaceAll("^.*\\((.*)\\).*$", "$1").replaceAll("\\D", "");
		}
		if (columnDataType == ColumnDataType.BH_MINUTE_OF_DAY || columnDataType == ColumnDataType.BH_DAY_OF_WEEK) {
			ZonedDateTime time = (value instanceof Number ? Instant.ofEpochMilli(((Number) value).longValue()) : Instant.parse(value.toString())).atZone(ZoneId.systemDefault());
			return (long) (columnDataType == ColumnDataType.BH_MINUTE_OF_DAY ? time.getHour() * 60 + time.getMinute() : time.getDayOfWeek().getValue());
		}
		if (columnDataType.isBigIntColumn()) {
			return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
		}
		if (columnDataType.isBooleanColumn()) {
			return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
		}
		if (columnDataType.isDateColumn()) {
			return value instanceof Number ? new Timestamp(((Number) value).longValue()) : Timestamp.from(Instant.parse(value.toString()));
		}
		return value.toString();
	}

	/**
	 * Reads the SKU names again from conf/o365/LicenseSKUDetails.json, else the shipped
	 * DefaultLicenseSKUDetails.json; with neither there are none.
	 */
	public static void loadLicenseSKUsToDisplayValues() {
		CustomOptionFiles file = CustomOptionFiles.LICENSE_SKU_DISPLAY_VALUES;
		JSONObject skus = Objects.requireNonNullElse(JSONUtil.readFirstFile(file.getCustomizableFilePath(), file.getDefaultFilePath()), new JSONObject());
		Map<String, String> displayValues = new ConcurrentHashMap<>();
		for (String sku : skus.keySet()) {
			displayValues.put(sku, skus.getString(sku));
		}
		licenseSKUDisplayValues = displayValues;
	}
}
