package com.calvodex.o365.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;

import standin.ad.ADStandIn;
import standin.m365.M365StandIn;
import standin.search.SearchNode;

/**
 * The Microsoft 365 stand-in the tests share, started once on the example tenant (and a copy) with test
 * settings (three-second tokens, pages of two, groups/delta throttled once, the members of a group it
 * lacks, GONE_GROUP, throttled four times, an app certificate),
 * and the server's cloud and app settings pointed at it; and the tenant's account and app in the
 * test database.
 */
public class StandIns {

	public static final String TENANT_ID = "f9e55cff-dd97-41d3-8df2-28054ffc3668";
	public static final String DOMAIN = "brightfield.onmicrosoft.com";
	public static final String APP_ID = "b22a81af-2bff-4aec-b9b1-07d14fa5fa72";
	public static final String APP_SECRET = "Qx8~reporting-app-secret-1";
	public static final String APP_OBJECT_ID = "1b4a5bbd-d778-439a-b980-833d06a414a0";
	public static final String ADMIN = "admin@" + DOMAIN;
	public static final String GONE_GROUP = "00000000-0000-0000-0000-000000000001";
	/**
	 * A second tenant, a copy of the example one with its own app, for the tests that write to it;
	 * its subscriptions answer 429 every time, its first Exchange admin call 429 with a wait of 15 s.
	 */
	public static final String WRITABLE_TENANT_ID = "3c9d2f41-7b6e-4a8d-9e21-5f0c8b7a6d13", WRITABLE_DOMAIN = "writable.onmicrosoft.com",
			WRITABLE_APP_ID = "7e4b1c2d-9a3f-4d6e-8b5c-1f2a3b4c5d6e";
	public static final String ALICE = "alice@" + DOMAIN;
	/**
	 * A third tenant, another copy (with the changes above) and app, for the management tests.
	 */
	public static final String COPY_TENANT_ID = "0c7e5b1a-7d3e-4f0a-9b1c-2e4d6f8a0b13", COPY_DOMAIN = "brightfield-copy.onmicrosoft.com",
			COPY_APP_ID = "5e1d9c3b-2a4f-4b8e-9c7d-6f0a1b2c3d4e";
	/**
	 * The base64 PKCS12 file (password changeit) of the app's certificate.
	 */
	public static String appCertificate;

	private static M365StandIn m365;
	private static ADStandIn ad;
	private static SearchNode search;

	/**
	 * The port of the Active Directory stand-in, started once on the example domain.
	 */
	public static synchronized int ad() throws Exception {
		if (ad == null) {
			ad = ADStandIn.start(Paths.get("stubs", "ad", "brightfield.ldif"), 0);
		}
		return ad.port();
	}

	/**
	 * The search node, started once on an empty folder, with search.url pointed at it and the
	 * index template put as the start does.
	 */
	public static synchronized void search() throws Exception {
		if (search == null) {
			Path dir = Paths.get("target", "test-search-node");
			org.apache.commons.io.FileUtils.deleteDirectory(dir.toFile());
			search = SearchNode.start(dir, 0);
			System.setProperty("search.url", "http://127.0.0.1:" + search.port());
			O365Server.initSearch();
		}
	}

	public static synchronized String graph() throws Exception {
		if (m365 == null) {
			TestDatabase.reset();
			Path keyStore = Paths.get("target", "test-app.p12");
			Files.deleteIfExists(keyStore);
			new ProcessBuilder(List.of("keytool", "-genkeypair", "-alias", "app", "-keyalg", "RSA", "-dname", "CN=app", "-storetype", "PKCS12", "-keystore",
					keyStore.toString(), "-storepass", "changeit")).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
			appCertificate = Base64.getEncoder().encodeToString(Files.readAllBytes(keyStore));
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(Files.newInputStream(keyStore), "changeit".toCharArray());

			JSONObject file = new JSONObject(Files.readString(Paths.get("stubs", "m365", "tenant.json")));
			JSONObject tenant = file.getJSONArray("tenants").getJSONObject(0);
			tenant.put("tokenLifetimeSeconds", 3).put("pageSize", 2).put("throttle", new org.json.JSONArray().put(new JSONObject().put("path", "/v1.0/groups/delta").put("times", 1).put("retryAfter", 1))
					.put(new JSONObject().put("path", "/v1.0/groups/" + GONE_GROUP).put("times", 4).put("retryAfter", 0)));
			tenant.getJSONArray("apps").getJSONObject(0).put("certificate", Base64.getEncoder().encodeToString(store.getCertificate("app").getEncoded()));
			tenant.getJSONArray("groups").getJSONObject(1).getJSONArray("members").put("950e9299-532a-4d01-82fc-f412951374b6");
			JSONObject writable = new JSONObject(Files.readString(Paths.get("stubs", "m365", "tenant.json")).replace(TENANT_ID, WRITABLE_TENANT_ID).replace(DOMAIN, WRITABLE_DOMAIN)
					.replace(APP_ID, WRITABLE_APP_ID))
					.getJSONArray("tenants").getJSONObject(0);
			file.getJSONArray("tenants").put(writable.put("throttle", new org.json.JSONArray().put(new JSONObject().put("path", "/v1.0/directory/subscriptions").put("times", 1000).put("retryAfter", 0))
					.put(new JSONObject().put("path", "/adminapi").put("times", 1).put("retryAfter", 15))));
			file.getJSONArray("tenants").put(new JSONObject(tenant.toString().replace(TENANT_ID, COPY_TENANT_ID).replace(DOMAIN, COPY_DOMAIN).replace(APP_ID, COPY_APP_ID)));
			Path tenantFile = Paths.get("target", "test-tenant.json");
			Files.writeString(tenantFile, file.toString());
			m365 = M365StandIn.start(tenantFile, 0);

			Path conf = Paths.get(System.getProperty("server.home"), "conf");
			Files.createDirectories(conf.resolve("o365"));
			Files.copy(Paths.get("conf", "o365", "DefaultExecutionPolicy.json"), conf.resolve("o365").resolve("DefaultExecutionPolicy.json"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			Files.copy(Paths.get("conf", "AADConfiguration.json"), conf.resolve("AADConfiguration.json"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			Files.writeString(conf.resolve("AzureEnvironmentsCustom.json"),
					Files.readString(Paths.get("stubs", "m365", "AzureEnvironmentsCustom.json")).replace("127.0.0.1:8443", "127.0.0.1:" + m365.port()));
		}
		return "https://127.0.0.1:" + m365.port() + "/graph/";
	}

	/**
	 * The id of the tenant's account (its admin and app), added to the test database when it is
	 * not there; the stand-in is started first.
	 */
	public static long account() throws Exception {
		graph();
		O365Server.initDatabase();
		TestDatabase.sql("INSERT INTO \"O365AccountConfiguration\" (\"O365_ACCOUNT\", \"ACCOUNT_NAME\", \"PASSWORD\") SELECT '" + DOMAIN + "', '" + ADMIN
				+ "', 'Admin-pass-1' WHERE NOT EXISTS (SELECT 1 FROM \"O365AccountConfiguration\")",
				"INSERT INTO \"O365RestAPIDetails\" (\"O365_ACCOUNT_ID\", \"APPLICATION_ID\", \"APPLICATION_SECRET\", \"APPLICATION_OBJECT_ID\", \"APPLICATION_NAME\") SELECT \"O365_ACCOUNT_ID\", '" + APP_ID
						+ "', '" + APP_SECRET + "', '" + APP_OBJECT_ID + "', 'Reporting app' FROM \"O365AccountConfiguration\" ON CONFLICT DO NOTHING");
		return (Long) TestDatabase.rows("SELECT \"O365_ACCOUNT_ID\" FROM \"O365AccountConfiguration\"").get(0).get(0);
	}

	/**
	 * Account 2: the example tenant's admin with an app the tenant does not know (signing in with
	 * a certificate).
	 */
	public static long accountWithUnknownApp() throws Exception {
		TestDatabase.sql("INSERT INTO \"O365AccountConfiguration\" (\"O365_ACCOUNT_ID\", \"O365_ACCOUNT\", \"ACCOUNT_NAME\", \"PASSWORD\") VALUES (2, '" + DOMAIN + "', '" + ADMIN + "', 'Admin-pass-1')",
				"INSERT INTO \"O365RestAPIDetails\" (\"O365_ACCOUNT_ID\", \"APPLICATION_ID\", \"APPLICATION_SECRET\", \"APPLICATION_CERTIFICATE\", \"APPLICATION_CERTIFICATE_PWD\")"
						+ " VALUES (2, '0fd2c1b4-0000-4000-8000-00000000abcd', 'x', '" + appCertificate + "', 'changeit')");
		return 2;
	}

	/**
	 * Account 3: the writable tenant's admin and app.
	 */
	public static long writableAccount() throws Exception {
		TestDatabase.sql("INSERT INTO \"O365AccountConfiguration\" (\"O365_ACCOUNT_ID\", \"O365_ACCOUNT\", \"ACCOUNT_NAME\", \"PASSWORD\") VALUES (3, '" + WRITABLE_DOMAIN + "', 'admin@" + WRITABLE_DOMAIN + "', 'Admin-pass-1')",
				"INSERT INTO \"O365RestAPIDetails\" (\"O365_ACCOUNT_ID\", \"APPLICATION_ID\", \"APPLICATION_SECRET\") VALUES (3, '" + WRITABLE_APP_ID + "', '" + APP_SECRET + "')");
		return 3;
	}
}
