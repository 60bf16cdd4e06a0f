package com.adventnet.j2ee.deployment.service;

import javax.management.ObjectName;

import org.jboss.system.ServiceMBean;

/**
 * Management interface of DeploymentService: the folders under the server home it works in, the
 * Deployer it deploys with, and the operations of the deployment manager.
 */
public interface DeploymentServiceMBean extends ServiceMBean, DeploymentManager {
  public void setApplicationsDirectory(String directory);

  public void setExtractDirectory(String directory);

  /**
   * The ObjectName of the Deployer MBean, wrapped in a proxy when the service starts.
   */
  public void setDeployer(ObjectName deployer);
}
