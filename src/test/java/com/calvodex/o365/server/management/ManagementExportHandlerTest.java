/*
 * Runs exports of stored management-task results end to end over HTTP and checks the CSV, PDF,
 * saved file and mail each export produces. start() seeds two task inputs with their user rows,
 * value maps, execution rows and per-object results, points the mail settings at a GreenMail SMTP
 * server, and starts the HTTP server on a free port. The tests post through export() and post() to
 * exportRows and read the response headers and body, the file left in the default export
 * directory, and GreenMail's inbox. The mail settings file is shared state, so the test that aims
 * it at a closed port restores it in a finally block.
 */
package com.calvodex.o365.server.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.O365Server;
import com.calvodex.o365.server.TestDatabase;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.management.input.InputHandlerImpl;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Exports of task 1's results, as a run leaves them (the README's rows: run 1 on input 1), through
 * the HTTP front; run 2 on input 2 has a template, an ignored attribute and odd results.
 */
class ManagementExportHandlerTest {

	/**
	 * Extended properties for input 1's first object: MESSAGE is a list of [name, key] pairs with
	 * STATUS_TYPE 2, and the CSV shows it as "Message(Sales - Success)"; the attribute AddToGroups
	 * shows as its column header "Groups".
	 */
	static final String EXTENDED = "[{\"TASK_ID\":1,\"DETAILS\":[{\"OPERATION_TITLE\":\"o365.mgmt.operation.add_to_groups\",\"STATUS\":[{\"MESSAGE\":[[\"Sales\",\"o365.mgmt.common.success\"]],\"STATUS_TYPE\":2,\"ATTRIBUTES\":[\"AddToGroups\"]}]}]}]";
	/**
	 * A task 2 entry comes before two task 1 entries; the task 1 export keeps only the task 1
	 * entries, joins them with " \n", shows "-" for the detail without ATTRIBUTES, and cuts the
	 * second message at its anchor.
	 */
	static final String OTHER_TASK_FIRST = "[{\"TASK_ID\":2,\"DETAILS\":[{\"OPERATION_TITLE\":\"x\",\"STATUS\":[{\"MESSAGE\":\"x\",\"STATUS_TYPE\":0}]}]},{\"TASK_ID\":1,\"DETAILS\":["
			+ "{\"OPERATION_TITLE\":\"o365.mgmt.operation.add_to_groups\",\"STATUS\":[{\"MESSAGE\":\"o365.mgmt.common.success\",\"STATUS_TYPE\":0,\"ATTRIBUTES\":[\"UserPrincipalName\",\"ObjectId\"]}]},"
			+ "{\"OPERATION_TITLE\":\"o365.mgmt.operation.add_to_groups\",\"STATUS\":[{\"MESSAGE\":\"Not added <a href=/help>why</a>\",\"STATUS_TYPE\":0}]}]}]";
	/**
	 * Maps each parameter to a column of O365MgmtUserInput; this order gives the CSV column order
	 * UPN, Object ID, Groups, and the ignored ObjectId of input 2 drops its column.
	 */
	static final String DATA_COLUMNS = "[{\"TABLE\":\"O365MgmtUserInput\",\"COLUMN\":\"USER_PRINCIPAL_NAME\",\"PARAMETER\":\"UserPrincipalName\",\"DATA_TYPE\":2000},"
			+ "{\"TABLE\":\"O365MgmtUserInput\",\"COLUMN\":\"OBJECT_ID\",\"PARAMETER\":\"ObjectId\"},{\"TABLE\":\"O365MgmtUserInput\",\"COLUMN\":\"GROUPS\",\"PARAMETER\":\"AddToGroups\"}]";
	/**
	 * SALES is the group id stored in the GROUPS column; value map 1 turns it into the display
	 * value "Sales".
	 */
	static final String BOB = "bob@brightfield.onmicrosoft.com", CAROL = "carol@brightfield.onmicrosoft.com", SALES = "de2b9f01-2217-499e-b23e-0869c85a70b7";

	static Server server;
	static GreenMail mail;
	/**
	 * Every export writes its file here; the tests compare response bodies with these files, and
	 * files() counts them.
	 */
	static Path exports = Paths.get(ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION);

	@BeforeAll
	static void start() throws Exception {
		TestDatabase.reset();
		// Input 1 has no ignored list, while input 2 ignores ObjectId. export(n) sends n as both
		// execution and input id, so the nth execution row is expected to point at input n. Only
		// the second execution row carries TEMPLATE_ID 2, and its output shows the value map 2 row
		// ("Group", "Engineering") ahead of value map 1. Input 1 holds one successful object with
		// EXTENDED and one failed object with NULL properties; input 2 holds a status text with an
		// anchor and a properties value that is not JSON.
		TestDatabase.sql("INSERT INTO \"O365MgmtTaskInput\" VALUES (1, 1, 1, '" + DATA_COLUMNS + "', NULL), (2, 1, 1, '" + DATA_COLUMNS + "', '[\"ObjectId\"]')",
				"INSERT INTO \"O365MgmtUserInput\" (\"USER_PRINCIPAL_NAME\", \"OBJECT_ID\", \"GROUPS\") VALUES ('" + BOB + "', 'd6c15b8a-ed46-4015-b718-e6a2c3d40420', '" + SALES
						+ "'), ('" + CAROL + "', '64d6598e-5147-4355-9719-e5f3c4331bb7', '" + SALES + "')",
				"INSERT INTO \"O365MgmtTaskValueMap\" VALUES (1, 'AddToGroups', 'o365.audit.param_name.add_to_groups', '" + SALES + "', 'Sales'),"
						+ " (2, 'Group', 'o365.audit.param_name.group', 'x', 'Engineering')",
				"INSERT INTO \"O365TaskExecutionDetails\" (\"TASK_ID\", \"USER_ID\", \"O365_ACCOUNT_ID\", \"VALUE_MAP_ID\", \"TASK_INPUT_ID\", \"TEMPLATE_ID\", \"GENERATION_TIME\", \"STATUS_CODE\")"
						+ " VALUES (1, 1, 1, 1, 1, NULL, '2024-05-06 07:08:09', 3), (1, 1, 1, 1, 2, 2, '2024-05-06 07:08:09', 3)",
				"INSERT INTO \"O365MgmtTaskInputVsObjs\" (\"TASK_INPUT_ID\", \"OBJECT_GENERATION_ID\", \"STATUS_CODE\", \"STATUS\", \"EXTENDED_PROPERTIES\") VALUES"
						+ " (1, 1, 2, 'o365.common.text.success', '" + EXTENDED + "'), (1, 2, -99, 'o365.common.text.failure', NULL),"
						+ " (2, 1, 2, 'Done <a href=''/x''>details</a>', '" + OTHER_TASK_FIRST + "'), (2, 2, -99, 'o365.common.text.failure', 'not json')");
		// Must exist before files() lists it and before the first export writes into it.
		Files.createDirectories(exports);
		// A dynamic port avoids clashing with anything already bound, and the next lines write
		// that port into the mail settings.
		mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		mailSettings(mail.getSmtp().getPort());
		// Port 0 lets the OS pick the port; post() reads it back from server.getURI().
		server = O365Server.startHttp(0);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		mail.stop();
	}

	@Test
	void downloadsTheResultsAsCsvAndKeepsTheFile() throws Exception {
		HttpResponse<byte[]> response = export(1, new JSONObject().put("FILE_FORMAT", ".csv"));
		assertEquals(200, response.statusCode());
		Matcher file = Pattern.compile("attachment; filename=\"(Add users to groups_\\d+\\.csv)\"").matcher(response.headers().firstValue("Content-Disposition").get());
		assertTrue(file.matches());
		// The downloaded bytes equal the file saved under the captured name, which shows the
		// download leaves its file in place.
		assertEquals(new String(response.body(), StandardCharsets.UTF_8), Files.readString(exports.resolve(file.group(1))));
		List<CSVRecord> records = records(response);
		// The header rows come first: description, export time (matched by pattern because it is
		// the current time), the execution time seeded in start(), and the value map row; the
		// column header and one row per object follow.
		assertEquals(List.of("Description", "Adds the users to the groups chosen."), records.get(0).toList());
		assertTrue(String.join(",", records.get(1).toList()).matches("Exported time,\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(List.of("Execution time", "2024-05-06 07:08:09"), records.get(2).toList());
		assertEquals(List.of("Groups", "Sales"), records.get(3).toList());
		assertEquals(List.of("User principal name", "Object ID", "Groups", "Status", "Extended properties"), records.get(4).toList());
		// The Status cell is the resolved STATUS key, and the extended properties become
		// "Attributes(...),Operation(...),Message(...)." with attribute names replaced by column
		// headers.
		assertEquals(List.of(BOB, "d6c15b8a-ed46-4015-b718-e6a2c3d40420", SALES, "Success", "Attributes(Groups),Operation(Add to groups),Message(Sales - Success)."), records.get(5).toList());
		// A NULL extended-properties value is written as "-".
		assertEquals(List.of(CAROL, "64d6598e-5147-4355-9719-e5f3c4331bb7", SALES, "Failure", "-"), records.get(6).toList());
	}

	@Test
	void exportsPdfByDefaultShownInlineWhenPrinted() throws Exception {
		// With no FILE_FORMAT the export is a PDF sent as an attachment.
		HttpResponse<byte[]> response = export(1, new JSONObject());
		assertEquals("application/pdf", response.headers().firstValue("Content-Type").get());
		assertTrue(response.headers().firstValue("Content-Disposition").get().startsWith("attachment; filename=\"Add users to groups_"));
		String text = new PdfTextExtractor(new PdfReader(response.body())).getTextFromPage(1);
		for (String expected : new String[]{"Add users to groups", "Groups: Sales", "Status", BOB, "Success", CAROL, "Failure"}) {
			assertTrue(text.contains(expected), expected + " in " + text);
		}
		// IS_PRINT switches the disposition from attachment to inline while keeping the same file
		// name prefix.
		HttpResponse<byte[]> printed = export(1, new JSONObject().put("IS_PRINT", true));
		assertTrue(printed.headers().firstValue("Content-Disposition").get().startsWith("inline; filename=\"Add users to groups_"));
		// ISO-8859-1 maps each byte to one char, so the PDF header can be compared as text.
		assertTrue(new String(printed.body(), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
	}

	@Test
	void mailsTheFileWithEachTemplate() throws Exception {
		// MAIL_TEMPLATES lists template ids; with template 1 alone, exactly one message arrives.
		HttpResponse<byte[]> response = export(1, new JSONObject().put("FILE_FORMAT", ".csv").put("MAIL_SETTINGS", new JSONObject().put("MAIL_TEMPLATES", new JSONArray().put(1))));
		assertEquals(200, response.statusCode());
		assertEquals(1, mail.getReceivedMessages().length);
		MimeMessage message = mail.getReceivedMessages()[0];
		assertEquals("Add users to groups export", message.getSubject());
		assertEquals("it@brightfield.example", message.getAllRecipients()[0].toString());
		MimeMultipart parts = (MimeMultipart) message.getContent();
		assertEquals("The results of Add users to groups are attached.", parts.getBodyPart(0).getContent());
		String file = parts.getBodyPart(1).getFileName();
		// The attachment is byte-for-byte the saved export file.
		assertEquals(Files.readString(exports.resolve(file)), new String(parts.getBodyPart(1).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	void refusesWithoutAccountOrInAnotherFormatAndWritesNoFile() throws Exception {
		// The file count is taken before the two refused exports, so the check at the end sees any
		// file either of them wrote.
		long files = files();
		// O365_ACCOUNT_ID is left out; the server answers 500 with the exception text as the body.
		HttpResponse<byte[]> noAccount = post(new JSONObject().put("TASK_EXECUTION_ID", 1).put("TASK_INPUT_ID", 1).put("USER_ID", 1));
		assertEquals(500, noAccount.statusCode());
		assertEquals("org.json.JSONException: JSONObject[\"O365_ACCOUNT_ID\"] not found.", new String(noAccount.body(), StandardCharsets.UTF_8));
		// Only .csv and PDF (the default) appear as accepted formats in these tests; .xlsx is
		// refused with IllegalArgumentException.
		HttpResponse<byte[]> xlsx = export(1, new JSONObject().put("FILE_FORMAT", ".xlsx"));
		assertEquals(500, xlsx.statusCode());
		assertEquals("java.lang.IllegalArgumentException: Unsupported export format: .xlsx", new String(xlsx.body(), StandardCharsets.UTF_8));
		assertEquals(files, files());
	}

	@Test
	void cellRulesTemplateFirstIgnoredColumnsOtherTasksBadJsonAndLinks() throws Exception {
		// Run 2 reads input 2, which has template 2 and ignores ObjectId.
		List<CSVRecord> records = records(export(2, new JSONObject().put("FILE_FORMAT", ".csv")));
		assertEquals(List.of("Group", "Engineering"), records.get(3).toList());
		assertEquals(List.of("Groups", "Sales"), records.get(4).toList());
		// The ignored ObjectId column is gone from both the header and the rows.
		assertEquals(List.of("User principal name", "Groups", "Status", "Extended properties"), records.get(5).toList());
		// The status text keeps only what comes before its first anchor ("Done "). The properties
		// keep the two task 1 details and skip the task 2 entry listed first.
		assertEquals(List.of(BOB, SALES, "Done ", "Attributes(User principal name, Object ID),Operation(Add to groups),Message(Success). \n"
				+ "Attributes(-),Operation(Add to groups),Message(Not added )."), records.get(6).toList());
		// Properties that are not JSON are copied into the cell unchanged.
		assertEquals(List.of(CAROL, SALES, "Failure", "not json"), records.get(7).toList());
	}

	@Test
	void trimAnchorLinksEndCutsAtTheFirstLink() {
		// The cut happens at the first anchor, so the later text and the second anchor go too; a
		// bare "<a>" with no href or closing tag leaves the string untouched.
		assertEquals("Failed. ", ManagementExportHandler.trimAnchorLinksEnd("Failed. <a href='x'>Retry</a> now <a>b</a>"));
		assertEquals("No <a> link", ManagementExportHandler.trimAnchorLinksEnd("No <a> link"));
	}

	@Test
	void constructMessagePerMessageType() {
		ADSResourceBundle rb = new ADSResourceBundle(Locale.ENGLISH);
		// Type 0 resolves a key through the bundle, or fills {0}, {1} from the argument array.
		assertEquals("Success", InputHandlerImpl.constructMessage("o365.mgmt.common.success", 0, rb, null));
		assertEquals("Added bob to Sales", InputHandlerImpl.constructMessage("Added {0} to {1}", 0, rb, new JSONArray().put("bob").put("Sales")));
		// Type 1 reads the message as a JSON array of keys and resolves each one; type 2 takes
		// [name, key] pairs and gives "name - text".
		assertEquals("[\"Failure\",\"Success\"]", InputHandlerImpl.constructMessage("[\"o365.common.text.failure\",\"o365.mgmt.common.success\"]", 1, rb, null));
		assertEquals("[\"Sales - Success\",\"All Staff - Failure\"]",
				InputHandlerImpl.constructMessage(new JSONArray("[[\"Sales\",\"o365.mgmt.common.success\"],[\"All Staff\",\"o365.common.text.failure\"]]"), 2, rb, null));
	}

	@Test
	void aMailHostThatIsDownFailsTheExportAndItsJob() throws Exception {
		// Binding port 0 and then closing the socket leaves a free port with nothing listening on
		// it.
		try (ServerSocket socket = new ServerSocket(0)) {
			mailSettings(socket.getLocalPort());
		}
		try {
			// The config is built directly so the mail failure surfaces as the exception thrown by
			// export().
			ReportExporter.ExportConfig config = new ReportExporter.ExportConfig("Down", 1L, 1L, true).setExportType(".csv").setFilePath(exports.toString(), "down");
			// onStart completes at once with no rows, so the export moves straight to mailing.
			config.dataProvider = new ExportInterface.DataProvider() {
				@Override
				public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
					exportConfig.getReportExporter().onComplete();
				}

				@Override
				public void onException(Exception e) {
				}
			};
			config.setMailSettings(NotificationTemplateHandler.getInstance().getTemplatesProperties(List.of(1L), 1L), new HashMap<>(Map.of("task_name", "Down")));
			// Because the SMTP host cannot be reached, export() throws, and the job is marked as
			// failed and not resumable.
			MessagingException e = assertThrows(MessagingException.class, config::export);
			assertTrue(e.getMessage().startsWith("Couldn't connect to host"), e.getMessage());
			assertTrue(config.getExportJob().isHasError());
			assertFalse(config.getExportJob().canResume());
		} finally {
			// Restores the GreenMail port for the tests that run after this one.
			mailSettings(mail.getSmtp().getPort());
		}
	}

	/**
	 * Overwrites MailServerSettings.json under the server.home conf directory with the loopback
	 * host, the given port and a sender address.
	 */
	static void mailSettings(int port) throws Exception {
		Path conf = Paths.get(System.getProperty("server.home"), "conf");
		Files.createDirectories(conf);
		Files.writeString(conf.resolve("MailServerSettings.json"), new JSONObject().put("SERVER_NAME", "127.0.0.1").put("PORT", port).put("FROM_ADDRESS", "o365@brightfield.example").toString());
	}

	static HttpResponse<byte[]> export(long run, JSONObject details) throws Exception {
		// Adds account 1, user 1 and run as both TASK_EXECUTION_ID and TASK_INPUT_ID to the given
		// object, changing it in place.
		return post(details.put("O365_ACCOUNT_ID", 1).put("TASK_EXECUTION_ID", run).put("TASK_INPUT_ID", run).put("USER_ID", 1));
	}

	static HttpResponse<byte[]> post(JSONObject details) throws Exception {
		// The body is a JSON array whose only element is the details object, the argument list
		// exportRows receives.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getURI().getPort() + "/api/ManagementExportHandler/exportRows"))
				.POST(HttpRequest.BodyPublishers.ofString(new JSONArray().put(details).toString())).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	static List<CSVRecord> records(HttpResponse<byte[]> response) throws Exception {
		// Parses the whole body with the default CSV format, so quoted cells with commas or
		// newlines stay single values.
		return CSVParser.parse(new String(response.body(), StandardCharsets.UTF_8), CSVFormat.DEFAULT).getRecords();
	}

	static long files() throws Exception {
		try (var list = Files.list(exports)) {
			return list.count();
		}
	}
}
