package com.calvodex.o365.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the generations of reports (O365ReportGenerationDetails) and turns filters on a report's
 * columns (O365ReportColumnDetails) into criteria.
 */
public class ReportsActionHandler {

	static final String GENERATION_TABLE = "O365ReportGenerationDetails";
	static final String COLUMNS_TABLE = "O365ReportColumnDetails";
	private static final Pattern PATTERN_TOKEN = Pattern.compile("\\G\\s*(\\d+|AND|OR|\\(|\\))", Pattern.CASE_INSENSITIVE);

	/**
	 * All generations of the report for the account, newest first. successOnly keeps those with
	 * STATUS SUCCESS, criteria (may be null) narrows them further, fullOnly keeps full
	 * collections (GENERATION_TYPE 1 or null).
	 */
	public static DataObject getReportGenDataObject(Long reportId, Long accountId, boolean successOnly, Criteria criteria, boolean fullOnly) throws DataAccessException {
		Criteria c = new Criteria(Column.getColumn(GENERATION_TABLE, "REPORT_ID"), reportId, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn(GENERATION_TABLE, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		if (successOnly) {
			c = c.and(new Criteria(Column.getColumn(GENERATION_TABLE, "STATUS"), "SUCCESS", QueryConstants.EQUAL));
		}
		if (fullOnly) {
			c = c.and(new Criteria(Column.getColumn(GENERATION_TABLE, "GENERATION_TYPE"), 1, QueryConstants.EQUAL).or(new Criteria(Column.getColumn(GENERATION_TABLE, "GENERATION_TYPE"), null, QueryConstants.EQUAL)));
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

	/**
	 * getReportGenRow's row as JSON ({} when there is none).
	 */
	public static JSONObject getReportGenDetails(Long reportId, Long loginId, Long accountId, boolean successOnly, Criteria criteria, boolean fullOnly) {
		Row row = getReportGenRow(reportId, loginId, accountId, successOnly, criteria, fullOnly);
		return row == null ? new JSONObject() : ReportHandler.withValues(row);
	}

	/**
	 * Whether reports read only the recipients the licence counts: always, unless the licence
	 * counts users without limit and the account does not choose whom it manages.
	 */
	public static boolean isManagedCriteriaApplicable(Long accountId) throws DataAccessException {
		try {
			return !(LicenseHandler.getUserLicenseCount() == -1 && ProductHandler.getParam("LICENSE_MANAGED", accountId, null, "false").equals("false"));
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	/**
	 * The report's columns.
	 */
	public static DataObject getReportColumnsDO(Long reportId) throws DataAccessException {
		return CommonUtil.getPersistence().get(COLUMNS_TABLE, new Criteria(Column.getColumn(COLUMNS_TABLE, "REPORT_ID"), reportId, QueryConstants.EQUAL));
	}

	/**
	 * The filters, each joined to those before it by AND (FILTER_CONDITION 0) or OR (1); null
	 * when there are none.
	 */
	public static Criteria getFilterCriteria(Long reportId, JSONArray filters, DataObject columns) throws Exception {
		Criteria criteria = null;
		for (int i = 0; i < filters.length(); i++) {
			Criteria filter = getCriteria(filters.getJSONObject(i), columns);
			criteria = criteria == null ? filter : filters.getJSONObject(i).optInt("FILTER_CONDITION") == 1 ? criteria.or(filter) : criteria.and(filter);
		}
		return criteria;
	}

	/**
	 * The filters combined as the pattern says, such as "1 AND (2 OR 3)": a number is a filter's
	 * position (from 1), AND binds before OR.
	 */
	public static Criteria formCriteria(Long reportId, JSONArray filters, DataObject columns, String pattern) throws Exception {
		List<Criteria> criteria = new ArrayList<>();
		for (int i = 0; i < filters.length(); i++) {
			criteria.add(getCriteria(filters.getJSONObject(i), columns));
		}
		List<String> tokens = new ArrayList<>();
		Matcher matcher = PATTERN_TOKEN.matcher(pattern);
		int end = 0;
		while (matcher.find()) {
			tokens.add(matcher.group(1).toUpperCase());
			end = matcher.end();
		}
		int[] next = {0};
		Criteria result = join(tokens, next, criteria, "OR");
		if (next[0] < tokens.size() || !pattern.substring(end).isBlank()) {
			throw new Exception("Invalid criteria pattern " + pattern);
		}
		return result;
	}

	/**
	 * The operands from next on joined by op: OR joins AND terms, AND joins numbers and
	 * bracketed patterns.
	 */
	private static Criteria join(List<String> tokens, int[] next, List<Criteria> criteria, String op) throws Exception {
		Criteria result = op.equals("OR") ? join(tokens, next, criteria, "AND") : operand(tokens, next, criteria);
		while (next[0] < tokens.size() && tokens.get(next[0]).equals(op)) {
			next[0]++;
			Criteria right = op.equals("OR") ? join(tokens, next, criteria, "AND") : operand(tokens, next, criteria);
			result = op.equals("OR") ? result.or(right) : result.and(right);
		}
		return result;
	}

	private static Criteria operand(List<String> tokens, int[] next, List<Criteria> criteria) throws Exception {
		String token = next[0] < tokens.size() ? tokens.get(next[0]++) : "";
		if (token.equals("(")) {
			Criteria result = join(tokens, next, criteria, "OR");
			if (next[0] < tokens.size() && tokens.get(next[0]++).equals(")")) {
				return result;
			}
		} else if (token.matches("\\d+") && Integer.parseInt(token) >= 1 && Integer.parseInt(token) <= criteria.size()) {
			return criteria.get(Integer.parseInt(token) - 1);
		}
		throw new Exception("Invalid criteria pattern");
	}

	/**
	 * One filter: TABLE_NAME.COLUMN_NAME, a column of the report, compared by QUERY_CONSTANT with
	 * FILTER_VALUE, ignoring case. IN and NOT IN on domains (2501), groups (2502) or users (2503)
	 * take the SERVER_VALUEs of SELECTED_OBJECTS: O365_DOMAIN_IDs, whose users are those with a UPN
	 * in the domain; GROUP_IDs, whose users are their members; UPNs.
	 */
	static Criteria getCriteria(JSONObject filter, DataObject columns) throws Exception {
		String table = filter.getString("TABLE_NAME");
		String columnName = filter.getString("COLUMN_NAME");
		if (columns.getRow(COLUMNS_TABLE, new Criteria(Column.getColumn(COLUMNS_TABLE, "RESULT_TABLE_NAME"), table, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(COLUMNS_TABLE, "RESULT_COLUMN_NAME"), columnName, QueryConstants.EQUAL))) == null) {
			throw new Exception("The report has no column " + table + "." + columnName);
		}
		int comparator = filter.getInt("QUERY_CONSTANT");
		int type = filter.getInt("COLUMN_TYPE");
		Column column = Column.getColumn(table, columnName);
		if ((comparator == 8 || comparator == 9) && type >= ColumnDataType.DOMAIN_IN_QUERY.getColumnDataType() && type <= ColumnDataType.MNG_LIC_UPN_IN_QUERY.getColumnDataType()) {
			JSONArray selected = filter.getJSONArray("SELECTED_OBJECTS");
			List<Object> values = new ArrayList<>();
			for (int i = 0; i < selected.length(); i++) {
				values.add(selected.getJSONObject(i).get("SERVER_VALUE"));
			}
			if (type == ColumnDataType.MNG_LIC_UPN_IN_QUERY.getColumnDataType()) {
				return new Criteria(column, values.toArray(), comparator, false);
			}
			boolean byDomain = type == ColumnDataType.DOMAIN_IN_QUERY.getColumnDataType();
			String subTable = byDomain ? "O365Domains" : "O365GroupMembers";
			SelectQuery query = new SelectQueryImpl(Table.getTable(subTable));
			query.addSelectColumn(Column.getColumn(subTable, byDomain ? "DOMAIN_NAME" : "OBJECT_ID"));
			query.setCriteria(new Criteria(Column.getColumn(subTable, byDomain ? "O365_DOMAIN_ID" : "GROUP_ID"), values.toArray(), QueryConstants.IN));
			if (!byDomain) {
				query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn(subTable, "IS_DELETED"), false, QueryConstants.EQUAL)));
				return new Criteria(column, new DerivedColumn("OBJECT_ID", query), comparator);
			}
			// The domain part of the UPN: SUBSTRING(upn, CHARINDEX('@', upn) + 1, LENGTH(upn))
			Column upn = Column.getColumn(table, ManageLicenseHandler.tableColumns.getJSONObject(ManageLicenseHandler.getcolumnObjectKey(table)).getString("UPN"));
			Function domain = Column.createFunction("SUBSTRING", new Object[]{upn, Column.createFunction("ADD", new Object[]{Column.createFunction("CHARINDEX", new Object[]{"@", upn}), 1}),
					Column.createFunction("LENGTH", new Object[]{upn})});
			return new Criteria(domain, new DerivedColumn("DOMAIN_NAME", query), comparator, false);
		}
		return new Criteria(column, filter.opt("FILTER_VALUE"), comparator, false);
	}

	/**
	 * The inner join from the base table to a related table of a report (its details as
	 * AttributeHandler.getTableDetails gives them) on its JOIN_COLUMNS; empty for the base table.
	 */
	public static Optional<Join> getJoin(JSONObject tableDetails, String baseTable) {
		String table = tableDetails.getString("RESULT_TABLE_NAME");
		if (table.equalsIgnoreCase(baseTable) || !tableDetails.has("JOIN_COLUMNS")) {
			return Optional.empty();
		}
		JSONObject columns = new JSONObject(tableDetails.get("JOIN_COLUMNS").toString());
		String[] baseColumns = columns.keySet().toArray(new String[0]);
		String[] tableColumns = new String[baseColumns.length];
		for (int i = 0; i < baseColumns.length; i++) {
			tableColumns[i] = columns.getString(baseColumns[i]);
		}
		return Optional.of(new Join(baseTable, table, baseColumns, tableColumns, Join.INNER_JOIN));
	}

	/**
	 * Takes the account off the product parameter that lists (comma-separated) the accounts whose
	 * log reports have not run a first time yet.
	 */
	public static void removeLogReportEntryForFirstTimeRun(String productParam, Long accountId) {
		try {
			String accounts = CommonUtil.getProductParamValue(productParam);
			if (accounts != null) {
				List<String> remaining = new ArrayList<>(List.of(accounts.split(",")));
				remaining.remove(accountId.toString());
				CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), productParam, String.join(",", remaining));
			}
		} catch (Exception e) {
			ReportConstants.logger.log(Level.INFO, "removeLogReportEntryForFirstTimeRun " + productParam, e);
		}
	}
}
