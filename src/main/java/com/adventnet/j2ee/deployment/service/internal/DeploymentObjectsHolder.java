package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * What the deployment manager keeps between the steps of an operation: the errors collected, the
 * wrappers of the applications being started, the descriptors read at a cold start, the dependency
 * weights, and the client jars and web context of each client module under "moduleName+tierId".
 */
public class DeploymentObjectsHolder {
  /**
   * These are static and shared by every operation in this JVM, and none of them is synchronized.
   */
  public static List errors = new ArrayList();
  public static List vowrappers = new ArrayList();
  public static Map urltoElementsMap = new HashMap();
  public static Map applicationDependencyWeights = new HashMap();
  public static Map clientJars = new HashMap();
  public static Map contexts = new HashMap();

  public static void addError(Exception ex) {
    errors.add(ex);
  }

  /**
   * The message of an operation, followed by the errors collected on the way, which are then
   * forgotten.
   */
  public static String getResult(String message) {
    StringBuffer result = new StringBuffer(message);
    Iterator it = errors.iterator();
    while (it.hasNext()) {
      // The first error is preceded by " with errors: " and later ones by "; ". For example,
      // "Done" with errors a and b gives "Done with errors: a; b".
      result.append(result.length() == message.length() ? " with errors: " : "; ").append(((Exception) it.next()).getMessage());
    }
    errors.clear();
    return result.toString();
  }

  /**
   * Forgets the client jars and contexts; they are read again from the module descriptors when an
   * application is started or stopped.
   */
  public static void clearLibraryJars() {
    clientJars.clear();
    contexts.clear();
  }

  /**
   * Returns the first wrapper whose application name matches, or null. A null name throws.
   */
  public static VOWrapper getWrapper(String applicationName) {
    Iterator it = vowrappers.iterator();
    while (it.hasNext()) {
      VOWrapper wrapper = (VOWrapper) it.next();
      if (applicationName.equals(wrapper.appvo.get("APPLICATIONNAME"))) {
        return wrapper;
      }
    }
    return null;
  }

  public static void addVOs(Row appvo, DataObject modulesAndInstances) {
    // No check is made for a wrapper of the same name, so getWrapper returns the one added
    // earliest.
    vowrappers.add(new VOWrapper(appvo, modulesAndInstances));
  }
}
