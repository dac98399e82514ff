package com.calvodex.o365.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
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

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Starts the server: sets server.home, creates the missing tables and loads the definition
 * rows, starts the job manager and the schedules and serves the HTTP front.
 */
public class O365Server {

	public static void main(String[] args) throws Exception {
		System.setProperty("server.home", System.getProperty("server.home", Paths.get("").toAbsolutePath().toString()));
		initDatabase();
		JobManager.getInstance();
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

	public static Server startHttp(int port) throws Exception {
		Server server = new Server(port);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(ApiServlet.class, "/api/*");
		server.setHandler(context);
		server.start();
		return server;
	}
}
