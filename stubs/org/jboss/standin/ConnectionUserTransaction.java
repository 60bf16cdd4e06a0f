package org.jboss.standin;

import com.adventnet.persistence.DataAccess;

import java.io.Serializable;
import java.sql.Connection;

import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Stand-in for the server's transaction manager (see README): a UserTransaction over the one
 * connection of the persistence stand-in. A transaction is active while that connection does not
 * commit by itself. It keeps no state of its own, so the copy that JNDI hands back works the same.
 */
public class ConnectionUserTransaction implements UserTransaction, Serializable
{
  public void begin() throws NotSupportedException, SystemException
  {
    if(getStatus() == Status.STATUS_ACTIVE)
    {
      throw new NotSupportedException("A transaction is already active.");
    }
    try
    {
      connection().setAutoCommit(false);
    }
    catch(Exception ex)
    {
      throw failure(ex);
    }
  }

  public void commit() throws SystemException
  {
    end(true);
  }

  public void rollback() throws SystemException
  {
    end(false);
  }

  public int getStatus() throws SystemException
  {
    try
    {
      return connection().getAutoCommit() ? Status.STATUS_NO_TRANSACTION : Status.STATUS_ACTIVE;
    }
    catch(Exception ex)
    {
      throw failure(ex);
    }
  }

  /**
   * A JTA UserTransaction marks the transaction for rollback here; this stub throws instead.
   */
  public void setRollbackOnly()
  {
    throw new UnsupportedOperationException("setRollbackOnly");
  }

  /**
   * The timeout is ignored, unlike JTA, which applies it to transactions begun later.
   */
  public void setTransactionTimeout(int seconds)
  {
  }

  private void end(boolean commit) throws SystemException
  {
    if(getStatus() != Status.STATUS_ACTIVE)
    {
      throw new IllegalStateException("No transaction is active.");
    }
    try
    {
      Connection connection = connection();
      if(commit)
      {
        connection.commit();
      }
      else
      {
        connection.rollback();
      }
      connection.setAutoCommit(true);
    }
    catch(Exception ex)
    {
      throw failure(ex);
    }
  }

  private static Connection connection() throws Exception
  {
    return DataAccess.getConnection();
  }

  private static SystemException failure(Exception ex)
  {
    SystemException failure = new SystemException(ex.getMessage());
    failure.initCause(ex);
    return failure;
  }
}
