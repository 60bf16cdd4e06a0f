package com.adventnet.deploymentmanager;

/**
 * Column names and one-based positions for the ModuleTier table, naming the tier a module runs on.
 */
public final class MODULETIER
{
  private MODULETIER()
  {
  }

  public static final String TABLE = "ModuleTier";

  /** <p> Module Name.</p>  */
  public static final String MODULENAME = "MODULENAME";

  /** The index position of the column MODULENAME. Module Name.*/
  public static final int MODULENAME_IDX = 1;

  /** <p> Tier name</p>  */
  public static final String TIERNAME = "TIERNAME";

  /** The index position of the column TIERNAME. Tier name.*/
  public static final int TIERNAME_IDX = 2;
}
