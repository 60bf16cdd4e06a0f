package com.adventnet.deploymentmanager;

/**
 * Column names and one-based column positions for the Module table; each module belongs to one
 * application through APPLICATIONNAME.
 */
public final class MODULE
{
  private MODULE()
  {
  }

  /**
   * Module names must be unique across all applications, since installation rejects a name already
   * present.
   */
  public static final String TABLE = "Module";

  /** <p> Module name.</p>  */
  public static final String MODULENAME = "MODULENAME";

  /** The index position of the column MODULENAME. Module name.*/
  public static final int MODULENAME_IDX = 1;

  /** <p> Module description.</p>  */
  public static final String DESCRIPTION = "DESCRIPTION";

  /** The index position of the column DESCRIPTION. Module description.*/
  public static final int DESCRIPTION_IDX = 2;

  /** <p> This foreign key points to application name.</p>  */
  public static final String APPLICATIONNAME = "APPLICATIONNAME";

  /** The index position of the column APPLICATIONNAME. This foreign key points to application name.*/
  public static final int APPLICATIONNAME_IDX = 3;

  /** <p> Directory containing the module files.</p>  */
  public static final String EARFILE = "EARFILE";

  /** The index position of the column EARFILE. Directory containing the module files.*/
  public static final int EARFILE_IDX = 4;

  /** <p> Module index</p>  */
  public static final String MODULEINDEX = "MODULEINDEX";

  /** The index position of the column MODULEINDEX. Module index.*/
  public static final int MODULEINDEX_IDX = 5;
}
