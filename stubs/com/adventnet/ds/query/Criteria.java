package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the persistence layer's condition (see README): a column compared with a value, or two
 * conditions joined by AND or OR. It renders itself as SQL whose values are bound as parameters, and
 * tests a row in memory for DataObject.getRows.
 */
public class Criteria
{
  private static final int NOT_EQUAL = 1;
  private static final int IN = 8;

  private Column column;
  private Object value;
  private int comparator;

  private Criteria left;
  private String operator;
  private Criteria right;

  /**
   * Comparator 0 is equal, 1 not equal (with a null value: IS NOT NULL), 8 in, the value then being an
   * array.
   */
  public Criteria(Column column, Object value, int comparator)
  {
    this.column = column;
    this.value = value;
    this.comparator = comparator;
  }

  private Criteria(Criteria left, String operator, Criteria right)
  {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  public Criteria and(Criteria criteria)
  {
    return new Criteria(this, "AND", criteria);
  }

  public Criteria or(Criteria criteria)
  {
    return new Criteria(this, "OR", criteria);
  }

  /**
   * The table of the first compared column; DataAccess.delete(Criteria) deletes from it.
   */
  public String getTableName()
  {
    return operator == null ? column.getTableAlias() : left.getTableName();
  }

  /**
   * The condition as SQL; each value is added to params and stands as a "?".
   */
  public String toSQL(List params)
  {
    if(operator != null)
    {
      return "(" + left.toSQL(params) + " " + operator + " " + right.toSQL(params) + ")";
    }
    if(comparator == IN)
    {
      Object[] values = (Object[]) value;
      StringBuffer sql = new StringBuffer(column + " IN (");
      for(int i = 0; i < values.length; i++)
      {
        sql.append(i == 0 ? "?" : ", ?");
        params.add(values[i]);
      }
      return sql.append(")").toString();
    }
    if(value == null)
    {
      return column + (comparator == NOT_EQUAL ? " IS NOT NULL" : " IS NULL");
    }
    params.add(value);
    return column + (comparator == NOT_EQUAL ? " <> ?" : " = ?");
  }

  public boolean matches(Row row)
  {
    if(operator != null)
    {
      return operator.equals("AND") ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
    }
    Object actual = row.get(column.getColumnName());
    if(comparator == IN)
    {
      return Arrays.asList((Object[]) value).contains(actual);
    }
    boolean equal = value == null ? actual == null : value.equals(actual);
    return comparator == NOT_EQUAL ? !equal : equal;
  }

  public String toString()
  {
    if(operator != null)
    {
      return "(" + left + " " + operator + " " + right + ")";
    }
    Object shown = comparator == IN ? Arrays.asList((Object[]) value) : value;
    return column + (comparator == IN ? " IN " : comparator == NOT_EQUAL ? " <> " : " = ") + shown;
  }
}
