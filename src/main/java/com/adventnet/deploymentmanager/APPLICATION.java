package com.adventnet.deploymentmanager;

/**
 * Column names and one-based column positions for the Application table, keyed by APPLICATIONNAME.
 */
public final class APPLICATION
{
  private APPLICATION()
  {
  }

  /**
   * DEPWEIGHT of an application is the sum of its dependencies' weights plus their count, as
   * computed in the database handler.
   */
  public static final String TABLE = "Application";

  /** <p> Application name</p>  */
  public static final String APPLICATIONNAME = "APPLICATIONNAME";

  /** The index position of the column APPLICATIONNAME. Application name.*/
  public static final int APPLICATIONNAME_IDX = 1;

  /** <p> Application description.</p>  */
  public static final String DESCRIPTION = "DESCRIPTION";

  /** The index position of the column DESCRIPTION. Application description.*/
  public static final int DESCRIPTION_IDX = 2;

  /** <p> URL of the application</p>  */
  public static final String URL = "URL";

  /** The index position of the column URL. URL of the application.*/
  public static final int URL_IDX = 3;

  /** <p> The file name of the application.</p>  */
  public static final String FILENAME = "FILENAME";

  /** The index position of the column FILENAME. The file name of the application.*/
  public static final int FILENAME_IDX = 4;

  /** <p> Loading client modules flag.</p>  */
  public static final String LOADCLIENTMODULES = "LOADCLIENTMODULES";

  /** The index position of the column LOADCLIENTMODULES. Loading client modules flag.*/
  public static final int LOADCLIENTMODULES_IDX = 5;

  /** <p> Status of EAR</p>  */
  public static final String STATUS = "STATUS";

  /** The index position of the column STATUS. Status of EAR.*/
  public static final int STATUS_IDX = 6;

  /**
   * Startup mode of the application, as getStartupMode returns it.
   */
  public static final String STARTUP = "STARTUP";

  /** The index position of the column STARTUP.*/
  public static final int STARTUP_IDX = 7;

  /** <p>  DEPWEIGHT</p>  */
  public static final String DEPWEIGHT = "DEPWEIGHT";

  /** The index position of the column DEPWEIGHT.*/
  public static final int DEPWEIGHT_IDX = 8;
}
