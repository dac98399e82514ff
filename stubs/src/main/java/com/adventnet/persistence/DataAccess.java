// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.persistence;

import com.adventnet.ds.query.UpdateQuery;

public class DataAccess {

	public static int update(UpdateQuery query) throws DataAccessException {
		return new PersistenceImpl().update(query);
	}
}
