/*
 * Collects the parts of a report query that ReportQuery passes in (base table, joins, select,
 * group, sort columns, criteria, range) and builds a fresh SelectQuery from them on each getQuery
 * call. The count query uses the same table, joins and criteria, but no sort, groups or range.
 * getQueryAsString renders the built query as SQL. Joins, select and sort columns accumulate over
 * calls, while group columns, criteria and range replace what was set before.
 */
package com.calvodex.o365.server.query.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.query.QueryBuilder;
import com.calvodex.o365.server.query.ReportQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a report query as a database query. A query with a range sorts its rows by the base
 * table's primary key last, so that its pages hold each row once.
 */
public class DBReportQueryBuilder implements QueryBuilder {

	private String baseTable;
	private final List<Join> joins = new ArrayList<>();
	private final List<DBColumn> selectColumns = new ArrayList<>(), groupBy = new ArrayList<>(), sortColumns = new ArrayList<>();
	private Criteria criteria;
	private Range range;

	@Override
	public Object getQuery(ReportQuery query) {
		// The query argument is not read; the result comes only from the state set through the
		// setters.
		SelectQuery select = new SelectQueryImpl(Table.getTable(baseTable));
		joins.forEach(select::addJoin);
		selectColumns.forEach(select::addSelectColumn);
		select.setCriteria(criteria);
		groupBy.forEach(select::addGroupByColumn);
		// The caller's sort columns are added before the primary key columns, so the key only
		// orders rows that they rank equal.
		sortColumns.forEach(column -> select.addSortColumn(new SortColumn(column, column.isSortAsc())));
		if (range != null) {
			try {
				for (String key : MetaDataUtil.getTableDefinitionByName(baseTable).getPrimaryKey()) {
					select.addSortColumn(new SortColumn(Column.getColumn(baseTable, key), true));
				}
			} catch (Exception e) {
				// getQuery declares no checked exception, so a failure reading the table
				// definition is thrown unchecked.
				throw new IllegalStateException(e.getMessage(), e);
			}
			select.setRange(range);
		}
		return select;
	}

	@Override
	public String getQueryAsString(ReportQuery query) {
		try {
			return RelationalAPI.getInstance().getSelectSQL((SelectQuery) getQuery(query));
		} catch (Exception e) {
			// Gives the exception's text in place of SQL, so rendering a query for a log never
			// throws.
			return e.toString();
		}
	}

	/**
	 * The query counting the rows of the query.
	 */
	@Override
	public Object getCountQuery(ReportQuery query) {
		SelectQuery count = new SelectQueryImpl(Table.getTable(baseTable));
		joins.forEach(count::addJoin);
		count.setCriteria(criteria);
		// COUNT(*) is the only column, and no range is set, so it counts every row the joins and
		// criteria allow, not one page.
		count.addSelectColumn(Column.getColumn(null, "*").count());
		return count;
	}

	@Override
	public void setBaseTable(String baseTable) {
		this.baseTable = baseTable;
	}

	@Override
	public void addJoin(List<Join> joins) {
		this.joins.addAll(joins);
	}

	@Override
	public void addSelectColumns(List<DBColumn> selectColumns) {
		this.selectColumns.addAll(selectColumns);
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public void setGroupByColumns(List<DBColumn> groupBy) {
		// Unlike the add methods, this replaces the groups set before.
		this.groupBy.clear();
		this.groupBy.addAll(groupBy);
	}

	@Override
	public void addSortColumns(List<DBColumn> sortColumns) {
		this.sortColumns.addAll(sortColumns);
	}

	/**
	 * startIndex 20 and fetchRowCount 10 give Range(21, 10), the same ten rows as indexes 20 to
	 * 29.
	 */
	@Override
	public void setRange(int startIndex, int fetchRowCount) {
		// A Range counts rows from 1.
		range = new Range(startIndex + 1, fetchRowCount);
	}
}
