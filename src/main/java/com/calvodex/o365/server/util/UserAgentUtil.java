package com.calvodex.o365.server.util;

import com.calvodex.o365.server.admin.CustomOptionsHandler.CustomOptionFiles;
import com.calvodex.o365.server.common.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import ua_parser.DeviceParser;
import ua_parser.OSParser;
import ua_parser.UserAgentParser;

/**
 * The parser of the user agents that audit logs name: its patterns come from
 * conf/o365/UserUAPatterns.json, else the shipped DefaultUAPatterns.json.
 */
public class UserAgentUtil {

	static UserAgentParser userAgentParser;
	static OSParser osParser;
	static DeviceParser deviceParser;
	/**
	 * ua_search-mapping of the patterns file, kept beside the parsers.
	 */
	static JSONObject searchMapping;

	/**
	 * Builds the parsers again from the patterns file; with neither file they have no patterns. A
	 * pattern that does not compile throws.
	 */
	public static synchronized void createUserAgentParserObject() {
		CustomOptionFiles file = CustomOptionFiles.USER_PARSER_CONFIGURATION;
		JSONObject patterns = Objects.requireNonNullElse(JSONUtil.readFirstFile(file.getCustomizableFilePath(), file.getDefaultFilePath()), new JSONObject());
		userAgentParser = UserAgentParser.fromList(toConfigs(patterns.optJSONArray("user_agent_parsers")));
		osParser = OSParser.fromList(toConfigs(patterns.optJSONArray("os_parsers")));
		deviceParser = DeviceParser.fromList(toConfigs(patterns.optJSONArray("device_parsers")));
		searchMapping = patterns.optJSONObject("ua_search-mapping", new JSONObject());
	}

	/**
	 * The parser library's form of the patterns: matcher is its regex, matcher_flag its
	 * regex_flag.
	 */
	static List<Map<String, String>> toConfigs(JSONArray parsers) {
		List<Map<String, String>> configs = new ArrayList<>();
		for (int i = 0; parsers != null && i < parsers.length(); i++) {
			Map<String, String> config = new HashMap<>();
			JSONObject parser = parsers.getJSONObject(i);
			for (String key : parser.keySet()) {
				config.put(key.replace("matcher", "regex"), parser.getString(key));
			}
			configs.add(config);
		}
		return configs;
	}
}
