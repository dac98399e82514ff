package com.calvodex.o365.server.export;

import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplate;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.common.CommonConstants;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.json.JSONObject;

/**
 * Writes one export file, row by row, as CSV (the header properties as name,value lines, an empty
 * line, the column names, the rows) or as PDF (logo, title, header properties, a table). Each
 * cell is the text the config's data handler gives it.
 */
public class ReportExporter implements Closeable {

	private static final Font BOLD = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 9);
	private static final Font PLAIN = FontFactory.getFont(FontFactory.HELVETICA, 9);

	private final ExportConfig config;
	private CSVPrinter csv;
	private Document pdf;
	private PdfPTable table;

	ReportExporter(ExportConfig config, File file) throws IOException {
		this.config = config;
		if (".csv".equals(config.exportType)) {
			csv = new CSVPrinter(Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8), CSVFormat.DEFAULT);
			for (String[] property : config.headerProperties) {
				csv.printRecord((Object[]) property);
			}
			csv.println();
			csv.printRecord(config.exportColumns.stream().map(column -> column.displayName).toArray());
			return;
		}
		pdf = new Document(PageSize.A4.rotate());
		PdfWriter.getInstance(pdf, new FileOutputStream(file));
		pdf.open();
		if (config.logoPath != null) {
			pdf.add(Image.getInstance(config.logoPath));
		}
		pdf.add(new Paragraph(config.title, FontFactory.getFont(FontFactory.HELVETICA_BOLD, 14)));
		for (String[] property : config.headerProperties) {
			pdf.add(new Paragraph(property[0] + ": " + property[1], PLAIN));
		}
		table = new PdfPTable(config.exportColumns.size());
		table.setWidthPercentage(100);
		table.setSpacingBefore(10);
		table.setHeaderRows(1);
		config.exportColumns.forEach(column -> table.addCell(new Phrase(column.displayName, BOLD)));
	}

	/**
	 * One row: a value for each export column, in their order.
	 */
	public void onNext(Object[] row) throws IOException {
		String[] cells = new String[row.length];
		for (int i = 0; i < row.length; i++) {
			ExportColumn column = config.exportColumns.get(i);
			cells[i] = config.dataHandler != null ? config.dataHandler.handleValue(column.columnName, column.displayName, row[i], config)
					: row[i] instanceof Date && config.sdf != null ? config.sdf.format(row[i]) : Objects.toString(row[i], "");
		}
		if (csv != null) {
			csv.printRecord((Object[]) cells);
		} else {
			for (String cell : cells) {
				table.addCell(new Phrase(cell, PLAIN));
			}
		}
	}

	public void onComplete() throws IOException {
		if (table != null) {
			pdf.add(table);
		}
		close();
	}

	@Override
	public void close() throws IOException {
		if (csv != null) {
			csv.close();
		}
		if (pdf != null && pdf.isOpen()) {
			pdf.close();
		}
	}

	public static class ExportColumn {
		public String columnName;
		public String displayName;
		public int index;

		public ExportColumn(String columnName, String displayName, int index) {
			this.columnName = columnName;
			this.displayName = displayName;
			this.index = index;
		}
	}

	/**
	 * What to export and where: set up by its caller, then export() writes the file (and mails it)
	 * or export(response) writes it and sends it to the browser.
	 */
	public static class ExportConfig {

		public static final String DEFAULT_FILE_STORAGE_LOCATION = Paths.get(System.getProperty("server.home", ""), "exports").toString();

		static final List<String> FORMATS = List.of(".csv", ".pdf");

		final String title;
		final Long accountId;
		Long userId;
		String exportType = ".pdf";
		String directory = DEFAULT_FILE_STORAGE_LOCATION;
		String fileName;
		String logoPath;
		ADSResourceBundle rb;
		SimpleDateFormat sdf;
		final List<String[]> headerProperties = new ArrayList<>();
		List<NotificationTemplate> templates;
		Map<String, Object> macros;
		private ReportExporter reportExporter;

		/**
		 * Print: sent to be shown in the browser rather than downloaded.
		 */
		public boolean print;
		public ExportJob exportJob;
		public ExportInterface.DataProvider dataProvider;
		public ExportInterface.DataHandler dataHandler;
		public List<ExportColumn> exportColumns = new ArrayList<>();

		/**
		 * withJob: the export runs as a job of the job list.
		 */
		public ExportConfig(String title, Long userId, Long accountId, boolean withJob) {
			this.title = title;
			this.userId = userId;
			this.accountId = accountId;
			this.fileName = title;
			this.exportJob = withJob ? new ExportJob(title, userId, accountId) : null;
		}

		/**
		 * A scheduled export to a file: a job, hidden from the job list when hidden is true.
		 */
		public ExportConfig(String title, Long userId, boolean withJob, boolean hidden) {
			this(title, userId, null, withJob);
			if (hidden) {
				exportJob.setIsHidden(true);
			}
		}

		public ExportConfig addHeaderProperty(String name, String value) {
			headerProperties.add(new String[]{name, value});
			return this;
		}

		/**
		 * ".csv" or ".pdf"; another format is refused.
		 */
		public ExportConfig setExportType(String exportType) {
			if (!FORMATS.contains(exportType)) {
				throw new IllegalArgumentException("Unsupported export format: " + exportType);
			}
			this.exportType = exportType;
			return this;
		}

		public ExportConfig setUserId(Long userId) {
			this.userId = userId;
			return this;
		}

		/**
		 * Formats the date cells that no data handler formats.
		 */
		public ExportConfig setSdf(SimpleDateFormat sdf) {
			this.sdf = sdf;
			return this;
		}

		public ExportConfig setResourceBundle(ADSResourceBundle rb) {
			this.rb = rb;
			return this;
		}

		/**
		 * The file is directory/fileName plus the format's extension.
		 */
		public ExportConfig setFilePath(String directory, String fileName) {
			this.directory = directory;
			this.fileName = fileName;
			return this;
		}

		public ExportConfig setLogoPath(String logoPath) {
			this.logoPath = logoPath;
			return this;
		}

		/**
		 * export() mails the file with each template, its %macro%s filled in from macros.
		 */
		public void setMailSettings(List<NotificationTemplate> templates, Map<String, Object> macros) {
			this.templates = templates;
			this.macros = macros;
		}

		public ExportJob getExportJob() {
			return exportJob;
		}

		public ReportExporter getReportExporter() {
			return reportExporter;
		}

		/**
		 * Writes the file and, with mail settings, mails it.
		 */
		public File export() throws Exception {
			File file = write();
			if (templates != null) {
				try {
					mail(file);
				} catch (Exception e) {
					fail(e);
					throw e;
				}
			}
			done();
			return file;
		}

		/**
		 * Writes the file and sends it: as an attachment, or to be shown inline when printed.
		 */
		public void export(HttpServletResponse response) throws Exception {
			File file = write();
			response.setContentType(".csv".equals(exportType) ? "text/csv;charset=UTF-8" : "application/pdf");
			response.setHeader("Content-Disposition", (print ? "inline" : "attachment") + "; filename=\"" + file.getName() + "\"");
			response.setContentLengthLong(file.length());
			Files.copy(file.toPath(), response.getOutputStream());
			done();
		}

		/**
		 * The data provider hands the rows to a new ReportExporter; on a failure the partial file
		 * is deleted.
		 */
		File write() throws Exception {
			File file = Paths.get(directory, fileName + exportType).toFile();
			Files.createDirectories(file.getParentFile().toPath());
			try (ReportExporter exporter = new ReportExporter(this, file)) {
				reportExporter = exporter;
				dataProvider.onStart(this);
			} catch (Exception e) {
				dataProvider.onException(e);
				Files.deleteIfExists(file.toPath());
				fail(e);
				throw e;
			}
			return file;
		}

		/**
		 * One mail per template through the mail server of conf/MailServerSettings.json
		 * (SERVER_NAME, PORT, FROM_ADDRESS), with the file attached.
		 */
		void mail(File file) throws Exception {
			JSONObject settings = new JSONObject(Files.readString(Paths.get(System.getProperty("server.home", ""), "conf", "MailServerSettings.json")));
			Properties properties = new Properties();
			properties.put("mail.smtp.host", settings.getString("SERVER_NAME"));
			properties.put("mail.smtp.port", String.valueOf(settings.getInt("PORT")));
			properties.put("mail.smtp.connectiontimeout", "10000");
			properties.put("mail.smtp.timeout", "60000");
			Session session = Session.getInstance(properties);
			for (NotificationTemplate template : templates) {
				MimeMessage message = new MimeMessage(session);
				message.setFrom(new InternetAddress(settings.getString("FROM_ADDRESS")));
				message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(template.getToAddresses()));
				message.setSubject(fill(template.getSubject()), "UTF-8");
				MimeBodyPart text = new MimeBodyPart();
				text.setText(fill(template.getMessage()), "UTF-8");
				MimeBodyPart attachment = new MimeBodyPart();
				attachment.attachFile(file);
				message.setContent(new MimeMultipart(text, attachment));
				Transport.send(message);
			}
		}

		String fill(String text) {
			for (Map.Entry<String, Object> macro : macros.entrySet()) {
				text = text.replace("%" + macro.getKey() + "%", String.valueOf(macro.getValue()));
			}
			return text;
		}

		void done() {
			if (exportJob != null) {
				exportJob.completeJob();
			}
		}

		void fail(Exception e) {
			CommonConstants.logger.log(Level.INFO, "Export " + fileName + exportType + " failed", e);
			if (exportJob != null) {
				exportJob.completeJobWithError(String.valueOf(e.getMessage()), false);
			}
		}
	}
}
