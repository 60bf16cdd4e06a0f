package com.adventnet.j2ee.deployment.service.internal;

import java.util.List;

/**
 * An application named in an archive's descriptor, with the applications it depends on.
 */
public class Dependable {
  private String name;

  /**
   * The Dependent applications this one depends on.
   */
  public List dependents;

  /**
   * The list is stored as given, so later changes by the caller show up here.
   */
  public Dependable(String name, List dependents) {
    this.name = name;
    this.dependents = dependents;
  }

  public String getName() {
    return name;
  }
}
