package com.adventnet.j2ee.deployment.service.internal;

/**
 * An application that another one depends on.
 */
public class Dependent {
  private String name;

  public Dependent(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * Returns the plain name, so a printed list of dependents shows only the names.
   */
  public String toString() {
    return name;
  }
}
