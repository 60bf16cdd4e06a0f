/*
 * Install and uninstall work on stored applications and report InstallationException; deploy and
 * undeploy start and stop them and report DeploymentException.
 */
package com.adventnet.j2ee.deployment.service;

import com.adventnet.j2ee.deployment.DeploymentException;
import com.adventnet.j2ee.deployment.InstallationException;

/**
 * The operations a user calls on the deployment manager.
 */
public interface DeploymentManager {
  public void install(String url) throws InstallationException;

  public String uninstall(String applicationName) throws InstallationException;

  /**
   * Finds the application by the archive file name it was installed from.
   */
  public String uninstallByName(String fileName) throws InstallationException;

  public void deploy(String url) throws DeploymentException;

  public void deployByName(String applicationName) throws DeploymentException;

  public String undeploy(String applicationName) throws DeploymentException;

  public String undeployByName(String fileName) throws DeploymentException;
}
