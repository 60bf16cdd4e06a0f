package com.adventnet.deploymentmanager;

/**
 * Column names and one-based positions for the TierComponent table; host and path are compared
 * with the running server at startup.
 */
public final class TIERCOMPONENT
{
  private TIERCOMPONENT()
  {
  }

  /**
   * Only the first row of this table is read when host and path are checked.
   */
  public static final String TABLE = "TierComponent";

  /** <p> Tier Component Id</p>  */
  public static final String TCID = "TCID";

  /** The index position of the column TCID. Tier Component Id.*/
  public static final int TCID_IDX = 1;

  /** <p> Type of the component. BE - Backend or FE - Frontend.</p>  */
  public static final String TCTYPE = "TCTYPE";

  /** The index position of the column TCTYPE. Type of the component. BE - Backend or FE - Frontend.*/
  public static final int TCTYPE_IDX = 2;

  /** <p> Host whereon tier component is running.</p>  */
  public static final String HOST = "HOST";

  /** The index position of the column HOST. Host whereon tier component is running.*/
  public static final int HOST_IDX = 3;

  /** <p> Path of the tier component.</p>  */
  public static final String PATH = "PATH";

  /** The index position of the column PATH. Path of the tier component.*/
  public static final int PATH_IDX = 4;

  /** <p> Status of the tier component.</p>  */
  public static final String STATUS = "STATUS";

  /** The index position of the column STATUS. Status of the tier component.*/
  public static final int STATUS_IDX = 5;
}
