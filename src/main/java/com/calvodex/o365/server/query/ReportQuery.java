package com.calvodex.o365.server.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.query.db.DBQueryResult;
import com.calvodex.o365.server.query.es.ESReportQueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A query over the report data, built and run through a QueryBuilder.
 */
public class ReportQuery {

	private String baseTable;
	private final List<DBColumn> selectColumns = new ArrayList<>();
	protected final QueryBuilder queryBuilder;

	public ReportQuery(QueryBuilder queryBuilder) {
		this.queryBuilder = queryBuilder;
	}

	public void setBaseTable(String baseTable) {
		this.baseTable = baseTable;
		queryBuilder.setBaseTable(baseTable);
	}

	public String getBaseTable() {
		return baseTable;
	}

	public void setCriteria(Criteria criteria) {
		queryBuilder.setCriteria(criteria);
	}

	public void addSelectColumn(DBColumn column) {
		selectColumns.add(column);
		queryBuilder.addSelectColumns(List.of(column));
	}

	/**
	 * The columns selected; with none asked for, those of the base table, each under its name.
	 */
	public List<DBColumn> getSelectColumns() throws SQLException {
		if (selectColumns.isEmpty()) {
			for (ColumnDefinition column : MetaDataUtil.getTableDefinitionByName(baseTable).getColumnList()) {
				addSelectColumn(DBColumn.getColumn(baseTable, column.getColumnName()));
			}
		}
		return selectColumns;
	}

	public void addSortColumn(DBColumn column) {
		queryBuilder.addSortColumns(List.of(column));
	}

	/**
	 * From the row at startIndex (0 the first), fetchRowCount rows.
	 */
	public void setRange(int startIndex, int fetchRowCount) {
		queryBuilder.setRange(startIndex, fetchRowCount);
	}

	/**
	 * Runs the query in the database, or as a search of the index; a failure is thrown unchecked.
	 */
	public QueryResult execute() {
		try {
			List<DBColumn> columns = getSelectColumns();
			Object query = queryBuilder.getQuery(this);
			return query instanceof JSONObject ? new QueryResult(ESReportQueryBuilder.getIndex(this), (JSONObject) query) : new DBQueryResult(query, columns);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * The result of the query in the search index, which holds the report data when it is
	 * enabled.
	 */
	public QueryResult getQueryResult() {
		return new QueryResult();
	}

	@Override
	public String toString() {
		return queryBuilder.getQueryAsString(this);
	}
}
