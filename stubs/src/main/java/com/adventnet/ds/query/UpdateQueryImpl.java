// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
	final String table;
	final Map<String, Object> updateColumns = new LinkedHashMap<>();
	final List<Join> joins = new ArrayList<>();
	Criteria criteria;

	public UpdateQueryImpl(String table) {
		this.table = table;
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public void setUpdateColumn(String column, Object value) {
		updateColumns.put(column, value);
	}

	@Override
	public void addJoin(Join join) {
		joins.add(join);
	}

	@Override
	public Map<String, Object> getUpdateColumns() {
		return updateColumns;
	}
}
