package com.adventnet.deploymentmanager;

/**
 * Column names and one-based positions for the ModuleContext table, pairing a module with its web
 * context.
 */
public final class MODULECONTEXT
{
  private MODULECONTEXT()
  {
  }

  public static final String TABLE = "ModuleContext";

  /** <p> Module Name.</p>  */
  public static final String MODULENAME = "MODULENAME";

  /** The index position of the column MODULENAME. Module Name.*/
  public static final int MODULENAME_IDX = 1;

  /** <p> Web Context</p>  */
  public static final String CONTEXT = "CONTEXT";

  /** The index position of the column CONTEXT. Web Context.*/
  public static final int CONTEXT_IDX = 2;
}
