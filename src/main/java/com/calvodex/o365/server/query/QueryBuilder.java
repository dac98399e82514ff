/*
 * Declares how a ReportQuery becomes an executable query object, its string form or a count query.
 * The setters gather the table, joins, columns, criteria, grouping, sorting and range that the
 * built query uses.
 */
package com.calvodex.o365.server.query;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.o365.server.db.DBColumn;

import java.util.List;

public interface QueryBuilder {

    Object getQuery(ReportQuery query);

    String getQueryAsString(ReportQuery query);

    Object getCountQuery(ReportQuery query);

    public void setBaseTable(String baseTable);

    public void addJoin(List<Join> joins);

    public void addSelectColumns(List<DBColumn> selectColumns);

    public void setCriteria(Criteria criteria);

    public void setGroupByColumns(List<DBColumn> groupBy);

    public void addSortColumns(List<DBColumn> sortColumns);

    public void setRange(int startIndex, int fetchRowCount);

}
