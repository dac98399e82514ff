package com.calvodex.o365.server.db;

import com.calvodex.o365.server.admin.CustomOptionsHandler.CustomOptionFiles;
import com.calvodex.o365.server.common.JSONUtil;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The values of collected rows as the database stores them.
 */
public class DataHandler {

	/**
	 * Licence SKU part number → the name shown for it.
	 */
	static Map<String, String> licenseSKUDisplayValues;

	static {
		loadLicenseSKUsToDisplayValues();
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
