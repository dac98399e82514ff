// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.ds.query;

public interface DeleteQuery {

	void setCriteria(Criteria criteria);
}
