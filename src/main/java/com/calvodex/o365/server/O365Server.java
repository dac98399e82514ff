package com.calvodex.o365.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.archive.ArchiveHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.http.ApiServlet;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.scheduler.ScheduleHandler;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts the server: sets server.home, creates the missing tables and loads the definition
 * rows, starts the job manager, the schedules and, when search is enabled, the search index's
 * set-up and archiving, and serves the HTTP front.
 */
public class O365Server {

	public static void main(String[] args) throws Exception {
		System.setProperty("server.home", System.getProperty("server.home", Paths.get("").toAbsolutePath().toString()));
		initDatabase();
		JobManager.getInstance();
		ProductHandler.isESEnabled = Boolean.parseBoolean(getSetting("search.enabled", "false"));
		if (ProductHandler.isESEnabled) {
			startSearch(Executors.newSingleThreadScheduledExecutor());
		}
		ScheduleHandler.startScheduler();
		Server server = startHttp(Integer.parseInt(getSetting("http.port", "8365")));
		CommonConstants.logger.info("O365 server started on port " + server.getURI().getPort());
		server.join();
	}

	/**
	 * A system property, else the key in ${server.home}/conf/server.properties, else dflt.
	 */
	public static String getSetting(String key, String dflt) throws Exception {
		Properties settings = new Properties();
		Path file = Paths.get(System.getProperty("server.home", ""), "conf", "server.properties");
		if (Files.exists(file)) {
			try (InputStream in = new FileInputStream(file.toFile())) {
				settings.load(in);
			}
		}
		return System.getProperty(key, settings.getProperty(key, dflt));
	}

	/**
	 * Runs the table definitions and then the definition rows; both only add what is missing, so
	 * a second start keeps the data.
	 */
	public static void initDatabase() throws Exception {
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
			for (String script : new String[]{"/schema.sql", "/data.sql"}) {
				try (InputStream in = O365Server.class.getResourceAsStream(script)) {
					statement.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
		}
		MetaDataUtil.clearCache();
	}

	/**
	 * Sets up the search index once the node answers (tried again every 5 seconds until then),
	 * then archives it once a day.
	 */
	static void startSearch(ScheduledExecutorService executor) {
		try {
			initSearch();
			executor.scheduleAtFixedRate(() -> {
				try {
					ArchiveHandler.archive(new JSONObject());
				} catch (Exception e) {
					CommonConstants.logger.log(Level.INFO, "Archiving failed", e);
				}
			}, 0, 1, TimeUnit.DAYS);
		} catch (Exception e) {
			CommonConstants.logger.info("Waiting for the search node: " + e);
			executor.schedule(() -> startSearch(executor), 5, TimeUnit.SECONDS);
		}
	}

	/**
	 * Waits for the search node (cluster health yellow) and puts the index template of the
	 * product's indices: one shard, no replica, text fields as keyword (matched as they are).
	 */
	public static void initSearch() throws Exception {
		ESHandler.request("GET", "/_cluster/health?wait_for_status=yellow&timeout=30s", null);
		ESHandler.request("PUT", "/_index_template/o365", new JSONObject().put("index_patterns", new JSONArray().put("o365*")).put("template", new JSONObject()
				.put("settings", new JSONObject().put("number_of_shards", 1).put("number_of_replicas", 0))
				.put("mappings", new JSONObject().put("dynamic_templates", new JSONArray().put(new JSONObject().put("strings", new JSONObject()
						.put("match_mapping_type", "string").put("mapping", new JSONObject().put("type", "keyword").put("ignore_above", 8191))))))));
		ProductHandler.isESInitCompleted = true;
	}

	public static Server startHttp(int port) throws Exception {
		Server server = new Server(port);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(ApiServlet.class, "/api/*");
		server.setHandler(context);
		server.start();
		return server;
	}
}
