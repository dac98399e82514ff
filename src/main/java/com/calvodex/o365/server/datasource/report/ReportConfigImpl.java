package com.calvodex.o365.server.datasource.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.datasource.DataSourceReader;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * A report as a data source: the rows another report stored in its base table.
 */
public class ReportConfigImpl {

	private Row reportGenRow;
	private String baseTableName;
	private DataSourceReader reader;

	/**
	 * The generation from which on rows are read (its REPORT_GENERATION_ID); null reads all.
	 */
	public void setReportGenRow(Row reportGenRow) {
		this.reportGenRow = reportGenRow;
	}

	public Row getReportGenRow() {
		return reportGenRow;
	}

	/**
	 * The base table of the source report.
	 */
	public String getBaseTableName() {
		return baseTableName;
	}

	/**
	 * Reads the account's (O365_ACCOUNT_ID) rows of the base table of the source report
	 * (REPORT_ID), each as a JSON object by column name; with a generation row set, only those of
	 * that generation or a later one.
	 */
	public void setReportSourceReader(JSONObject config) throws Exception {
		baseTableName = ReportHandler.getReport(config.getLong("REPORT_ID")).getString("BASE_TABLE_NAME");
		Criteria criteria = new Criteria(Column.getColumn(baseTableName, "O365_ACCOUNT_ID"), config.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
		if (reportGenRow != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(baseTableName, "GENERATION_ID"), reportGenRow.get("REPORT_GENERATION_ID"), 4));
		}
		Iterator<Row> rows = CommonUtil.getPersistence().get(baseTableName, criteria).getRows(baseTableName);
		reader = new DataSourceReader() {
			@Override
			public boolean hasNext() {
				return rows.hasNext();
			}

			@Override
			public JSONObject next() {
				return ReportHandler.withValues(rows.next());
			}

			@Override
			public Map<String, Object> nextAsMap() {
				return next().toMap();
			}

			@Override
			public void close() {
			}
		};
	}

	public DataSourceReader getReportSourceReader() {
		return reader;
	}
}
