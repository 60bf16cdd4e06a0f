package com.adventnet.persistence;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the persistence layer's row (see README): the values of one row of a table by column
 * name, and the values it had when it was last read from or written to the database.
 */
public class Row
{
  private String tableName;
  private Map values = new HashMap();
  private Map originalValues = new HashMap();

  public Row(String tableName)
  {
    this.tableName = tableName;
  }

  public String getTableName()
  {
    return tableName;
  }

  public void set(String columnName, Object value)
  {
    values.put(columnName.toUpperCase(), value);
  }

  public Object get(String columnName)
  {
    return values.get(columnName.toUpperCase());
  }

  /**
   * The value at a one-based position, in the table's column order.
   */
  public Object get(int index)
  {
    try
    {
      return get((String) DataAccess.getColumnNames(tableName).get(index - 1));
    }
    catch(DataAccessException ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }

  public Object getOriginalValue(String columnName)
  {
    return originalValues.get(columnName.toUpperCase());
  }

  boolean has(String columnName)
  {
    return values.containsKey(columnName);
  }

  void stored()
  {
    originalValues = new HashMap(values);
  }

  public String toString()
  {
    return tableName + values;
  }
}
