// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery {

	void setCriteria(Criteria criteria);

	/**
	 * The value may be null, or a Column to copy another column.
	 */
	void setUpdateColumn(String column, Object value);

	void addJoin(Join join);

	/**
	 * The live map of columns to set.
	 */
	Map<String, Object> getUpdateColumns();
}
