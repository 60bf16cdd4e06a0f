package com.adventnet.persistence;

/**
 * Stand-in for the persistence layer's checked failure (see README), thrown by every DataAccess call.
 */
public class DataAccessException extends Exception
{
  public DataAccessException(String message)
  {
    super(message);
  }

  public DataAccessException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
