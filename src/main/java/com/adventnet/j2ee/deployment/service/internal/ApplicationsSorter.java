package com.adventnet.j2ee.deployment.service.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Orders the archives found at a cold start so that each application comes after the applications
 * it depends on.
 */
public class ApplicationsSorter {
  /**
   * Reads each archive's name and dependencies from its descriptor root, weighs it as
   * DataBaseHandler.getAddedWeights weighs DEPWEIGHT, and sorts the list by weight, lightest first. A
   * dependency weighs less than what depends on it, so it comes first.
   */
  public void sort(List deployableObjects) throws Exception {
    Map byName = new HashMap();
    Iterator it = deployableObjects.iterator();
    while (it.hasNext()) {
      DeployableObject dobj = (DeployableObject) it.next();
      Element root = dobj.getElement();
      List dependents = new ArrayList();
      NodeList dependencies = root.getElementsByTagName("dependency");
      for (int i = 0; i < dependencies.getLength(); i++) {
        dependents.add(new Dependent(((Element) dependencies.item(i)).getAttribute("name")));
      }
      dobj.setDependable(new Dependable(root.getAttribute("name"), dependents));
      // An archive with a name that is already in the map replaces the earlier archive.
      byName.put(dobj.getDependable().getName(), dobj);
    }
    it = deployableObjects.iterator();
    while (it.hasNext()) {
      DeployableObject dobj = (DeployableObject) it.next();
      dobj.numberOfDependents = getWeight(dobj.getDependable().getName(), byName);
    }
    // Collections.sort is stable, so archives of equal weight keep their input order.
    Collections.sort(deployableObjects);
  }

  /**
   * Each direct dependency's weight plus one; a dependency that is not among the archives weighs 0.
   */
  private int getWeight(String applicationName, Map byName) {
    // Weights are cached in DeploymentObjectsHolder across calls, and a cached weight is returned
    // as it is.
    Integer known = (Integer) DeploymentObjectsHolder.applicationDependencyWeights.get(applicationName);
    if (known != null) {
      return known.intValue();
    }
    int weight = 0;
    DeployableObject dobj = (DeployableObject) byName.get(applicationName);
    if (dobj != null) {
      Iterator it = dobj.getDependable().dependents.iterator();
      while (it.hasNext()) {
        // If A depends on B and B depends on C, then C weighs 0, B weighs 0+1 = 1 and A weighs 1+1
        // = 2.
        weight = weight + getWeight(((Dependent) it.next()).getName(), byName) + 1;
      }
    }
    DeploymentObjectsHolder.applicationDependencyWeights.put(applicationName, new Integer(weight));
    return weight;
  }
}
