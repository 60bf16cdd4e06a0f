/*
 * Runs a non-BE tier's share of the deployment operations: install and uninstall are refused,
 * while deploy, start and stop work on applications already in the database. Deploying looks up
 * the application row, has the controller add this tier's module instances, reads modules and
 * instances back, and starts them only when an instance exists. The tier id comes from the tier-id
 * system property.
 */
package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.j2ee.deployment.DeploymentException;
import com.adventnet.j2ee.deployment.InstallationException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The deployment manager of a tier other than BE. The BE tier installs the applications into the
 * shared database; this tier gives the modules meant for its type a module instance of its own and
 * deploys them.
 */
public class TierDeploymentManagerSupport extends DeploymentManagerSupport {
  private static Logger log = Logger.getLogger(TierDeploymentManagerSupport.class.getName());

  private static final String BE_ONLY = "Applications are installed and uninstalled on the BE tier only.";

  /**
   * Shows each application's start result on the console; it is built from the inherited
   * controller and this manager.
   */
  private ServerStartupUtil console = new ServerStartupUtil(controller, this);

  /**
   * Starts this tier's modules of every installed application; after a run that did not stop
   * cleanly, this tier's module instances are first marked UNDEPLOYED.
   */
  public void startService(boolean unclean, boolean coldStart) throws Exception {
    // Marks every instance of this tier UNDEPLOYED in memory, then writes them back with one
    // updateDataObject call, so no status left from the unclean run survives into the starts
    // below.
    if (unclean) {
      DataObject instances = getModuleInstancesForTier(System.getProperty("tier-id"));
      Iterator instanceRows = instances.getRows("ModuleInstance");
      while (instanceRows.hasNext()) {
        Row mivo = (Row) instanceRows.next();
        mivo.set("STATUS", DeploymentConstants.UNDEPLOYED);
        instances.updateRow(mivo);
      }
      updateDataObject(instances);
    }
    Iterator it = getApplications(true, false).getRows("Application");
    while (it.hasNext()) {
      Row appvo = (Row) it.next();
      String applicationName = (String) appvo.get("APPLICATIONNAME");
      // A failing application is logged and shown as FAILED, and the loop goes on; one with no
      // module for this tier prints nothing, since startApplication then returns false.
      try {
        if (startApplication(appvo)) {
          console.consoleOut(applicationName, ServerStartupUtil.STARTED);
        }
      } catch (Exception ex) {
        log.log(Level.SEVERE, ex.getMessage(), ex);
        console.consoleOut(applicationName, ServerStartupUtil.FAILED);
      }
    }
  }

  /**
   * Stops this tier's running modules; a clean shutdown removes lock.file.
   */
  public void shutDown() throws Exception {
    Iterator it = getApplications(false, false).getRows("Application");
    while (it.hasNext()) {
      controller.stop(new VOWrapper((Row) it.next(), null), false, true);
    }
    // Deleting a file that is not there just returns false, so this step does not fail on a
    // repeated shutdown.
    new File("lock.file").delete();
  }

  public void install(String url) throws InstallationException {
    throw new InstallationException(BE_ONLY);
  }

  public String uninstall(String applicationName) throws InstallationException {
    throw new InstallationException(BE_ONLY);
  }

  public String uninstallByName(String fileName) throws InstallationException {
    throw new InstallationException(BE_ONLY);
  }

  public void deploy(String url) throws DeploymentException {
    try {
      // A null result means nothing is installed from that URL; a false result from
      // startApplication, meaning no module for this tier, is not reported.
      DataObject appDO = dbHandler.getApplication(getURL(url));
      if (appDO == null) {
        throw new DeploymentException("No application is installed from " + url);
      }
      startApplication(appDO.getFirstRow("Application"));
    } catch (DeploymentException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new DeploymentException(ex);
    }
  }

  public void deployByName(String applicationName) throws DeploymentException {
    try {
      startApplication(getApplicationRow(applicationName));
    } catch (DeploymentException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new DeploymentException(ex);
    }
  }

  public String undeploy(String applicationName) throws DeploymentException {
    // Cleared first so the returned message lists only errors collected during this stop.
    DeploymentObjectsHolder.errors.clear();
    try {
      controller.stop(new VOWrapper(getApplicationRow(applicationName), null), false, true);
    } catch (DeploymentException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new DeploymentException(ex);
    }
    // For example, two collected errors a and b give "Application Shop undeployed on tier BE2 with
    // errors: a; b", and the list is empty afterwards.
    return DeploymentObjectsHolder.getResult("Application " + applicationName + " undeployed on tier " + System.getProperty("tier-id"));
  }

  public String undeployByName(String fileName) throws DeploymentException {
    // Maps the archive's file name to its application row, then reuses undeploy by name.
    Row appvo = controller.getApplicationByFileName(fileName);
    if (appvo == null) {
      throw new DeploymentException("No application is installed from " + fileName);
    }
    return undeploy((String) appvo.get("APPLICATIONNAME"));
  }

  /**
   * Adds this tier's module instances of the application and deploys them; false when the
   * application has no module for this tier.
   */
  private boolean startApplication(Row appvo) throws Exception {
    // Runs before the read below, so the instances it adds are part of what is read and started.
    controller.addModuleInstances(appvo);
    DataObject modulesAndInstances = getModulesAndInstances(appvo, true);
    // No ModuleInstance row means the application has no module for this tier, and the controller
    // is not called.
    if (modulesAndInstances.getRow("ModuleInstance") == null) {
      return false;
    }
    controller.start(new VOWrapper(appvo, modulesAndInstances), false);
    return true;
  }

  private Row getApplicationRow(String applicationName) throws Exception {
    Row appvo = controller.getApplicationRow(applicationName);
    if (appvo == null) {
      throw new DeploymentException("Application with name " + applicationName + " is not installed ");
    }
    return appvo;
  }
}
