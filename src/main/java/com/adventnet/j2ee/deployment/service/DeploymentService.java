/*
 * Ties the JBoss service lifecycle to the DeploymentManagerSupport singleton. startService fills
 * the shared StartupParams folders and flags, registers the notifier, gives the support a Deployer
 * proxy and the MBeanServer, then starts it; stopService shuts the support down and unregisters
 * the notifier. The setters must run before startService, which reads their values once, and every
 * DeploymentManager operation is forwarded to the same singleton.
 */
package com.adventnet.j2ee.deployment.service;

import com.adventnet.j2ee.deployment.DeploymentException;
import com.adventnet.j2ee.deployment.InstallationException;
import com.adventnet.j2ee.deployment.service.internal.DeploymentManagerSupport;
import com.adventnet.j2ee.deployment.service.internal.DeploymentNotifier;
import com.adventnet.j2ee.deployment.service.internal.StartupParams;

import java.io.File;

import javax.management.ObjectName;

import org.jboss.deployment.Deployer;
import org.jboss.mx.util.MBeanProxyExt;
import org.jboss.system.ServiceMBeanSupport;

/**
 * The JBoss service that starts the deployment manager of this tier with the server and stops it
 * with the server. Listeners subscribe to the deployment notifications at NOTIFIER_NAME.
 */
public class DeploymentService extends ServiceMBeanSupport implements DeploymentServiceMBean {
  public static final String NOTIFIER_NAME = "adventnet.deployment:service=DeploymentNotifier";

  private String applicationsDirectory = "applications";
  private String extractDirectory = "extracted";
  private ObjectName deployer;

  public void setApplicationsDirectory(String directory) {
    applicationsDirectory = directory;
  }

  public void setExtractDirectory(String directory) {
    extractDirectory = directory;
  }

  public void setDeployer(ObjectName deployer) {
    this.deployer = deployer;
  }

  /**
   * Sets the folders under the server home, hands the deployment manager the Deployer and the
   * MBeanServer, and starts it.
   */
  protected void startService() throws Exception {
    // If jboss.server.home.dir is unset, new File(null) throws NullPointerException and the
    // service does not start; with the defaults the folders are applications and extracted under
    // that home.
    File home = new File(System.getProperty("jboss.server.home.dir"));
    StartupParams.directory = new File(home, applicationsDirectory);
    StartupParams.extractLocation = new File(home, extractDirectory);
    StartupParams.directory.mkdirs();
    StartupParams.extractLocation.mkdirs();
    // Cleared so a restart in the same JVM does not keep the previous stop's flags.
    StartupParams.shutdownCalled = false;
    StartupParams.shutdownBeforeServerStartup = false;
    // Registering a name already present in the MBeanServer throws, so this relies on the previous
    // stopService having unregistered it.
    server.registerMBean(DeploymentNotifier.getNotifier(), new ObjectName(NOTIFIER_NAME));
    DeploymentManagerSupport support = DeploymentManagerSupport.getInstance();
    support.setDeployer((Deployer) MBeanProxyExt.create(Deployer.class, deployer, server));
    support.setMBeanServer(server);
    support.startService();
    // Set only after the support starts without error; stopService reads it to tell whether
    // shutdown came before startup finished.
    StartupParams.serverStarted = true;
  }

  protected void stopService() throws Exception {
    StartupParams.shutdownCalled = true;
    StartupParams.shutdownBeforeServerStartup = !StartupParams.serverStarted;
    // The finally clears the started flag and unregisters the notifier even when shutDown or
    // stopService throws, so a later start can register it again.
    try {
      DeploymentManagerSupport.getInstance().shutDown();
      DeploymentManagerSupport.getInstance().stopService();
    } finally {
      StartupParams.serverStarted = false;
      server.unregisterMBean(new ObjectName(NOTIFIER_NAME));
    }
  }

  public void install(String url) throws InstallationException {
    DeploymentManagerSupport.getInstance().install(url);
  }

  public String uninstall(String applicationName) throws InstallationException {
    return DeploymentManagerSupport.getInstance().uninstall(applicationName);
  }

  public String uninstallByName(String fileName) throws InstallationException {
    return DeploymentManagerSupport.getInstance().uninstallByName(fileName);
  }

  public void deploy(String url) throws DeploymentException {
    DeploymentManagerSupport.getInstance().deploy(url);
  }

  public void deployByName(String applicationName) throws DeploymentException {
    DeploymentManagerSupport.getInstance().deployByName(applicationName);
  }

  public String undeploy(String applicationName) throws DeploymentException {
    return DeploymentManagerSupport.getInstance().undeploy(applicationName);
  }

  public String undeployByName(String fileName) throws DeploymentException {
    return DeploymentManagerSupport.getInstance().undeployByName(fileName);
  }
}
