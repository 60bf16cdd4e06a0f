package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the persistence layer's data access (see README), over an H2 database through JDBC
 * with every value bound as a parameter. The database URL is the system property deployment.db.url
 * (an in-memory database when unset); the schema deployment-manager.sql is run on the first connection.
 * All calls share one connection; the UserTransaction of the server stand-in begins and ends
 * transactions on it.
 */
public class DataAccess
{
  public static final String URL_PROPERTY = "deployment.db.url";

  private static Connection connection;
  private static Map columnNames = new HashMap();
  private static Map primaryKeys = new HashMap();

  private DataAccess()
  {
  }

  public static synchronized Connection getConnection() throws DataAccessException
  {
    try
    {
      if(connection == null)
      {
        connection = DriverManager.getConnection(System.getProperty(URL_PROPERTY, "jdbc:h2:mem:deployment;DB_CLOSE_DELAY=-1"));
        connection.createStatement().execute("RUNSCRIPT FROM 'classpath:/deployment-manager.sql'");
      }
      return connection;
    }
    catch(SQLException ex)
    {
      throw new DataAccessException(ex.getMessage(), ex);
    }
  }

  public static DataObject constructDataObject()
  {
    return new DataObject();
  }

  public static synchronized DataObject add(DataObject dataObject) throws DataAccessException
  {
    for(Iterator it = dataObject.getAllRows().iterator(); it.hasNext();)
    {
      Row row = (Row) it.next();
      List params = new ArrayList();
      StringBuffer columns = new StringBuffer();
      StringBuffer marks = new StringBuffer();
      for(Iterator c = getColumnNames(row.getTableName()).iterator(); c.hasNext();)
      {
        String column = (String) c.next();
        if(row.has(column))
        {
          columns.append(params.isEmpty() ? "" : ", ").append(column);
          marks.append(params.isEmpty() ? "?" : ", ?");
          params.add(row.get(column));
        }
      }
      execute("INSERT INTO " + row.getTableName() + " (" + columns + ") VALUES (" + marks + ")", params);
      row.stored();
    }
    return dataObject;
  }

  /**
   * Writes the rows marked with DataObject.updateRow, found by the primary key they were read with.
   */
  public static synchronized DataObject update(DataObject dataObject) throws DataAccessException
  {
    for(Iterator it = dataObject.getUpdatedRows().iterator(); it.hasNext();)
    {
      Row row = (Row) it.next();
      List keys = getPrimaryKey(row.getTableName());
      List params = new ArrayList();
      StringBuffer sql = new StringBuffer("UPDATE " + row.getTableName() + " SET ");
      for(Iterator c = getColumnNames(row.getTableName()).iterator(); c.hasNext();)
      {
        String column = (String) c.next();
        if(row.has(column))
        {
          sql.append(params.isEmpty() ? "" : ", ").append(column).append(" = ?");
          params.add(row.get(column));
        }
      }
      sql.append(" WHERE ");
      for(int i = 0; i < keys.size(); i++)
      {
        String key = (String) keys.get(i);
        sql.append(i == 0 ? "" : " AND ").append(key).append(" = ?");
        params.add(row.getOriginalValue(key) != null ? row.getOriginalValue(key) : row.get(key));
      }
      execute(sql.toString(), params);
      row.stored();
    }
    dataObject.getUpdatedRows().clear();
    return dataObject;
  }

  public static synchronized void delete(Row row) throws DataAccessException
  {
    List params = new ArrayList();
    execute("DELETE FROM " + row.getTableName() + keyCondition(row, params), params);
  }

  public static synchronized void delete(Criteria criteria) throws DataAccessException
  {
    List params = new ArrayList();
    execute("DELETE FROM " + criteria.getTableName() + " WHERE " + criteria.toSQL(params), params);
  }

  /**
   * The row of the table with the given row's primary key, in a DataObject that is empty when there
   * is none.
   */
  public static synchronized DataObject get(String tableName, Row row) throws DataAccessException
  {
    List params = new ArrayList();
    return read(selectList(single(tableName)) + " FROM " + tableName + keyCondition(row, params), params, single(tableName), new DataObject());
  }

  public static synchronized DataObject get(String tableName, Criteria criteria) throws DataAccessException
  {
    List params = new ArrayList();
    return read(selectList(single(tableName)) + " FROM " + tableName + " WHERE " + criteria.toSQL(params), params, single(tableName), new DataObject());
  }

  /**
   * One row per table and primary key, in the query's order; a left-joined table without a match
   * gives no row.
   */
  public static synchronized DataObject get(SelectQuery query) throws DataAccessException
  {
    SelectQueryImpl impl = (SelectQueryImpl) query;
    List tables = impl.getSelectedTableNames();
    List params = new ArrayList();
    return read(selectList(tables) + impl.toSQL(params), params, tables, new DataObject());
  }

  /**
   * The rows of each table found by the primary keys of the key rows.
   */
  public static synchronized DataObject get(List tableNames, List keyRows) throws DataAccessException
  {
    DataObject dataObject = new DataObject();
    for(Iterator t = tableNames.iterator(); t.hasNext();)
    {
      String tableName = (String) t.next();
      for(Iterator k = keyRows.iterator(); k.hasNext();)
      {
        Row key = (Row) k.next();
        Row keyOfTable = new Row(tableName);
        for(Iterator c = getPrimaryKey(tableName).iterator(); c.hasNext();)
        {
          String column = (String) c.next();
          keyOfTable.set(column, key.get(column));
        }
        List params = new ArrayList();
        read(selectList(single(tableName)) + " FROM " + tableName + keyCondition(keyOfTable, params), params, single(tableName), dataObject);
      }
    }
    return dataObject;
  }

  static synchronized List getColumnNames(String tableName) throws DataAccessException
  {
    return metaData(columnNames, tableName, false);
  }

  static synchronized List getPrimaryKey(String tableName) throws DataAccessException
  {
    return metaData(primaryKeys, tableName, true);
  }

  private static List metaData(Map cache, String tableName, boolean keys) throws DataAccessException
  {
    String name = tableName.toUpperCase();
    List names = (List) cache.get(name);
    if(names != null)
    {
      return names;
    }
    try
    {
      names = new ArrayList();
      DatabaseMetaData md = getConnection().getMetaData();
      ResultSet rs = keys ? md.getPrimaryKeys(null, null, name) : md.getColumns(null, null, name, null);
      while(rs.next())
      {
        names.add(rs.getString("COLUMN_NAME"));
      }
      rs.close();
      cache.put(name, names);
      return names;
    }
    catch(SQLException ex)
    {
      throw new DataAccessException(ex.getMessage(), ex);
    }
  }

  private static List single(String tableName)
  {
    List tables = new ArrayList();
    tables.add(tableName);
    return tables;
  }

  private static String selectList(List tables) throws DataAccessException
  {
    StringBuffer sql = new StringBuffer("SELECT ");
    for(int t = 0; t < tables.size(); t++)
    {
      List columns = getColumnNames((String) tables.get(t));
      for(int c = 0; c < columns.size(); c++)
      {
        sql.append(t + c == 0 ? "" : ", ").append(tables.get(t) + "." + columns.get(c));
      }
    }
    return sql.toString();
  }

  private static String keyCondition(Row row, List params) throws DataAccessException
  {
    StringBuffer sql = new StringBuffer(" WHERE ");
    List keys = getPrimaryKey(row.getTableName());
    for(int i = 0; i < keys.size(); i++)
    {
      sql.append(i == 0 ? "" : " AND ").append(keys.get(i)).append(" = ?");
      params.add(row.get((String) keys.get(i)));
    }
    return sql.toString();
  }

  private static DataObject read(String sql, List params, List tables, DataObject dataObject) throws DataAccessException
  {
    try
    {
      PreparedStatement ps = prepare(sql, params);
      ResultSet rs = ps.executeQuery();
      Set seen = new HashSet();
      while(rs.next())
      {
        int position = 1;
        for(Iterator t = tables.iterator(); t.hasNext();)
        {
          String tableName = (String) t.next();
          Row row = new Row(tableName);
          for(Iterator c = getColumnNames(tableName).iterator(); c.hasNext();)
          {
            row.set((String) c.next(), rs.getObject(position++));
          }
          List key = new ArrayList();
          key.add(tableName.toUpperCase());
          boolean matched = false;
          for(Iterator k = getPrimaryKey(tableName).iterator(); k.hasNext();)
          {
            Object value = row.get((String) k.next());
            matched = matched || value != null;
            key.add(value);
          }
          if(matched && seen.add(key))
          {
            row.stored();
            dataObject.addRow(row);
          }
        }
      }
      ps.close();
      return dataObject;
    }
    catch(SQLException ex)
    {
      throw new DataAccessException(ex.getMessage() + " in " + sql, ex);
    }
  }

  private static void execute(String sql, List params) throws DataAccessException
  {
    try
    {
      PreparedStatement ps = prepare(sql, params);
      ps.executeUpdate();
      ps.close();
    }
    catch(SQLException ex)
    {
      throw new DataAccessException(ex.getMessage(), ex);
    }
  }

  private static PreparedStatement prepare(String sql, List params) throws SQLException, DataAccessException
  {
    PreparedStatement ps = getConnection().prepareStatement(sql);
    for(int i = 0; i < params.size(); i++)
    {
      ps.setObject(i + 1, params.get(i));
    }
    return ps;
  }
}
