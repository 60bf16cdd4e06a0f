package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * An application row with its modules and this tier's module instances.
 */
public class VOWrapper {
  public Row appvo;
  public DataObject modulesAndInstances;

  public VOWrapper(Row appvo, DataObject modulesAndInstances) {
    this.appvo = appvo;
    this.modulesAndInstances = modulesAndInstances;
  }

  public String toString() {
    // A null appvo throws here. modulesAndInstances may be null, as the stop paths pass it.
    return "VOWrapper:" + appvo.get("APPLICATIONNAME");
  }
}
