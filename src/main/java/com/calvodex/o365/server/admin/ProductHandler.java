package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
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

	static final String ACCOUNT_PARAMS = "O365AccountParams";
	private static JSONObject executionPolicy = null;

	public static String productName = CommonUtil.getProductName();

	/**
	 * Whether report data also goes to the search index (the setting search.enabled, read at
	 * start).
	 */
	public static boolean isESEnabled = false;

	/**
	 * Whether the start has found the search node and set up its index template.
	 */
	public static boolean isESInitCompleted = false;

	/**
	 * Whether this server runs inside another product (which then keeps the companion tables).
	 */
	public static boolean isIntegratedProduct = false;

	/**
	 * ${server.home}/conf/o365/ExecutionPolicy.json, or the shipped DefaultExecutionPolicy.json
	 * next to it until an administrator saves one that is not empty. It is read once (again after
	 * resetExecutionPolicy) and the same object is handed out, so changes to it are seen by all.
	 */
	public static synchronized JSONObject getExecutionPolicy() {
		if (executionPolicy == null) {
			Path file = Paths.get(getExecutionPolFilePath());
			if (file.toFile().length() == 0) {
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

	public static synchronized void resetExecutionPolicy() {
		executionPolicy = null;
	}

	/**
	 * The account's parameter (table O365AccountParams), or dflt when it has none; the third
	 * argument is kept for callers.
	 */
	public static String getParam(String name, Long accountId, Object user, String dflt) throws Exception {
		Row row = CommonUtil.getPersistence().get(ACCOUNT_PARAMS, new Criteria(Column.getColumn(ACCOUNT_PARAMS, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(ACCOUNT_PARAMS, "PARAM_NAME"), name, QueryConstants.EQUAL))).getFirstRow(ACCOUNT_PARAMS);
		return row == null || row.get("PARAM_VALUE") == null ? dflt : (String) row.get("PARAM_VALUE");
	}

	/**
	 * The parameter another product set for its integration with this one (a product
	 * parameter), or dflt when it has none.
	 */
	public static String getIntegrationParam(String name, String dflt) throws Exception {
		String value = CommonUtil.getProductParamValue(name);
		return value == null ? dflt : value;
	}

	/**
	 * The folder of the server's work files, ${server.home}/tmp/mmp/.
	 */
	public static String getMMPDirectory() {
		return Paths.get(System.getProperty("server.home", ""), "tmp", "mmp").toString() + java.io.File.separator;
	}

	/**
	 * Why the search engine cannot serve a report (the node does not answer), or null: also while
	 * search is off, as reports then read the database.
	 */
	public static String checkForESProcess() {
		return !isESEnabled || ESHandler.isRunning() ? null : "o365.reports.search_engine_not_running";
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
