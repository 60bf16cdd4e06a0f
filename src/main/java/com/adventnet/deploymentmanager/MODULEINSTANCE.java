package com.adventnet.deploymentmanager;

/**
 * Column names and one-based positions for the ModuleInstance table, which places a module on a
 * tier component through TCID.
 */
public final class MODULEINSTANCE
{
  private MODULEINSTANCE()
  {
  }

  public static final String TABLE = "ModuleInstance";

  /** <p> Module name.</p>  */
  public static final String MODULENAME = "MODULENAME";

  /** The index position of the column MODULENAME. Module name.*/
  public static final int MODULENAME_IDX = 1;

  /** <p> Foreign key to Tier Component table.</p>  */
  public static final String TCID = "TCID";

  /** The index position of the column TCID. Foreign key to Tier Component table.*/
  public static final int TCID_IDX = 2;

  /** <p> Indicates whether Module Instance has been deployed or not.</p>  */
  public static final String STATUS = "STATUS";

  /** The index position of the column STATUS. Indicates whether Module Instance has been deployed or not.*/
  public static final int STATUS_IDX = 3;

  /**
   * Startup mode of the module instance, as getStartupMode returns it.
   */
  public static final String STARTUP = "STARTUP";

  /** The index position of the column STARTUP.*/
  public static final int STARTUP_IDX = 4;

  /**
   * URL column of the module instance.
   */
  public static final String URL = "URL";

  /** The index position of the column URL.*/
  public static final int URL_IDX = 5;

  /** <p> File Name of the Module Instance.</p>  */
  public static final String FILENAME = "FILENAME";

  /** The index position of the column FILENAME. File Name of the Module Instance.*/
  public static final int FILENAME_IDX = 6;
}
