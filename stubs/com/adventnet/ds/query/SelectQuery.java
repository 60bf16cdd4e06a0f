package com.adventnet.ds.query;

/**
 * Stand-in for the persistence layer's query (see README).
 */
public interface SelectQuery
{
  void addSelectColumn(Column column);

  void addJoin(Join join);

  void setCriteria(Criteria criteria);

  void addSortColumn(SortColumn sortColumn);
}
