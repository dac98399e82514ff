// Stand-in for the maker's framework high-availability settings, written from their callers:
// the settings file ${server.home}/conf/HASettings.json (ENABLED, MASTER_SERVER_NAME,
// SLAVE_SERVER_NAME, PUBLIC_IP, VIRTUAL_HOST_NAME); without it, HA is off.
package com.calvodex.ads.fw.ha;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;

public class HAHandler {

	public static boolean isHAEnabled() {
		return getSettings(null).optBoolean("ENABLED");
	}

	/**
	 * The settings of the one product this server runs, whatever product is named.
	 */
	public static JSONObject getSettings(String product) {
		Path file = Paths.get(System.getProperty("server.home", ""), "conf", "HASettings.json");
		try {
			return Files.exists(file) ? new JSONObject(Files.readString(file)) : new JSONObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
