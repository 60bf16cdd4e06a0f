package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the persistence layer's set of rows (see README): rows of one or more tables, in the
 * order they were added or read, and the rows marked for DataAccess.update.
 */
public class DataObject
{
  private List rows = new ArrayList();
  private List updatedRows = new ArrayList();

  public void addRow(Row row)
  {
    rows.add(row);
  }

  public void updateRow(Row row)
  {
    if(!updatedRows.contains(row))
    {
      updatedRows.add(row);
    }
  }

  public Iterator getRows(String tableName)
  {
    List found = new ArrayList();
    for(Iterator it = rows.iterator(); it.hasNext();)
    {
      Row row = (Row) it.next();
      if(row.getTableName().equalsIgnoreCase(tableName))
      {
        found.add(row);
      }
    }
    return found.iterator();
  }

  public Iterator getRows(String tableName, Criteria criteria)
  {
    List found = new ArrayList();
    for(Iterator it = getRows(tableName); it.hasNext();)
    {
      Row row = (Row) it.next();
      if(criteria.matches(row))
      {
        found.add(row);
      }
    }
    return found.iterator();
  }

  /**
   * The rows of the table that belong with the given row: those holding the same values in the given
   * row's primary-key columns that the table has, such as the ModuleTier rows of a Module row.
   */
  public Iterator getRows(String tableName, Row row) throws DataAccessException
  {
    List keys = new ArrayList(DataAccess.getPrimaryKey(row.getTableName()));
    keys.retainAll(DataAccess.getColumnNames(tableName));
    List found = new ArrayList();
    for(Iterator it = getRows(tableName); it.hasNext();)
    {
      Row candidate = (Row) it.next();
      boolean belongs = true;
      for(Iterator k = keys.iterator(); k.hasNext();)
      {
        String key = (String) k.next();
        Object value = row.get(key);
        belongs = belongs && value != null && value.equals(candidate.get(key));
      }
      if(belongs)
      {
        found.add(candidate);
      }
    }
    return found.iterator();
  }

  public Row getFirstRow(String tableName) throws DataAccessException
  {
    Row row = getRow(tableName);
    if(row == null)
    {
      throw new DataAccessException("No row of table " + tableName);
    }
    return row;
  }

  public Row getRow(String tableName)
  {
    Iterator it = getRows(tableName);
    return it.hasNext() ? (Row) it.next() : null;
  }

  public Iterator get(String tableName, String columnName)
  {
    List found = new ArrayList();
    for(Iterator it = getRows(tableName); it.hasNext();)
    {
      found.add(((Row) it.next()).get(columnName));
    }
    return found.iterator();
  }

  public Object getFirstValue(String tableName, String columnName)
  {
    Row row = getRow(tableName);
    return row == null ? null : row.get(columnName);
  }

  List getAllRows()
  {
    return rows;
  }

  List getUpdatedRows()
  {
    return updatedRows;
  }

  public String toString()
  {
    return rows.toString();
  }
}
