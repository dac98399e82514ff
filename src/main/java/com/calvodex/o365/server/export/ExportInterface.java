package com.calvodex.o365.server.export;

/**
 * What an export asks of its caller: the rows, and the text of each cell.
 */
public interface ExportInterface {

	/**
	 * Hands the rows to config.getReportExporter() (onNext for each, then onComplete).
	 */
	interface DataProvider {
		void onStart(ReportExporter.ExportConfig config) throws Exception;

		void onException(Exception e);
	}

	/**
	 * The text of a cell of the column.
	 */
	interface DataHandler {
		String handleValue(String columnName, String columnDisplayName, Object value, ReportExporter.ExportConfig config);
	}
}
