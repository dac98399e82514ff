// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
	final String table;
	final List<Column> selectColumns = new ArrayList<>();
	final List<Column> groupByColumns = new ArrayList<>();
	final List<SortColumn> sortColumns = new ArrayList<>();
	final List<Join> joins = new ArrayList<>();
	Criteria criteria;
	Range range;
	boolean distinct;

	public SelectQueryImpl(Table table) {
		this.table = table.name;
	}

	@Override
	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	@Override
	public void addSelectColumns(List<Column> columns) {
		selectColumns.addAll(columns);
	}

	@Override
	public void addGroupByColumn(Column column) {
		groupByColumns.add(column);
	}

	@Override
	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	@Override
	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	@Override
	public void addSortColumn(SortColumn sortColumn, int position) {
		sortColumns.add(position, sortColumn);
	}

	@Override
	public void addJoin(Join join) {
		joins.add(join);
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public Criteria getCriteria() {
		return criteria;
	}

	@Override
	public void setRange(Range range) {
		this.range = range;
	}

	@Override
	public Object clone() {
		SelectQueryImpl copy = new SelectQueryImpl(Table.getTable(table));
		copy.selectColumns.addAll(selectColumns);
		copy.groupByColumns.addAll(groupByColumns);
		copy.sortColumns.addAll(sortColumns);
		copy.joins.addAll(joins);
		copy.criteria = criteria;
		copy.range = range;
		copy.distinct = distinct;
		return copy;
	}
}
