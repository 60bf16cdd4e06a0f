package com.adventnet.ds.query;

/**
 * Stand-in for the persistence layer's table reference (see README): a table named in a query.
 */
public class Table
{
  private String tableName;

  public Table(String tableName)
  {
    this.tableName = tableName;
  }

  public static Table getTable(String tableName)
  {
    return new Table(tableName);
  }

  public String getTableName()
  {
    return tableName;
  }

  public String toString()
  {
    return tableName;
  }
}
