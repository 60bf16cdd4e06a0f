package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Starts and stops the module instances of an application on this tier: each module .ear of the
 * extracted archive is deployed in JBoss, its status kept in the database, and a notification sent
 * for it and for the application.
 */
public class ApplicationController {
  private Logger log = Logger.getLogger(getClass().getName());

  private DeploymentManagerSupport support;

  public ApplicationController(DeploymentManagerSupport support) {
    this.support = support;
  }

  /**
   * Deploys this tier's module instances of the wrapper in their order, then marks the application
   * DEPLOYED and adds its client jars to Client.jnlp. At a warm start the extracted copy of the
   * archive may be gone, and is extracted again from the application's URL.
   */
  public void start(VOWrapper wrapper, boolean coldStart) throws Exception {
    Row appvo = wrapper.appvo;
    String applicationName = (String) appvo.get("APPLICATIONNAME");
    log.log(Level.FINE, "Starting {0}", applicationName);
    if (!coldStart) {
      getExtractedFolder(appvo);
    }
    Iterator it = wrapper.modulesAndInstances.getRows("ModuleInstance");
    while (it.hasNext()) {
      Row mivo = (Row) it.next();
      // The status row is written only after JBoss has deployed the ear, so a failed deploy leaves
      // the instance's earlier status.
      URL url = support.getEARURL(appvo, mivo);
      support.deployInJBoss(url);
      setInstanceStatus(mivo, DeploymentConstants.DEPLOYED, url);
      support.sendNotification(getNotificationInfo(applicationName, mivo, url, false), 13, 0);
    }
    // The Application row belongs to the BE tier, which installs it.
    if (support instanceof BEDeploymentManagerSupport) {
      setApplicationStatus(applicationName, DeploymentConstants.DEPLOYED);
      support.sendNotification(new DeploymentNotificationInfo(applicationName, null, getApplicationURL(appvo), false), 16, 0);
    }
    // Runs only when every instance has started, so an earlier failure leaves Client.jnlp
    // unchanged.
    updateJNLP(appvo, wrapper.modulesAndInstances, true);
  }

  /**
   * Undeploys this tier's deployed module instances in reverse order and removes the client jars from
   * Client.jnlp. When the application is being uninstalled its rows are left as they are; when
   * errors are ignored, each is collected and the next instance is stopped.
   */
  public void stop(VOWrapper wrapper, boolean uninstall, boolean ignoreErrors) throws Exception {
    Row appvo = wrapper.appvo;
    String applicationName = (String) appvo.get("APPLICATIONNAME");
    log.log(Level.FINE, "Stopping {0}", applicationName);
    // The rows are read again from the database, so the wrapper needs no module rows of its own
    // and may carry null.
    DataObject modulesAndInstances = support.getModulesAndInstances(appvo, false);
    Iterator it = modulesAndInstances.getRows("ModuleInstance");
    while (it.hasNext()) {
      Row mivo = (Row) it.next();
      // Only DEPLOYED instances are undeployed. The others are skipped and get no notification.
      if (!DeploymentConstants.DEPLOYED.equals(mivo.get("STATUS"))) {
        continue;
      }
      URL url;
      try {
        url = support.getEARURL(appvo, mivo);
        support.undeployFromJBoss(url);
        // On uninstall the rows are removed right afterwards, so their status is not updated.
        if (!uninstall) {
          setInstanceStatus(mivo, DeploymentConstants.UNDEPLOYED, url);
        }
      } catch (Exception ex) {
        // With ignoreErrors the failure is recorded and the instance gets no undeploy
        // notification.
        if (!ignoreErrors) {
          throw ex;
        }
        DeploymentObjectsHolder.addError(ex);
        log.log(Level.SEVERE, ex.getMessage(), ex);
        continue;
      }
      sendNotification(getNotificationInfo(applicationName, mivo, url, true), 13, ignoreErrors);
    }
    // Only the BE tier owns the Application row. An application that is not deployed gets no
    // application-level notification.
    if (support instanceof BEDeploymentManagerSupport && support.isDeployed(applicationName)) {
      if (!uninstall) {
        setApplicationStatus(applicationName, DeploymentConstants.UNDEPLOYED);
      }
      sendNotification(new DeploymentNotificationInfo(applicationName, null, getApplicationURL(appvo), true), 16, ignoreErrors);
    }
    // Client jars are removed even when ignoreErrors let some instances fail to stop.
    updateJNLP(appvo, modulesAndInstances, false);
  }

  /**
   * When errors are ignored, a failure to send is collected in DeploymentObjectsHolder instead.
   */
  private void sendNotification(DeploymentNotificationInfo info, int cause, boolean ignoreErrors) throws Exception {
    if (ignoreErrors) {
      support.sendNotificationIgnoreException(info, cause, 0);
    } else {
      support.sendNotification(info, cause, 0);
    }
  }

  public DeploymentNotificationInfo getNotificationInfo(String applicationName, Row moduleInstance, URL url, boolean undeployed) {
    return new DeploymentNotificationInfo(applicationName, (String) moduleInstance.get("MODULENAME"), url, undeployed);
  }

  /**
   * An archive received from another node of the cluster: it is extracted, and the application the
   * shared database holds for it is started here, with instances added for the modules this tier
   * runs.
   */
  public void deployInCluster(File eear) throws Exception {
    // The folder is named after the archive file, which is the name FILENAME holds and
    // getExtractedFolder looks up.
    File folder = new File(StartupParams.extractLocation, eear.getName());
    extract(eear.toURL(), folder);
    // The application name is read from the extracted descriptor, and the rows are looked up in
    // the shared database.
    Row appvo = getApplicationRow(XMLUtil.getApplicationName(folder));
    addModuleInstances(appvo);
    // coldStart is true because the archive was just extracted above.
    start(new VOWrapper(appvo, support.getModulesAndInstances(appvo, true)), true);
  }

  /**
   * An archive removed from the cluster: the application is stopped here, which undeploys each of
   * its module .ear files from JBoss once.
   */
  public void undeployInCluster(String applicationName, File[] earFiles) throws Exception {
    // Errors are ignored so that every deployed instance is tried.
    stop(new VOWrapper(getApplicationRow(applicationName), null), false, true);
  }

  /**
   * The Application row of that name, or null when it is not installed.
   */
  Row getApplicationRow(String applicationName) throws Exception {
    Row appkey = new Row("Application");
    appkey.set("APPLICATIONNAME", applicationName);
    DataObject appDO = support.dbHandler.getObject(appkey);
    return appDO == null ? null : appDO.getFirstRow("Application");
  }

  /**
   * The Application row installed from the archive of that file name, or null when there is none.
   */
  Row getApplicationByFileName(String fileName) {
    DataObject appDO = support.dbHandler.getObjects("Application", "FILENAME", fileName);
    return appDO == null ? null : appDO.getRow("Application");
  }

  /**
   * Gives every module of the application that this tier runs a module instance of this tier, when
   * it has none yet.
   */
  void addModuleInstances(Row appvo) throws Exception {
    SelectQuery query = new SelectQueryImpl(new Table("Module"));
    query.addSelectColumn(new Column("Module", "*"));
    query.addSelectColumn(new Column("ModuleTier", "*"));
    String[] joinCols = {"MODULENAME"};
    query.addJoin(new Join("Module", "ModuleTier", joinCols, joinCols, 2));
    query.setCriteria(new Criteria(new Column("Module", "APPLICATIONNAME"), appvo.get("APPLICATIONNAME"), QueryConstants.EQUAL));
    DataObject modules = support.dbHandler.getObjects(query);
    Iterator it = modules.getRows("Module");
    while (it.hasNext()) {
      Row module = (Row) it.next();
      Row instance = new Row("ModuleInstance");
      instance.set("MODULENAME", module.get("MODULENAME"));
      // An instance is keyed by MODULENAME and TCID, so tier-id must be set for the presence check
      // to match this tier.
      instance.set("TCID", System.getProperty("tier-id"));
      // Existing instances are left untouched, so their status and startup setting survive.
      if (runsOnThisTier(modules, module) && !support.dbHandler.isObjectPresent(instance)) {
        instance.set("STATUS", DeploymentConstants.UNDEPLOYED);
        instance.set("STARTUP", DeploymentConstants.WARMSTART);
        instance.set("FILENAME", module.get("EARFILE"));
        support.addModuleInstance(support.getModuleInstanceDO(instance));
      }
    }
  }

  /**
   * Whether this tier runs the module: it is meant for this tier's type, or it is a client module
   * and this is a BE tier, which lists the client jars in Client.jnlp.
   */
  static boolean runsOnThisTier(DataObject modules, Row module) throws Exception {
    String tierType = System.getProperty("tier-type");
    // && binds tighter than ||, so the BE test applies only to the client-module check.
    return DeploymentManagerSupport.isModuleIntendedFor(modules, module, tierType)
        || tierType.equalsIgnoreCase("BE") && DeploymentManagerSupport.isModuleIntendedFor(modules, module, DeploymentConstants.CLIENT);
  }

  /**
   * The folder the application's archive is extracted into, extracted from its URL when missing.
   */
  File getExtractedFolder(Row appvo) throws Exception {
    // FILENAME is the name of the folder the archive was extracted into.
    File folder = new File(StartupParams.extractLocation, (String) appvo.get("FILENAME"));
    // An existing folder is reused as it is. The archive is read only when the folder is missing.
    if (!folder.exists()) {
      extract(new URL((String) appvo.get("URL")), folder);
    }
    return folder;
  }

  /**
   * Writes each entry below the folder, creating parent folders as needed and overwriting files
   * that are present. The folder itself need not exist.
   */
  static void extract(URL archive, File folder) throws Exception {
    ZipInputStream zip = new ZipInputStream(archive.openStream());
    try {
      for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
        File file = new File(folder, entry.getName());
        if (entry.isDirectory()) {
          file.mkdirs();
          continue;
        }
        file.getParentFile().mkdirs();
        // Files.copy reads the zip stream only up to the end of the current entry.
        Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    } finally {
      zip.close();
    }
  }

  private URL getApplicationURL(Row appvo) throws Exception {
    // A file URL of the extracted folder, not the archive URL that is stored in the row.
    return new File(StartupParams.extractLocation, (String) appvo.get("FILENAME")).toURL();
  }

  private void setInstanceStatus(Row mivo, String status, URL url) throws Exception {
    HashMap primaryKeys = new HashMap();
    primaryKeys.put("MODULENAME", mivo.get("MODULENAME"));
    primaryKeys.put("TCID", mivo.get("TCID"));
    HashMap values = new HashMap();
    values.put("STATUS", status);
    // The ear URL is stored together with the status, for deploys and undeploys alike.
    values.put("URL", url.toString());
    support.updateTable("ModuleInstance", primaryKeys, values);
  }

  private void setApplicationStatus(String applicationName, String status) throws Exception {
    HashMap primaryKeys = new HashMap();
    primaryKeys.put("APPLICATIONNAME", applicationName);
    HashMap values = new HashMap();
    values.put("STATUS", status);
    support.updateTable("Application", primaryKeys, values);
  }

  /**
   * Adds or removes the jars of the application's client modules in Client.jnlp, when the
   * application loads client modules. Describing the archive again registers the jars, which
   * DeploymentObjectsHolder forgets after each start.
   */
  private void updateJNLP(Row appvo, DataObject modulesAndInstances, boolean add) throws Exception {
    // Boolean.TRUE.equals treats a null value as false.
    if (!Boolean.TRUE.equals(appvo.get("LOADCLIENTMODULES"))) {
      return;
    }
    File folder = getExtractedFolder(appvo);
    // Built only to register the client jars and contexts with DeploymentObjectsHolder. The rows
    // it builds are discarded.
    new ApplicationDescriptor(folder, new URL((String) appvo.get("URL")), XMLUtil.getApplicationRoot(folder));
    new JNLPUpdater().updateJNLPFiles(modulesAndInstances, add);
  }
}
