package com.calvodex.o365.server.admin;

import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.O365Server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;

/**
 * Settings of the product as a whole: the execution policy, this server's connection and proxy
 * settings, and its defaults.
 */
public class ProductHandler {

	private static JSONObject executionPolicy = null;

	public static String productName = CommonUtil.getProductName();

	/**
	 * ${server.home}/conf/o365/ExecutionPolicy.json, or the shipped DefaultExecutionPolicy.json
	 * next to it until an administrator saves one. It is read once and the same object is handed
	 * out, so changes to it are seen by all.
	 */
	public static synchronized JSONObject getExecutionPolicy() {
		if (executionPolicy == null) {
			Path file = Paths.get(getExecutionPolFilePath());
			if (!Files.exists(file)) {
				file = file.resolveSibling("DefaultExecutionPolicy.json");
			}
			try {
				executionPolicy = new JSONObject(Files.readString(file));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return executionPolicy;
	}

	public static String getExecutionPolFilePath() {
		return Paths.get(System.getProperty("server.home", ""), "conf", "o365", "ExecutionPolicy.json").toString();
	}

	/**
	 * SSL, and the HTTP (or HTTPS) port this server's front listens on.
	 */
	public static JSONObject getConnectionSettings() throws Exception {
		return new JSONObject().put("SSL", false).put("HTTP", O365Server.getSetting("http.port", "8365"));
	}

	public static JSONObject getProxySetting() {
		return ProxyHandler.getProxySettings();
	}

	public static ProductDefaults getProductDefaults() {
		return ProductDefaults.INSTANCE;
	}

	public static class ProductDefaults {

		static final ProductDefaults INSTANCE = new ProductDefaults();

		public String getProductDisplayName() {
			return "O365Server";
		}
	}
}
