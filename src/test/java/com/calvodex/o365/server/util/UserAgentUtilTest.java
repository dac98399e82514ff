/*
 * Checks that saving user-agent parser patterns through the custom-options handler rebuilds the
 * shared parsers in UserAgentUtil at once. It also checks that an empty save falls back to the
 * shipped patterns, so the test restores that state at the end.
 */
package com.calvodex.o365.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.admin.CustomOptionsHandler;
import com.calvodex.o365.server.admin.CustomOptionsHandler.CustomOptionFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

class UserAgentUtilTest {

	/**
	 * A saved file's patterns are parsed at once; one that does not compile is written but
	 * refused by the reload; an empty file gives the shipped patterns back.
	 */
	@Test
	void savedPatternsBuildTheParserAndAnEmptyFileGivesTheShippedOnes() throws Exception {
		CustomOptionFiles file = CustomOptionFiles.USER_PARSER_CONFIGURATION;
		Files.createDirectories(Paths.get(file.getFilePath()));
		// The shipped pattern file is copied to its default location so that the final empty save
		// has defaults to fall back on.
		Files.copy(Paths.get("conf", "o365", file.getDefaultFileName()), Paths.get(file.getDefaultFilePath()), StandardCopyOption.REPLACE_EXISTING);
		try {
			assertEquals("{\"sSTATUS\":\"File saved successfully!\"}", CustomOptionsHandler.saveFileContent(7,
					"{\"user_agent_parsers\":[{\"matcher\":\"ExampleAgent/(\\\\d+)\",\"family_replacement\":\"Example Agent\"}],\"os_parsers\":[],\"device_parsers\":[{\"matcher\":\"phone\",\"matcher_flag\":\"i\",\"device_replacement\":\"Phone\"}]}")
					.toString());
			assertEquals("Example Agent", UserAgentUtil.userAgentParser.parse("ExampleAgent/2").family);
			// The "i" flag makes the lower-case matcher "phone" accept "iPHONE".
			assertEquals("Phone", UserAgentUtil.deviceParser.parse("An iPHONE").family);

			// The unclosed group "(Broken" fails to compile, so the reload reports an error even
			// though the next line finds the text written to disk.
			assertEquals("{\"eSTATUS\":\"Error in writing content to file\"}", CustomOptionsHandler.saveFileContent(7, "{\"user_agent_parsers\":[{\"matcher\":\"(Broken\"}]}").toString());
			assertTrue(Files.readString(Path.of(file.getCustomizableFilePath())).contains("(Broken"));
		} finally {
			// This runs even when an assertion fails, so later tests see the shipped patterns.
			CustomOptionsHandler.saveFileContent(7, "");
		}
		// Agents that only the shipped patterns know are parsed again after the empty save.
		assertEquals("Chrome", UserAgentUtil.userAgentParser.parse("Mozilla/5.0 (Windows NT 10.0) Chrome/120.0.1 Safari/537.36").family);
		assertEquals("Windows", UserAgentUtil.osParser.parse("Mozilla/5.0 (Windows NT 10.0) Chrome/120.0.1 Safari/537.36").family);
	}
}
