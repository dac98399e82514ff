// Stand-in for the maker's framework proxy settings, written from their callers: the settings
// file ${server.home}/conf/ProxySettings.json (SERVER_NAME, PORT, USER_NAME, PASSWORD); without
// it, no proxy is configured.
package com.calvodex.ads.fw.proxy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;

public class ProxyHandler {

	public static JSONObject getProxySettings() {
		Path file = Paths.get(System.getProperty("server.home", ""), "conf", "ProxySettings.json");
		try {
			return Files.exists(file) ? new JSONObject(Files.readString(file)) : new JSONObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
