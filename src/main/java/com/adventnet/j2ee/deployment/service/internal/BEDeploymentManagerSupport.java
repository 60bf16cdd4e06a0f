package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.j2ee.deployment.DeploymentException;
import com.adventnet.j2ee.deployment.InstallationException;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * The deployment manager of the BE tier: it installs the applications into the database, extracts
 * their archives, and starts and stops them through the ApplicationController. At start the
 * ServerStartupUtil installs the archives of the archive folder (cold start) or redeploys what the
 * database holds (warm start).
 */
public class BEDeploymentManagerSupport extends DeploymentManagerSupport {
  private static Logger log = Logger.getLogger(BEDeploymentManagerSupport.class.getName());

  private ServerStartupUtil startupUtil = new ServerStartupUtil(controller, this);

  public ApplicationController getController() {
    return controller;
  }

  public void startService(boolean unclean, boolean coldStart) throws Exception {
    startupUtil.startService(unclean, coldStart);
  }

  /**
   * Stops and undeploys the applications; a clean shutdown removes lock.file.
   */
  public void shutDown() throws Exception {
    startupUtil.shutDown();
    // Removed only when shutDown did not throw. The path is relative to the JVM's working
    // directory.
    new File("lock.file").delete();
  }

  public void install(String url) throws InstallationException {
    installApplication(url);
  }

  /**
   * Extracts the archive at the URL into a folder named like it, validates its descriptor (the root
   * read at a cold start, else the extracted one), stores its rows and returns its wrapper, which
   * is registered for the start while the server is starting. A failure leaves no rows, and
   * removes the folder when this call extracted it.
   */
  private VOWrapper installApplication(String url) throws InstallationException {
    try {
      URL eearURL = getURL(url);
      // The folder takes the archive's file name: a URL ending in a.eear extracts into
      // extractLocation/a.eear.
      File extracted = new File(StartupParams.extractLocation, new File(eearURL.getPath()).getName());
      // An existing folder is reused, and it is kept on failure because this call did not create
      // it.
      boolean created = !extracted.exists();
      if (created) {
        ApplicationController.extract(eearURL, extracted);
      }
      Row appvo = null;
      try {
        // At a cold start the root may already have been parsed and stored under this URL.
        Element root = (Element) DeploymentObjectsHolder.urltoElementsMap.get(eearURL);
        if (root == null) {
          root = XMLUtil.getApplicationRoot(extracted);
        }
        ApplicationDescriptor descriptor = new ApplicationDescriptor(extracted, eearURL, root);
        dbHandler.handleInstallation(descriptor);
        appvo = descriptor.getAppVo().getFirstRow("Application");
        DataObject modulesAndInstances = descriptor.getModulesAndInstances();
        Iterator modules = modulesAndInstances.getRows("Module");
        while (modules.hasNext()) {
          Row module = (Row) modules.next();
          DataObject moduleDO = getModuleDO(modulesAndInstances, module);
          Iterator contexts = modulesAndInstances.getRows("ModuleContext", module);
          while (contexts.hasNext()) {
            moduleDO.addRow((Row) contexts.next());
          }
          Iterator instances = modulesAndInstances.getRows("ModuleInstance", module);
          // The descriptor gives a module at most one instance, this tier's. A module that does
          // not run here gets an empty DataObject.
          DataObject instanceDO = instances.hasNext() ? getModuleInstanceDO((Row) instances.next()) : DataAccess.constructDataObject();
          dbHandler.handleModuleInstallation(moduleDO, instanceDO);
        }
      } catch (Exception ex) {
        if (appvo != null) {
          dbHandler.handleUninstallation(appvo);
        }
        if (created) {
          deleteDir(extracted);
        }
        throw ex;
      }
      // The stored rows are read back rather than reusing the descriptor's rows.
      VOWrapper wrapper = new VOWrapper(appvo, getModulesAndInstances(appvo, true));
      // Before the server has started, the wrapper is queued for the startup code to start. After
      // that, the callers start it themselves.
      if (!StartupParams.serverStarted) {
        DeploymentObjectsHolder.vowrappers.add(wrapper);
      }
      return wrapper;
    } catch (InstallationException ex) {
      throw ex;
    } catch (Exception ex) {
      log.log(Level.SEVERE, ex.getMessage(), ex);
      throw new InstallationException(ex.getMessage());
    }
  }

  public String uninstall(String applicationName) throws InstallationException {
    // Errors from an earlier call are cleared, so the result reports only this call.
    DeploymentObjectsHolder.errors.clear();
    try {
      Row appvo = controller.getApplicationRow(applicationName);
      if (appvo == null) {
        throw new InstallationException("Application with name " + applicationName + " is not installed ");
      }
      uninstall(appvo, false);
    } catch (InstallationException ex) {
      throw ex;
    } catch (Exception ex) {
      log.log(Level.SEVERE, ex.getMessage(), ex);
      throw new InstallationException(ex.getMessage());
    }
    return DeploymentObjectsHolder.getResult("Application " + applicationName + " uninstalled");
  }

  public String uninstallByName(String fileName) throws InstallationException {
    Row appvo = controller.getApplicationByFileName(fileName);
    if (appvo == null) {
      throw new InstallationException("No application is installed from " + fileName);
    }
    return uninstall((String) appvo.get("APPLICATIONNAME"));
  }

  /**
   * Removes the application's rows and its extracted folder, stopping it first unless the caller
   * already has.
   */
  public void uninstall(Row appvo, boolean stopped) throws Exception {
    if (!stopped) {
      // uninstall=true leaves the status rows alone because they are removed next. Errors are not
      // ignored, so a failed stop leaves the application installed.
      controller.stop(new VOWrapper(appvo, null), true, false);
    }
    dbHandler.handleUninstallation(appvo);
    deleteDir(new File(StartupParams.extractLocation, (String) appvo.get("FILENAME")));
  }

  public void deploy(String url) throws DeploymentException {
    VOWrapper wrapper;
    try {
      wrapper = installApplication(url);
    } catch (InstallationException ex) {
      throw new DeploymentException(ex);
    }
    // coldStart is true because installApplication has just extracted the folder or found it
    // present.
    startApplication(wrapper, true);
  }

  public void deployByName(String applicationName) throws DeploymentException {
    VOWrapper wrapper;
    try {
      Row appvo = controller.getApplicationRow(applicationName);
      if (appvo == null) {
        throw new DeploymentException("Application with name " + applicationName + " is not installed ");
      }
      wrapper = new VOWrapper(appvo, getModulesAndInstances(appvo, true));
    } catch (DeploymentException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new DeploymentException(ex);
    }
    // coldStart is false, so a missing extracted folder is extracted again from the stored URL.
    startApplication(wrapper, false);
  }

  /**
   * Registers the wrapper of an installed application from its database rows, for the warm start to
   * start it.
   */
  public void deploy(Row appvo) throws Exception {
    // Reads the rows from the database and registers the wrapper without starting it.
    DeploymentObjectsHolder.addVOs(appvo, getModulesAndInstances(appvo, true));
  }

  public String undeploy(String applicationName) throws DeploymentException {
    DeploymentObjectsHolder.errors.clear();
    try {
      Row appvo = controller.getApplicationRow(applicationName);
      if (appvo == null) {
        throw new DeploymentException("Application with name " + applicationName + " is not installed ");
      }
      undeploy(appvo, false);
    } catch (DeploymentException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new DeploymentException(ex);
    }
    return DeploymentObjectsHolder.getResult("Application " + applicationName + " undeployed");
  }

  public String undeployByName(String fileName) throws DeploymentException {
    Row appvo = controller.getApplicationByFileName(fileName);
    if (appvo == null) {
      throw new DeploymentException("No application is installed from " + fileName);
    }
    return undeploy((String) appvo.get("APPLICATIONNAME"));
  }

  public void undeploy(Row appvo) throws Exception {
    undeploy(appvo, false);
  }

  /**
   * Stops the application, unless the caller already has, and leaves it installed.
   */
  public void undeploy(Row appvo, boolean stopped) throws Exception {
    if (!stopped) {
      controller.stop(new VOWrapper(appvo, null), false, false);
    }
  }

  /**
   * Starts the wrapper's application; when that fails, what was started is stopped again.
   */
  private void startApplication(VOWrapper wrapper, boolean coldStart) throws DeploymentException {
    try {
      controller.start(wrapper, coldStart);
    } catch (Exception ex) {
      log.log(Level.SEVERE, ex.getMessage(), ex);
      try {
        // Errors are ignored so every started instance is tried. A failure here is only logged,
        // and the start failure is the one thrown.
        controller.stop(wrapper, false, true);
      } catch (Exception ex1) {
        log.log(Level.SEVERE, ex1.getMessage(), ex1);
      }
      throw new DeploymentException(ex);
    }
  }
}
