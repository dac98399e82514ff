// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;

import java.util.Iterator;

/**
 * Rows of one or more tables, with the rows added, changed and deleted since they were read.
 */
public interface DataObject {

	boolean isEmpty();

	/**
	 * Null when the table has no row here.
	 */
	Row getFirstRow(String table);

	Row getRow(String table);

	Row getRow(String table, Criteria criteria);

	/**
	 * The row of table linked to joinedRow by a foreign key, either way.
	 */
	Row getRow(String table, Row joinedRow) throws DataAccessException;

	Iterator<Row> getRows(String table);

	Iterator<Row> getRows(String table, Criteria criteria);

	void addRow(Row row);

	void updateRow(Row row);

	void deleteRow(Row row);

	void deleteRows(String table, Criteria criteria);

	void sortRows(String table, SortColumn[] sortColumns);
}
