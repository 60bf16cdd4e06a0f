package com.adventnet.j2ee.deployment.service;

import java.io.Serializable;
import java.net.URL;

/**
 * What a deployment notification tells its listeners: the application, the module when the
 * notification is about one module instance, the URL deployed, and whether it was undeployed.
 */
public class DeploymentNotificationInfo implements Serializable {
  private String applicationName;
  /**
   * Null when the notification is about the whole application rather than one module instance.
   */
  private String moduleName;
  private URL url;
  /**
   * True for an undeploy notification, false for a deploy notification.
   */
  private boolean undeployed;

  public DeploymentNotificationInfo(String applicationName, String moduleName, URL url, boolean undeployed) {
    this.applicationName = applicationName;
    this.moduleName = moduleName;
    this.url = url;
    this.undeployed = undeployed;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public String getModuleName() {
    return moduleName;
  }

  public URL getURL() {
    return url;
  }

  public boolean isUndeployed() {
    return undeployed;
  }

  public String toString() {
    return "DeploymentNotificationInfo:" + applicationName + " module:" + moduleName + " url:" + url + " undeployed:" + undeployed;
  }
}
