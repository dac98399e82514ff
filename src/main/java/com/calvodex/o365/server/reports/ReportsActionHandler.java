package com.calvodex.o365.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;

import java.util.logging.Level;

/**
 * Reads the generations of reports (O365ReportGenerationDetails).
 */
public class ReportsActionHandler {

	static final String GENERATION_TABLE = "O365ReportGenerationDetails";

	/**
	 * All generations of the report for the account, newest first. successOnly keeps those with
	 * STATUS SUCCESS, criteria (may be null) narrows them further, fullOnly keeps full
	 * collections (GENERATION_TYPE 1 or null).
	 */
	public static DataObject getReportGenDataObject(Long reportId, Long accountId, boolean successOnly, Criteria criteria, boolean fullOnly) throws DataAccessException {
		Criteria c = new Criteria(Column.getColumn(GENERATION_TABLE, "REPORT_ID"), reportId, 0);
		c = c.and(new Criteria(Column.getColumn(GENERATION_TABLE, "O365_ACCOUNT_ID"), accountId, 0));
		if (successOnly) {
			c = c.and(new Criteria(Column.getColumn(GENERATION_TABLE, "STATUS"), "SUCCESS", 0));
		}
		if (fullOnly) {
			c = c.and(new Criteria(Column.getColumn(GENERATION_TABLE, "GENERATION_TYPE"), 1, 0).or(new Criteria(Column.getColumn(GENERATION_TABLE, "GENERATION_TYPE"), null, 0)));
		}
		DataObject dataObject = CommonUtil.getPersistenceLite().get(GENERATION_TABLE, DBUtil.andCriteria(c, criteria));
		dataObject.sortRows(GENERATION_TABLE, new SortColumn[]{new SortColumn(Column.getColumn(GENERATION_TABLE, "REPORT_GENERATION_ID"), false)});
		return dataObject;
	}

	/**
	 * The newest generation of the report for the account, or null. The generations are the
	 * account's, shared by all its users, so loginId does not narrow them.
	 */
	public static Row getReportGenRow(Long reportId, Long loginId, Long accountId, boolean successOnly, Criteria criteria, boolean fullOnly) {
		try {
			return getReportGenDataObject(reportId, accountId, successOnly, criteria, fullOnly).getFirstRow(GENERATION_TABLE);
		} catch (Exception e) {
			ReportConstants.logger.log(Level.INFO, "getReportGenRow " + reportId, e);
			return null;
		}
	}
}
