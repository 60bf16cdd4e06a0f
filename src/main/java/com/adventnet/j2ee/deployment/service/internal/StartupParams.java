package com.adventnet.j2ee.deployment.service.internal;

import java.io.File;

/**
 * The state of the server's start and stop, and the folders the deployment manager works in.
 */
public class StartupParams {
  /**
   * These are plain static fields, shared across this JVM and not synchronized.
   */
  public static boolean serverStarted = false;
  public static boolean shutdownCalled = false;
  public static boolean shutdownBeforeServerStartup = false;

  /**
   * The folder scanned for .eear archives at a cold start.
   */
  public static File directory;

  /**
   * Where each archive is extracted, into a folder named like the archive.
   */
  public static File extractLocation;
}
