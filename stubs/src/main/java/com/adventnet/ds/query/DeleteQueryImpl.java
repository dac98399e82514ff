// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.ds.query;

public class DeleteQueryImpl implements DeleteQuery {
	final String table;
	Criteria criteria;

	public DeleteQueryImpl(String table) {
		this.table = table;
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}
}
