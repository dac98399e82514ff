package com.calvodex.o365.server.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.o365.server.admin.CustomOptionsHandler;
import com.calvodex.o365.server.admin.CustomOptionsHandler.CustomOptionFiles;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

class DataHandlerTest {

	@Test
	void savedLicenceNamesReplaceTheShippedOnesUntilTheFileIsEmptied() throws Exception {
		CustomOptionFiles file = CustomOptionFiles.LICENSE_SKU_DISPLAY_VALUES;
		Files.createDirectories(Paths.get(file.getFilePath()));
		Files.copy(Paths.get("conf", "o365", file.getDefaultFileName()), Paths.get(file.getDefaultFilePath()), StandardCopyOption.REPLACE_EXISTING);
		try {
			assertEquals("{\"sSTATUS\":\"File saved successfully!\"}", CustomOptionsHandler.saveFileContent(6, "{\"ENTERPRISEPACK\":\"E3 (custom)\"}").toString());
			assertEquals("E3 (custom)", DataHandler.licenseSKUDisplayValues.get("ENTERPRISEPACK"));
		} finally {
			CustomOptionsHandler.saveFileContent(6, "");
		}
		assertEquals("Office 365 E3", DataHandler.licenseSKUDisplayValues.get("ENTERPRISEPACK"));
	}
}
