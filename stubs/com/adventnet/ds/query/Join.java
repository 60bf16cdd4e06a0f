package com.adventnet.ds.query;

/**
 * Stand-in for the persistence layer's join (see README): the referenced table joined to the base
 * table on pairs of columns; type 1 is a left join, 2 an inner join.
 */
public class Join
{
  private String baseTableName;
  private String referencedTableName;
  private String[] baseColumns;
  private String[] referencedColumns;
  private int type;

  public Join(String baseTableName, String referencedTableName, String[] baseColumns, String[] referencedColumns, int type)
  {
    this.baseTableName = baseTableName;
    this.referencedTableName = referencedTableName;
    this.baseColumns = baseColumns;
    this.referencedColumns = referencedColumns;
    this.type = type;
  }

  public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int type)
  {
    this(baseTable.getTableName(), referencedTable.getTableName(), baseColumns, referencedColumns, type);
  }

  public String getReferencedTableName()
  {
    return referencedTableName;
  }

  public String toSQL()
  {
    StringBuffer sql = new StringBuffer(type == 1 ? " LEFT JOIN " : " INNER JOIN ");
    sql.append(referencedTableName).append(" ON ");
    for(int i = 0; i < baseColumns.length; i++)
    {
      if(i > 0)
      {
        sql.append(" AND ");
      }
      sql.append(baseTableName + "." + baseColumns[i] + " = " + referencedTableName + "." + referencedColumns[i]);
    }
    return sql.toString();
  }
}
