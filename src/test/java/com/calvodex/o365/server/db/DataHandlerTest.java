/*
 * Tests two conversions in DataHandler: licence SKU display names that change when a custom
 * options file is saved, and Exchange timestamps given with a UTC offset.
 */
package com.calvodex.o365.server.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.o365.server.admin.CustomOptionsHandler;
import com.calvodex.o365.server.admin.CustomOptionsHandler.CustomOptionFiles;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.time.Instant;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DataHandlerTest {

	@Test
	void savedLicenceNamesReplaceTheShippedOnesUntilTheFileIsEmptied() throws Exception {
		CustomOptionFiles file = CustomOptionFiles.LICENSE_SKU_DISPLAY_VALUES;
		Files.createDirectories(Paths.get(file.getFilePath()));
		// The shipped default file is copied into place first, so the names that come back after
		// the custom file is emptied are the shipped ones.
		Files.copy(Paths.get("conf", "o365", file.getDefaultFileName()), Paths.get(file.getDefaultFilePath()), StandardCopyOption.REPLACE_EXISTING);
		try {
			// Option 6 selects the licence SKU file; saving it updates licenseSKUDisplayValues at
			// once.
			assertEquals("{\"sSTATUS\":\"File saved successfully!\"}", CustomOptionsHandler.saveFileContent(6, "{\"ENTERPRISEPACK\":\"E3 (custom)\"}").toString());
			assertEquals("E3 (custom)", DataHandler.licenseSKUDisplayValues.get("ENTERPRISEPACK"));
		} finally {
			// Saving empty content in finally restores the shipped names, which the next assertion
			// relies on.
			CustomOptionsHandler.saveFileContent(6, "");
		}
		assertEquals("Office 365 E3", DataHandler.licenseSKUDisplayValues.get("ENTERPRISEPACK"));
	}

	/**
	 * An Exchange time with an offset other than Z is the instant it names.
	 */
	@Test
	void anExchangeTimeKeepsItsOffset() {
		JSONObject row = new JSONObject().put("time", "2024-03-02T11:20:00.1234567+05:30");
		// 11:20 at +05:30 is 05:50 UTC, and all seven fractional digits are kept.
		assertEquals(Timestamp.from(Instant.parse("2024-03-02T05:50:00.1234567Z")),
				new ExchangeRestAPIDataHandler(1L, false).getDBCustomizedValues("time", ColumnDataType.DATETIME, row, null));
	}
}
