package com.adventnet.deploymentmanager;

/**
 * Column names and one-based column positions for the AppDependency table, where each row links an
 * application to one application it depends on.
 */
public final class APPDEPENDENCY
{
  /**
   * Holds constants only and is never instantiated.
   */
  private APPDEPENDENCY()
  {
  }

  /**
   * Table name as used in queries and row construction.
   */
  public static final String TABLE = "AppDependency";

  /** <p> Application name</p>  */
  public static final String APPLICATIONNAME = "APPLICATIONNAME";

  /** The index position of the column APPLICATIONNAME. Application name.*/
  public static final int APPLICATIONNAME_IDX = 1;

  /** <p> Dependent application name</p>  */
  public static final String DEPAPPLICATIONNAME = "DEPAPPLICATIONNAME";

  /** The index position of the column DEPAPPLICATIONNAME. Dependent application name.*/
  public static final int DEPAPPLICATIONNAME_IDX = 2;

  /** <p> Is shallow dependency.</p>  */
  public static final String SHALLOW = "SHALLOW";

  /** The index position of the column SHALLOW. Is shallow dependency.*/
  public static final int SHALLOW_IDX = 3;

  /** <p> Dependent application index</p>  */
  public static final String DEPINDEX = "DEPINDEX";

  /** The index position of the column DEPINDEX. Dependent application index.*/
  public static final int DEPINDEX_IDX = 4;
}
