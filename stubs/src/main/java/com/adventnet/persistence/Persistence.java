// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.util.List;

public interface Persistence {

	/**
	 * The table's rows that match; all rows when criteria is null.
	 */
	DataObject get(String table, Criteria criteria) throws DataAccessException;

	/**
	 * The tables joined along their foreign keys; each table's distinct rows.
	 */
	DataObject get(List<String> tables, Criteria criteria) throws DataAccessException;

	/**
	 * As get(tables, criteria), with optionalTables left-joined.
	 */
	DataObject get(List<String> tables, List<String> optionalTables, Criteria criteria) throws DataAccessException;

	/**
	 * Each result row split into Rows of the tables whose columns it selects, one Row per primary key.
	 */
	DataObject get(SelectQuery query) throws DataAccessException;

	/**
	 * Inserts the added rows; values the table fills (sequences, defaults) are written back into them.
	 */
	DataObject add(DataObject dataObject) throws DataAccessException;

	/**
	 * Deletes the deleted rows, inserts the added ones and updates the changed columns of the
	 * changed ones, by primary key.
	 */
	DataObject update(DataObject dataObject) throws DataAccessException;

	int update(UpdateQuery query) throws DataAccessException;

	int delete(Criteria criteria) throws DataAccessException;

	int delete(DeleteQuery query) throws DataAccessException;

	DataObject constructDataObject();
}
