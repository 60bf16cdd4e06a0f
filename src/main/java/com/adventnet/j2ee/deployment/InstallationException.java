package com.adventnet.j2ee.deployment;

/**
 * Thrown when an application cannot be installed or uninstalled.
 */
public class InstallationException extends Exception {
  /**
   * Carries only a message; callers that wrap another exception pass that exception's message.
   */
  public InstallationException(String message) {
    super(message);
  }
}
