// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

	void addSelectColumn(Column column);

	void addSelectColumns(List<Column> columns);

	void addGroupByColumn(Column column);

	void setDistinct(boolean distinct);

	void addSortColumn(SortColumn sortColumn);

	void addSortColumn(SortColumn sortColumn, int position);

	void addJoin(Join join);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void setRange(Range range);

	/**
	 * A copy with its own column, join and sort lists.
	 */
	Object clone();
}
