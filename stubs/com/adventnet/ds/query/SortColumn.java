package com.adventnet.ds.query;

/**
 * Stand-in for the persistence layer's sort order (see README): one column, ascending or descending.
 */
public class SortColumn
{
  private Column column;
  private boolean ascending;

  public SortColumn(Column column, boolean ascending)
  {
    this.column = column;
    this.ascending = ascending;
  }

  public String toString()
  {
    return column + (ascending ? " ASC" : " DESC");
  }
}
