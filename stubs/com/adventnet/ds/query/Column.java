package com.adventnet.ds.query;

/**
 * Stand-in for the persistence layer's column reference (see README). The name "*" stands for every
 * column of its table, and with no table for every column of the query's tables.
 */
public class Column
{
  private String tableName;
  private String columnName;

  public Column(String tableName, String columnName)
  {
    this.tableName = tableName;
    this.columnName = columnName;
  }

  public static Column getColumn(String tableName, String columnName)
  {
    return new Column(tableName, columnName);
  }

  public String getTableAlias()
  {
    return tableName;
  }

  public String getColumnName()
  {
    return columnName;
  }

  public String toString()
  {
    return tableName == null ? columnName : tableName + "." + columnName;
  }
}
