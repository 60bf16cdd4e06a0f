package com.adventnet.j2ee.deployment;

/**
 * Thrown when an application cannot be deployed, undeployed or looked up.
 */
public class DeploymentException extends Exception {
  public DeploymentException(String message) {
    super(message);
  }

  /**
   * The cause must not be null, since its message becomes this exception's message.
   */
  public DeploymentException(Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
