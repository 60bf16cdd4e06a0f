package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the persistence layer's query (see README): a base table, its joins, the selected
 * columns, one criteria and the sort columns. DataAccess selects every column of each table that has a
 * selected column.
 */
public class SelectQueryImpl implements SelectQuery
{
  private Table table;
  private List selectColumns = new ArrayList();
  private List joins = new ArrayList();
  private Criteria criteria;
  private List sortColumns = new ArrayList();

  public SelectQueryImpl(Table table)
  {
    this.table = table;
  }

  public void addSelectColumn(Column column)
  {
    selectColumns.add(column);
  }

  public void addJoin(Join join)
  {
    joins.add(join);
  }

  public void setCriteria(Criteria criteria)
  {
    this.criteria = criteria;
  }

  public void addSortColumn(SortColumn sortColumn)
  {
    sortColumns.add(sortColumn);
  }

  /**
   * The base table first, then each joined table, in the order of the joins.
   */
  public List getTableNames()
  {
    List names = new ArrayList();
    names.add(table.getTableName());
    for(Iterator it = joins.iterator(); it.hasNext();)
    {
      names.add(((Join) it.next()).getReferencedTableName());
    }
    return names;
  }

  /**
   * The tables of the selected columns, in the order of the query's tables; a column without a table
   * selects them all.
   */
  public List getSelectedTableNames()
  {
    List selected = new ArrayList();
    for(Iterator it = getTableNames().iterator(); it.hasNext();)
    {
      String name = (String) it.next();
      for(Iterator cols = selectColumns.iterator(); cols.hasNext();)
      {
        String columnTable = ((Column) cols.next()).getTableAlias();
        if(columnTable == null || columnTable.equalsIgnoreCase(name))
        {
          selected.add(name);
          break;
        }
      }
    }
    return selected;
  }

  /**
   * FROM, the joins, WHERE and ORDER BY; the criteria's values are added to params.
   */
  public String toSQL(List params)
  {
    StringBuffer sql = new StringBuffer(" FROM " + table.getTableName());
    for(Iterator it = joins.iterator(); it.hasNext();)
    {
      sql.append(((Join) it.next()).toSQL());
    }
    if(criteria != null)
    {
      sql.append(" WHERE ").append(criteria.toSQL(params));
    }
    for(int i = 0; i < sortColumns.size(); i++)
    {
      sql.append(i == 0 ? " ORDER BY " : ", ").append(sortColumns.get(i));
    }
    return sql.toString();
  }

  public String toString()
  {
    List params = new ArrayList();
    String sql = "SELECT " + selectColumns + toSQL(params);
    return params.isEmpty() ? sql : sql + " " + params;
  }
}
