/*
 * Manages one tier's side of application deployment. getInstance picks a concrete subclass once
 * from the tier-type system property and keeps it in a static field. The no-argument startService
 * must run before most other methods. It deploys the common libraries through the JBoss Deployer,
 * fetches the database handler and notifier, writes or detects lock.file, and registers this
 * tier's TierComponent row in tcvo. It then hands control to the subclass start with the unclean
 * and cold-start flags. The remaining methods either query the Application, AppDependency, Module,
 * ModuleInstance, ModuleTier, ModuleContext and TierComponent tables through dbHandler or
 * DataAccess, or wrap single writes and notifications in their own begin/commit/rollback sequence
 * on dbHandler. setDeployer has to be called before startService whenever the common-libraries
 * directory exists, because deploying those files needs the deployer.
 */
package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.deploymentmanager.APPLICATION;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.j2ee.deployment.DeploymentException;
import com.adventnet.j2ee.deployment.InstallationException;
import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;
import com.adventnet.j2ee.deployment.system.ConsoleOut;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;

import org.jboss.deployment.Deployer;

/**
 * Subclasses supply install, deploy, undeploy and lifecycle behaviour through the abstract
 * methods. This base class holds the shared tier registration, table lookups and deployer access
 * they call.
 */
public abstract class DeploymentManagerSupport {
  
  /**
   * Created on the first getInstance call and returned unchanged by every later call, so the
   * subclass chosen then stays for the life of the JVM.
   */
  private static DeploymentManagerSupport instance = null;
  
  private static Logger log = Logger.getLogger(DeploymentManagerSupport.class.getName());
  
  /**
   * Assigned in startService, so the query and transaction helpers below need startService to have
   * run first.
   */
  protected DataBaseHandler dbHandler;
  /**
   * Injected through setDeployer. deployInJBoss and undeployFromJBoss throw while it is null, and
   * deployCommonLibraries calls deployInJBoss at the very start of startService.
   */
  protected Deployer deployer;
  protected DeploymentNotifier notifier;
  /**
   * This tier's TierComponent data. startService builds it, then each database add or status
   * update replaces it with the object the handler returns, so the next update works on the latest
   * stored copy.
   */
  protected DataObject tcvo;
  protected MBeanServer server;
  
  /**
   * Built with a reference to this manager during field initialisation. populateData uses it to
   * build the per-module notification info.
   */
  protected ApplicationController controller = new ApplicationController(this);
  
  /**
   * The tier-type property must be set before the first call, because equalsIgnoreCase is invoked
   * on it. A value of BE in any case gives BEDeploymentManagerSupport, and any other value gives
   * TierDeploymentManagerSupport. Later changes to the property have no effect once the instance
   * exists.
   */
  public static DeploymentManagerSupport getInstance() {
    if (instance == null) {
      String tierType = System.getProperty("tier-type");
      
      if (tierType.equalsIgnoreCase("BE")) {
        instance = new BEDeploymentManagerSupport();
      } else {
        instance = new TierDeploymentManagerSupport();
      }
    }
    
    return instance;
  }
  
  public void setDeployer(Deployer deployer) {
    this.deployer = deployer;
  }
  
  public void setMBeanServer(MBeanServer server) {
    this.server = server;
  }
  
  public abstract void install(String url) throws InstallationException;
  
  public abstract String uninstall(String applicationName)
      throws InstallationException;
  
  public abstract String uninstallByName(String fileName)
      throws InstallationException;
  
  public abstract void deploy(String url) throws DeploymentException;
  
  public abstract void deployByName(String applicationName)
      throws DeploymentException;
  
  public abstract String undeploy(String applicationName)
      throws DeploymentException;
  
  public abstract String undeployByName(String fileName)
      throws DeploymentException;
  
  /**
   * Called from the no-argument startService after the tier row is stored and the PPM status check
   * passes. unclean is true when lock.file was already present, and coldStart is true when the
   * TierComponent row had to be inserted.
   */
  public abstract void startService(boolean unclean, boolean coldStart)
      throws Exception;
  
  public abstract void shutDown() throws Exception;
  
  /**
   * Startup order matters. Common libraries are deployed first, then the handlers are obtained,
   * then the unclean-shutdown check runs, then the tier row is registered or loaded. The PPM
   * revert check runs before the subclass start, and the tier status is set to STARTED only after
   * the subclass start succeeds.
   */
  public void startService() throws Exception {
    // deploy all files inside server/.../deploy/common-libraries.war
    deployCommonLibraries();
    // From here on every database step goes through dbHandler and every notification through
    // notifier, so these lookups must come before the tier row is read or written.
    dbHandler = DataBaseHandler.getHandler();
    notifier = DeploymentNotifier.getNotifier();
    
    // A leftover lock file means the previous run did not shut down cleanly
    boolean unclean = false;
    
    // The path is resolved against the working directory. When the file is absent it is created
    // holding one byte, so the next start finds it and reports an unclean run unless something
    // removes it in between.
    File uncleanShutdownIdentifier = new File("lock.file");
    if (uncleanShutdownIdentifier.exists()) {
      ConsoleOut.println("Unclean shutdown of previous run.");
      log.info("Unclean shutdown of previous run.");
      unclean = true;
    } else {
      FileOutputStream fos = new FileOutputStream(uncleanShutdownIdentifier);
      fos.write('A');
      fos.close();
    }
    
    // This starts as a fresh, empty data object. The row added below is its only content until
    // populateTierDetails either inserts it or swaps tcvo for the copy already stored.
    tcvo = DataAccess.constructDataObject();
    
    // Populate tier component
    Row tcRow = new Row("TierComponent");
    
    // tier-id becomes the TCID primary key that populateTierDetails looks up. The same property
    // filters module instances in getWebContexts, getAppModulesAndInstances and
    // getModulesAndInstances.
    String tcid = System.getProperty("tier-id");
    tcRow.set("TCID", tcid);
    
    tcRow.set("TCTYPE", System
        .getProperty("tier-type"));
    tcRow.set("HOST", InetAddress.getLocalHost()
        .getHostName());
    tcRow.set("PATH", DeploymentConstants.PATH);
    // On a cold start this row is inserted exactly as built here, with STARTING. For an existing
    // row, populateTierDetails sets STARTING on the stored copy instead.
    tcRow.set("STATUS", new Integer(DeploymentConstants.STARTING));
    
    tcvo.addRow(tcRow);
    
    // coldStart is true only when no TierComponent row existed for this tier-id and one was
    // inserted. An insert failure is rethrown and ends startup here.
    boolean coldStart = populateTierDetails(unclean);
    JNLPUpdater updater = new JNLPUpdater();
    
    // populateHostDetails runs once the tier row is stored. populateJndiPort runs only after the
    // subclass start has returned.
    updater.populateHostDetails();
    
    // A PPM_STARTED or PPM_FAILURE status throws here, before the subclass start. In that case the
    // tier row stays at STARTING and the status update at the end is never reached.
    this.checkForPPMRevert();
    
    startService(unclean, coldStart);
    
    updater.populateJndiPort();
    
    // Update Tier component table
    tcvo = dbHandler.updateTierStatus(tcvo, DeploymentConstants.STARTED,
        DeploymentConstants.PATH);
  }
  
  /**
   * Loads this tier's TierComponent row into tcvo, or inserts the freshly built row in its own
   * transaction when none exists. An existing row has its status reset to STARTING. Returns whether
   * the row was newly inserted.
   */
  public boolean populateTierDetails(boolean unclean) throws Exception {
    // This key-only row carries just TCID and is used to fetch the stored TierComponent entry by
    // primary key.
    Row tcpk = new Row("TierComponent");
    
    // TCID is read back from the row startService added, so tcvo must already hold that row when
    // this method is called.
    Row firstRow = tcvo.getFirstRow("TierComponent");
    String tcid = (String) firstRow.get("TCID");
    tcpk.set("TCID", tcid);
    
    // Retrieve TierComponent data for TCID
    DataObject presentinDB = dbHandler.getObject(tcpk);
    
    // When a stored row exists it replaces the freshly built one. The HOST and TCTYPE values
    // gathered in startService are then not written by this method, and only the status update
    // below touches the stored row.
    if (presentinDB != null) {
      tcvo = presentinDB;
    }
    
    if (presentinDB == null) {
      // The insert runs in its own transaction. On any failure it is rolled back and the same
      // exception is rethrown, so startService stops before the subclass start.
      try {
        // Add the new Tier component
        dbHandler.beginTransaction();
        
        // addObject's result replaces tcvo so that the later STARTED update in startService acts
        // on the stored object.
        tcvo = dbHandler.addObject(tcvo);
        
        log.log(Level.FINER, "Assigned the new DO to tcvo {0} ", tcvo);
        
        dbHandler.commitTransaction();
        
        return true;
      } catch (Exception ex) {
        log.log(Level.SEVERE, ex.getMessage(), ex);
        dbHandler.rollback();
        throw ex;
      }
    }
    
    // Update Tier component table
    tcvo = dbHandler.updateTierStatus(tcvo, DeploymentConstants.STARTING,
        DeploymentConstants.PATH);
    // false tells startService that this is a warm start on an already registered tier.
    return false;
  }
  
  /**
   * Moves the tier to any status value and keeps the returned object in tcvo, so successive status
   * changes build on each other.
   */
  public void updateTierStatus(int status) throws Exception {
    tcvo = dbHandler
        .updateTierStatus(tcvo, status, DeploymentConstants.PATH);
  }
  
  /**
   * Marks the tier DOWN without replacing tcvo. A failure is only logged, so a stop continues even
   * when the database update cannot be made.
   */
  public void stopService() throws Exception {
    try {
      // Update TC Table
      dbHandler.updateTierStatus(tcvo, DeploymentConstants.DOWN,
          DeploymentConstants.PATH);
    } catch (Exception ex) {
      log.log(Level.FINE, ex.getMessage(), ex);
      log.log(Level.INFO, "Error while downing the tier status. {0}", ex
          .getMessage());
    }
  }
  
  /**
   * Passes one URL to the injected JBoss Deployer. Without a deployer it throws at once instead of
   * silently skipping the URL.
   */
  public void deployInJBoss(URL url) throws org.jboss.deployment.DeploymentException {
    if (deployer == null) {
      throw new org.jboss.deployment.DeploymentException(
          "No Deployer to deploy.");
    }
    
    log.log(Level.INFO, "Going to deploy {0}", url);
    deployer.deploy(url);
  }
  
  /**
   * Uses the same null-deployer guard and error message as deployInJBoss, then asks the deployer
   * to undeploy the URL.
   */
  public void undeployFromJBoss(URL url) throws org.jboss.deployment.DeploymentException {
    if (deployer == null) {
      throw new org.jboss.deployment.DeploymentException(
          "No Deployer to deploy.");
    }
    
    log.log(Level.INFO, "Going to undeploy {0}", url);
    deployer.undeploy(url);
  }
  
  /**
   * Loads one row by the primary-key map, overwrites the listed columns, and writes it back in its
   * own transaction through updateDataObject. For example, primaryKeys {APPLICATIONNAME=app1} with
   * updatedValues {STATUS=DEPLOYED} fetches app1's Application row, sets STATUS and commits. The
   * row must already exist, and only the first row of tableName in the fetched object is changed.
   */
  protected void updateTable(String tableName, HashMap primaryKeys,
      HashMap updatedValues) throws Exception {
    Row tobeFetched = new Row(tableName);
    // Set primary keys.
    Iterator pkIterator = primaryKeys.keySet().iterator();
    while (pkIterator.hasNext()) {
      String key = (String) pkIterator.next();
      tobeFetched.set(key, primaryKeys.get(key));
    }
    
    DataObject tobeUpdated = dbHandler.getObject(tobeFetched);
    Row instanceRow = tobeUpdated.getFirstRow(tableName);
    
    // Update the values.
    Iterator it = updatedValues.keySet().iterator();
    while (it.hasNext()) {
      String key = (String) it.next();
      instanceRow.set(key, updatedValues.get(key));
    }
    
    // The changed row is marked on the data object before the write, so updateObject sees the new
    // values.
    tobeUpdated.updateRow(instanceRow);
    
    updateDataObject(tobeUpdated);
  }
  
  /**
   * Wraps a single update in its own transaction and returns the object the handler gives back. On
   * failure it rolls back and rethrows the original exception.
   */
  protected DataObject updateDataObject(DataObject mivo) throws Exception {
    try {
      dbHandler.beginTransaction();
      mivo = dbHandler.updateObject(mivo);
      dbHandler.commitTransaction();
      return mivo;
    } catch (Exception ex) {
      log.log(Level.SEVERE, ex.getMessage(),ex);
      dbHandler.rollback();
      throw ex;
    }
  }
  
  /**
   * Runs the notifier inside a transaction, so whatever the notification writes is committed or
   * rolled back as one unit. A rollback failure is logged separately so that it cannot replace the
   * original exception, which is rethrown.
   */
  public void sendNotification(DeploymentNotificationInfo dinfo, int cause,
      int context) throws Exception {
    
    try {
      dbHandler.beginTransaction();
      notifier.sendNotification(dinfo, cause, context);
      dbHandler.commitTransaction();
    } catch (Exception ex) {
      log.log(Level.SEVERE, "Error sending notification {0}", ex.getMessage());
      log.log(Level.SEVERE, ex.getMessage(), ex);
      try{
        dbHandler.rollback();
      }catch(Exception ex1){
        log.severe("Error while rolling back.");
        log.log(Level.SEVERE, ex1.getMessage(), ex1);
      }
      throw ex;
    }
  }
  
  /**
   * Never throws. Failures are logged and recorded through DeploymentObjectsHolder.addError. The
   * commit is attempted whether or not the notifier succeeded, and a failed commit is recorded the
   * same way.
   */
  protected void sendNotificationIgnoreException(DeploymentNotificationInfo dinfo,
      int cause, int context) {
    
    try {
      dbHandler.beginTransaction();
      notifier.sendNotification(dinfo, cause, context);
    } catch (Exception ex) {
      
      DeploymentObjectsHolder.addError(ex);
      log.log(Level.SEVERE, "Error sending notification {0}", ex.getMessage());
      log.log(Level.SEVERE, ex.getMessage(), ex);
    }
    try {
      
      dbHandler.commitTransaction();
    } catch (Exception ex) {
      log.log(Level.SEVERE, "Error while commiting {0}", ex.getMessage());
      log.log(Level.SEVERE, ex.getMessage(), ex);
      DeploymentObjectsHolder.addError(ex);
    }
    
  }
  
  /**
   * Looks up the ServerContainer application row and acts on the text in its STATUS column. A
   * failed or in-progress PPM run stops startup. A completed run removes the extraction folder.
   */
  private void checkForPPMRevert() throws DeploymentException{
    // Selects the single Application row named ServerContainer. Its STATUS text records the state
    // of the last PPM run.
    Criteria c = new Criteria(Column.getColumn("Application", "APPLICATIONNAME"), "ServerContainer", QueryConstants.EQUAL);
    
    try{
      DataObject appDO = DataAccess.get("Application", c);
      log.log(Level.INFO, "appDO :: [{0}]", appDO);
      
      Row appRow = appDO.getRow("Application");
      // When no ServerContainer row exists, nothing is checked and startup continues.
      if(appRow != null){
        String status = (String)appRow.get(APPLICATION.STATUS_IDX);
        // PPM_STARTED and PPM_FAILURE, compared in any case, both print the same console message
        // and abort startup with a DeploymentException.
        if(status.equalsIgnoreCase("PPM_STARTED") || status.equalsIgnoreCase("PPM_FAILURE")){
          ConsoleOut.println("PPM Installation failed. Please contact the support team.");
          throw new DeploymentException("PPM Installation failed. Please contact the support team.");
        }
        else if (status.equalsIgnoreCase("PPM_COMPLETED")){
          // After a completed run, StartupParams.extractLocation is removed recursively. A failed
          // delete is only logged and startup goes on. Any other status leaves the folder
          // untouched.
          File appExtractedFolder = StartupParams.extractLocation;
          
          if(appExtractedFolder.exists()){
            if(deleteDir(appExtractedFolder)){
              log.log(Level.INFO, "extracted folder deleted successfully");
            }
            else{
              log.log(Level.INFO, "extracted folder not properlt deleted");
            }
          }          
          
          log.log(Level.INFO, "appExtractedFolder :: "+ appExtractedFolder.getAbsolutePath() + " exists "+appExtractedFolder.exists());
        }
      }
      
    }
    catch(DataAccessException e){
      throw new DeploymentException(e);
    }
  }
  
  /**
   * Deletes depth-first, because File.delete refuses a non-empty directory. It returns false at
   * the first child that cannot be removed and leaves that child's remaining siblings in place.
   * For dir holding a.txt and sub/b.txt, b.txt is deleted before sub, a.txt and sub go in
   * File.list order, and dir is deleted last. A plain file is deleted directly.
   */
  static boolean deleteDir(File dir) {
    if (dir.isDirectory()) {
        String[] children = dir.list();
        for (int i=0; i<children.length; i++) {
            boolean success = deleteDir(new File(dir, children[i]));
            if (!success) {
                return false;
            }
        }
    }

    return dir.delete();
}
  /**
   * Returns the applications having a URL, with their dependencies, sorted
   * by their deployment weight. The application weight determines the
   * deployment order of the applications.
   * 
   * The steps involved. 1) Prepare the table objects with the table names
   * "Application","AppDependency". 2) Prepare the select query. 3) Join both
   * the tables. 4) Apply the sort column. 5) Apply the criteria if the
   * deployed state is required.
   *
   * @param isAscending sort order of the deployment weight
   * @param deployedOnly whether only deployed applications are returned
   * @return DataObject with application information.
   */
  public DataObject getApplicationsAndDependencies(boolean isAscending, boolean deployedOnly) throws Exception {
    Table application = new Table("Application");
    SelectQuery query = new SelectQueryImpl(application);
    Column appStar = new Column ("Application", "*");
    query.addSelectColumn(appStar);
    Column appDepStar = new Column ("AppDependency", "*");
    query.addSelectColumn(appDepStar);
    String[] joinCols = {"APPLICATIONNAME"};
    // Both sides join on APPLICATIONNAME, so each Application row comes back paired with the
    // AppDependency rows that name it.
    Join appAndDependency = new Join ("Application", 
        "AppDependency", joinCols, joinCols, 1);
    query.addJoin(appAndDependency);
    Column urlCol = new Column ("Application", "URL");
    Criteria criteria = new Criteria(urlCol, null, 1);
    if(deployedOnly){
      Column statusCol = new Column("Application", "STATUS");
      Criteria deployedCriteria = new Criteria(statusCol, "DEPLOYED", QueryConstants.EQUAL);
      // With deployedOnly, STATUS must also equal DEPLOYED, on top of the URL condition built just
      // above.
      criteria = criteria.and(deployedCriteria);
    }
    query.setCriteria(criteria);
    
    Column appWeightCol = new Column ( "Application", "DEPWEIGHT");
    // isAscending controls only the DEPWEIGHT direction. Passing false gives the reverse of the
    // deployment order.
    SortColumn weightCol = new SortColumn (appWeightCol,isAscending);
    query.addSortColumn (weightCol);
    
    return dbHandler.getObjects(query);
    
  }
  
  /**
   * Defaults to ascending DEPWEIGHT with no status filter.
   */
  public DataObject getApplications() throws DeploymentException {
    return getApplications(true, false);
  }
  
  /**
   * Unlike getApplicationsAndDependencies, this query has no URL condition and no dependency join.
   * Every failure is wrapped in DeploymentException.
   */
  public DataObject getApplications(boolean isAscending, boolean deployedOnly) throws DeploymentException {
    try {
      Table application = new Table("Application");
      SelectQuery query = new SelectQueryImpl(application);
      Column star = new Column ("Application", "*");
      query.addSelectColumn(star);
      if(deployedOnly){
        Column attr = new Column ("Application", "STATUS");
        Criteria criteria = new Criteria(attr, "DEPLOYED", QueryConstants.EQUAL);
        query.setCriteria(criteria);
      }

      Column appWeightCol = new Column ( "Application", "DEPWEIGHT");
      SortColumn weightCol = new SortColumn (appWeightCol,isAscending);
      query.addSortColumn (weightCol);
      
      return dbHandler.getObjects(query);
    } catch (Exception e) {
      throw new DeploymentException(e);
    }
  }
  
  /**
   * Only a STATUS equal to DEPLOYED, ignoring case, gives true. An application that is not
   * installed is an error, not false. The separate catch lets that message through without
   * wrapping it a second time in the generic catch.
   */
  public boolean isDeployed(String applicationName) throws DeploymentException {
    try {
      Row appkey = new Row("Application");
      appkey.set("APPLICATIONNAME", applicationName);
      DataObject aivo = dbHandler.getObject(appkey);
      if (aivo == null) {
        String msg = "Application with name " + applicationName
                     + " is not installed ";
        throw new DeploymentException(msg);
      }
      Row row = aivo.getFirstRow(appkey.getTableName());
      String status = (String) row.get("STATUS");
      return status.equalsIgnoreCase("DEPLOYED");
    } catch (DeploymentException dex) {
      throw dex;
    } catch (Exception ex) {
      throw new DeploymentException(ex);
    }
  }
  
  /**
   * Applies the same DEPLOYED test to one module on one tier. The key is MODULENAME plus TCID, so
   * the same module on another tier is a different row.
   */
  public boolean isDeployed(String moduleName, String tierid)
      throws DeploymentException {
    try {
      Row mikey = new Row("ModuleInstance");
      mikey.set("MODULENAME", moduleName);
      mikey.set("TCID", tierid);
      DataObject aivo = dbHandler.getObject(mikey);
      if (aivo == null) {
        String msg = "The specified ModuleInstance with moduleName:" + moduleName + " tierid:"
                     + tierid + " is not installed ";
        throw new DeploymentException(msg);
      }
      Row row = aivo.getFirstRow(mikey.getTableName());
      String status = (String) row.get("STATUS");
      return status.equalsIgnoreCase("DEPLOYED");
    } catch (DeploymentException dex) {
      throw dex;
    } catch (Exception ex) {
      throw new DeploymentException(ex);
    }
  }
  
  /**
   * The existence check comes first, so an unknown application produces a clear error instead of
   * an empty result. The query then returns every Module row whose APPLICATIONNAME matches.
   */
  public DataObject getModules(String applicationName)
      throws DeploymentException {
    try {
      Row appkey = new Row("Application");
      appkey.set("APPLICATIONNAME", applicationName);
      boolean present = dbHandler.isObjectPresent(appkey);
      
      if (!present) {
        String msg = "Application with name " + applicationName
                     + " is not installed ";
        throw new DeploymentException(msg);
      }
      
      Table module = new Table("Module");
      SelectQuery query = new SelectQueryImpl(module);
      Column att = new Column ("Module", "*");
      Column attr = new Column ("Module", "APPLICATIONNAME");
      Criteria criteria = new Criteria(attr, appkey
          .get("APPLICATIONNAME").toString(),
          QueryConstants.EQUAL);
      query.setCriteria(criteria);
      query.addSelectColumn(att);
      return dbHandler.getObjects(query);
    } catch (DeploymentException dex) {
      throw dex;
    } catch (Exception e) {
      throw new DeploymentException(e);
    }
  }
  
  /**
   * Collects the names of the application's modules, then fetches every ModuleInstance row for
   * those names on all tiers. For modules m1, m2 and m3 the criteria becomes MODULENAME=m1 OR
   * MODULENAME=m2 OR MODULENAME=m3.
   */
  public DataObject getModuleInstancesForApplication(String applicationName)
      throws DeploymentException {
    try {
      // Fetch the modules of the application to collect their names
      DataObject modules = getModules(applicationName);
      if (modules == null) {
        return null;
      }
      
      // getSize walks the Module rows once to size the array, and the loop below walks them again
      // to fill it in the same iteration order.
      int size = getSize(modules, "Module");
      String[] moduleNames = new String[size];
      
      int i = 0;
      Iterator it = modules.getRows("Module");
      while (it.hasNext()) {
        Row mvo = (Row) it.next();
        String name = mvo.get("MODULENAME").toString();
        moduleNames[i] = name;
        i = i + 1;
      }
      
      Table moduleInstance = new Table("ModuleInstance");
      SelectQuery query = new SelectQueryImpl(moduleInstance);
      Column star = new Column ("ModuleInstance", "*");
      query.addSelectColumn(star);
      Column attr1 = new Column ("ModuleInstance", "MODULENAME");
      Criteria moduleName = new Criteria(attr1, moduleNames[0],
          QueryConstants.EQUAL);
      for (int j = 1; j < size; j++) {
        Criteria criteria1 = new Criteria(attr1, moduleNames[j],
            QueryConstants.EQUAL);
        moduleName = moduleName.or(criteria1);
      }
      query.setCriteria(moduleName);
      return dbHandler.getObjects(query);
    } catch (DeploymentException dex) {
      throw dex;
    } catch (Exception e) {
      throw new DeploymentException(e);
    }
  }
  
  /**
   * Rejects a tier id that has no TierComponent row. Otherwise it returns every ModuleInstance row
   * with that TCID, for all applications.
   */
  public DataObject getModuleInstancesForTier(String tierid)
      throws DeploymentException {
    try {
      Row tckey = new Row("TierComponent");
      tckey.set("TCID", tierid);
      boolean present = dbHandler.isObjectPresent(tckey);
      if (!present) {
        String msg = "Invalid tierid " + tierid;
        throw new DeploymentException(msg);
      }
      
      Table moduleInstance = new Table("ModuleInstance");
      SelectQuery query = new SelectQueryImpl(moduleInstance);
      Column star = new Column ("ModuleInstance", "*");
      query.addSelectColumn(star);
      Column attr = new Column ("ModuleInstance", "TCID");
      Criteria criteria = new Criteria(attr, tckey.get("TCID").toString(), 
          QueryConstants.EQUAL);
      query.setCriteria(criteria);
      return dbHandler.getObjects(query);
    } catch (DeploymentException dex) {
      throw dex;
    } catch (Exception e) {
      throw new DeploymentException(e);
    }
  }
  
  /**
   * Get the complete application, module, tier mapping information for the
   * given application.
   * 
   * @param applicationName
   * @param withDepInfo
   *            is it necessary to include the complete dependent applications
   *            information
   * @return DataObject with the application, module and tier information
   * @throws DeploymentException
   */
  public DataObject getCompleteApplicationInfo(String applicationName,
      boolean withDepInfo) throws DeploymentException {
    // Wraps the single name in a list so that both overloads share one query path.
    List applicationNames = new ArrayList();
    applicationNames.add(applicationName);
    return getCompleteApplicationInfo(applicationNames, withDepInfo);
  }
  
  /**
   * Get the complete application, module, tier mapping information for the
   * given applications.
   * 
   * @param applicationNames
   * @param withDepInfo
   *            is it necessary to include the complete dependent applications
   *            information
   * @return DataObject with the application, module and tier information
   * @throws DeploymentException
   */
  public DataObject getCompleteApplicationInfo(List applicationNames,
      boolean withDepInfo) throws DeploymentException {
    // Without withDepInfo only the named applications are queried. With it, the list is first
    // widened to the full dependency closure, already ordered by DEPWEIGHT.
    List toQueryList = applicationNames;
    if (withDepInfo) {
      toQueryList = getDependentApplications(applicationNames);
    }
    return getCompleteInfo(toQueryList);
  }
  
  /**
   * Builds one query joining Application to AppDependency, Module, ModuleInstance, TierComponent,
   * ModuleTier and ModuleContext, so a single DataObject carries the whole mapping. TierComponent
   * takes part in the join, but none of its columns are selected.
   */
  private DataObject getCompleteInfo(List applicationNames)
      throws DeploymentException {
    Table app = new Table("Application");
    Table appDep = new Table("AppDependency");
    Table module = new Table("Module");
    Table modinst = new Table("ModuleInstance");
    Table tc = new Table("TierComponent");
    Table modTier = new Table("ModuleTier");
    Table moduleContext = new Table("ModuleContext");
    
    Column allAppColumns = new Column("Application", "*");
    Column allAppDepColumns = new Column("AppDependency", "*");
    Column allModColumns = new Column("Module", "*");
    Column allMIColumns = new Column("ModuleInstance", "*");
    Column allMTColumns = new Column("ModuleTier", "*");
    Column allMCColumns = new Column("ModuleContext", "*");
    
    SelectQuery sq = new SelectQueryImpl(app);
    sq.addSelectColumn(allAppColumns);
    sq.addSelectColumn(allAppDepColumns);
    sq.addSelectColumn(allModColumns);
    sq.addSelectColumn(allMIColumns);
    sq.addSelectColumn(allMTColumns);
    sq.addSelectColumn(allMCColumns);
    
    String[] appColumn = {"APPLICATIONNAME"};
    String[] appdepColumn = {"APPLICATIONNAME"};
    String[] modAppColumn = {"APPLICATIONNAME"};
    String[] modColumn = {"MODULENAME"};
    String[] modInstColumn = {"MODULENAME"};
    String[] modInstTierColumn = {"TCID"};
    String[] modTierColumn = {"MODULENAME"};
    String[] tcColumn = {"TCID"};
    
    // The join chain links Application to AppDependency and to Module by APPLICATIONNAME, Module
    // to ModuleInstance, ModuleTier and ModuleContext by MODULENAME, and ModuleInstance to
    // TierComponent by TCID.
    Join app_appdep = new Join(app, appDep, appColumn, appdepColumn,
        1);
    Join app_mod = new Join(app, module, appColumn, modAppColumn,
        2);
    Join mod_modInst = new Join(module, modinst, modColumn,
        modInstColumn, 2);
    Join modInst_tc = new Join(modinst, tc, modInstTierColumn,
        tcColumn, 2);
    Join mod_modTier = new Join(module, modTier, modColumn,
        modTierColumn, 2);
    Join mod_modcontext = new Join(module, moduleContext, modColumn,
        modColumn, 1);
    
    sq.addJoin(app_appdep);
    sq.addJoin(app_mod);
    sq.addJoin(mod_modInst);
    sq.addJoin(modInst_tc);
    sq.addJoin(mod_modTier);
    sq.addJoin(mod_modcontext);
    
    Column appc = new Column("Application", "APPLICATIONNAME");
    
    String[] appNames = (String[]) applicationNames
        .toArray(new String[applicationNames.size()]);
    // A single criteria compares APPLICATIONNAME with the whole array of requested names, so the
    // query runs once for any number of applications.
    Criteria ct = new Criteria(appc, appNames, 8);
    sq.setCriteria(ct);
    
    // Rows are ordered by DEPWEIGHT and then MODULEINDEX, both ascending, so applications come in
    // deployment-weight order and modules within each application by index.
    Column sortColumn = new Column("Application", "DEPWEIGHT");
    Column moduleSortColumn = new Column("Module",
        "MODULEINDEX");
    SortColumn sc = new SortColumn(sortColumn, true);
    SortColumn msc = new SortColumn(moduleSortColumn, true);
    sq.addSortColumn(sc);
    sq.addSortColumn(msc);
    
    try {
      // This query goes straight to DataAccess rather than through dbHandler. Its
      // DataAccessException is logged and wrapped.
      DataObject data = DataAccess.get(sq);
      log.log(Level.FINER, " DataAccess.get(sq) {0} ", data);
      return data;
    } catch (DataAccessException dae) {
      log.log(Level.WARNING, "Exception while retrieving application information {0}", dae);
      throw new DeploymentException(dae);
    }
  }
  
  /**
   * Convenience overload that wraps the one name in a list.
   */
  public List getDependentApplications(String applicationName)
      throws DeploymentException {
    List applicationNames = new ArrayList();
    applicationNames.add(applicationName);
    return getDependentApplications(applicationNames);
  }
  
  /**
   * Returns the given applications together with their dependencies, sorted
   * by deployment weight.
   * 
   * @param applicationNames
   *            list of applications for which the dependent application list
   *            is fetched.
   * @return list of application names
   * @throws DeploymentException
   */
  public List getDependentApplications(List applicationNames)
      throws DeploymentException {
    try {
      String[] appNames = (String[]) applicationNames
          .toArray(new String[applicationNames.size()]);
      
      // getDependency returns the closure in discovery order. The query below reorders it by
      // DEPWEIGHT and keeps only names that have an Application row.
      ArrayList list = getDependency(appNames);
      String[] applList = new String[list.size()];
      applList =(String[]) list.toArray(applList);
      
      SelectQuery selectQuery = new SelectQueryImpl(new Table(
          "Application"));
      selectQuery.addSelectColumn(new Column("Application", "*"));
      selectQuery.addSortColumn(new SortColumn(new Column(
          "Application", "DEPWEIGHT"), true));
      Criteria criBulk = new Criteria(new Column(
          "Application", "APPLICATIONNAME"), applList,
          8);
      selectQuery.setCriteria(criBulk);
      
      DataObject finalDO = DataAccess.get(selectQuery);
      ArrayList finalList = new ArrayList();
      // Names are read back from the DEPWEIGHT-sorted result, so the returned list runs in
      // ascending deployment weight.
      Iterator it = finalDO.get("Application",
          "APPLICATIONNAME");
      while (it.hasNext()) {
        String appl = (String) it.next();
        log.log(Level.FINER, "Application name {0}", appl);
        finalList.add(appl);
        
      }
      return finalList;
    } catch (DataAccessException dae) {
      log.log(Level.WARNING, "Exception occured while getting the dependent applications for {0} : {1}", 
             new Object[] {applicationNames, dae});
      throw new DeploymentException(dae);
    }
    
  }
  
  /**
   * This method is to fetch the dependency for the requested Application
   * arrays
   * 
   * @param arr
   * @return the applications together with all their dependencies
   * @throws DeploymentException
   */
  private ArrayList getDependency(String[] arr) throws DeploymentException {
    
    try {
      SelectQuery selectQuery = new SelectQueryImpl(new Table("Application"));
      
      // Joins each Application row to its AppDependency rows by APPLICATIONNAME. The dependency
      // pairs are read from the AppDependency side.
      Join app_appdep = new Join("Application", "AppDependency",
          new String[] { "APPLICATIONNAME" },
          new String[] { "APPLICATIONNAME" },
          2);
      
      selectQuery.addJoin(app_appdep);
      
      ArrayList newList = new ArrayList();
      Column selectCol1 = new Column("AppDependency", "APPLICATIONNAME");
      Column selectCol2 = new Column("AppDependency", "DEPAPPLICATIONNAME");
      selectQuery.addSelectColumn(selectCol1);
      selectQuery.addSelectColumn(selectCol2);
      
      selectQuery.addSortColumn(new SortColumn(new Column(
          "Application", "DEPWEIGHT"), true));
      Criteria criBulk = new Criteria(new Column(
          "AppDependency", "APPLICATIONNAME"), arr,
          8);
      selectQuery.setCriteria(criBulk);
      
      log.log(Level.INFO, " Query Formed is {0}", selectQuery);
      DataObject newDO = DataAccess.get(selectQuery);
      log.log(Level.INFO, " The returned DO {0}", newDO);
      
      // The list starts with the requested names, so they are part of the result even when they
      // have no dependency rows.
      ArrayList returnList = new ArrayList(Arrays.asList(arr));
      Iterator it = newDO.get("AppDependency",
          "APPLICATIONNAME");
      while (it.hasNext()) {
        String applName = (String) it.next();
        if (!returnList.contains(applName)) {
          returnList.add(applName);
        }
      }
      // Adds the target of each dependency row. The contains check keeps every name once, even
      // when several applications share a dependency.
      it = newDO.get("AppDependency",
          "DEPAPPLICATIONNAME");
      while (it.hasNext()) {
        String applName = (String) it.next();
        if (!returnList.contains(applName)) {
          returnList.add(applName);
        }
      }
      
      // checking if all the dependent applications are included in that and
      // none is missed
      String[] returnedArr = new String[returnList.size()];
      returnedArr  =(String[]) returnList.toArray(returnedArr);
      
      // An unchanged size means this pass found no new name, so the set is closed. Otherwise the
      // larger set is queried again. Trace: arr [A] with rows A→B and B→C gives [A,B], which
      // differs from 1, so it recurses. [A,B] gives [A,B,C], which differs from 2, so it recurses
      // again. [A,B,C] finds nothing new, so the size stays 3 and the list is returned. The set
      // only grows, so the recursion ends once no names remain to add.
      if (arr.length == returnedArr.length) {
        return returnList;
      } else {
        return getDependency(returnedArr);
      }
    } catch (DataAccessException e) {
      // On failure, the queried names are joined with commas for the log message before the
      // exception is wrapped.
      StringBuffer buff = new StringBuffer();
      for (int i = 0; i < arr.length; i++) {
        if (i != 0) {
          buff.append(",");
        }
        buff.append(arr[i]);
      }
      String apps = buff.toString();
      log.log(Level.WARNING, "Exception while getting the depency for {0} : {1} ",
             new Object[] {apps, e});
      
      throw new DeploymentException(e);
    }
    
  }
  
  /**
   * Returns what applicationName depends on: the AppDependency rows whose APPLICATIONNAME equals
   * it, each joined to the Application row named by DEPAPPLICATIONNAME and sorted by DEPINDEX. If
   * app1 depends on lib1 with DEPINDEX 0 and lib2 with DEPINDEX 1, the result holds both rows with
   * lib1 first, plus their Application rows.
   */
  public DataObject getDependenciesFor(String applicationName)
      throws DeploymentException {
    try {
      Row appkey = new Row("Application");
      appkey.set("APPLICATIONNAME", applicationName);
      boolean present = dbHandler.isObjectPresent(appkey);
      if (!present) {
        String msg = "Application with name " + applicationName
                     + " is not installed ";
        throw new DeploymentException(msg);
      }
      Table appDependency = new Table("AppDependency");
      SelectQuery query = new SelectQueryImpl(appDependency);
      Column appColumn = new Column ("Application", "*");
      query.addSelectColumn(appColumn);
      Column depCol = new Column ("AppDependency", "*");
      query.addSelectColumn(depCol);
      String [] joinColForAppTable = new String [] { "APPLICATIONNAME" };
      String [] joinColForAppDepTable = new String [] { "DEPAPPLICATIONNAME" };
      Join join = new Join("AppDependency", "Application",
          joinColForAppDepTable, joinColForAppTable, 2);
      query.addJoin(join);
      Column appNameCol = new Column ("AppDependency", "APPLICATIONNAME");
      Criteria appNameCriteria = new Criteria(appNameCol, applicationName,
          QueryConstants.EQUAL);
      query.setCriteria(appNameCriteria);
      Column depIndexCol = new Column ("AppDependency", "DEPINDEX");
      SortColumn indexCol = new SortColumn(depIndexCol, true);
      query.addSortColumn(indexCol);
      return dbHandler.getObjects(query);
    } catch (DeploymentException dex) {
      throw dex;
    } catch (Exception ex) {
      throw new DeploymentException(ex);
    }
  }
  
  
  /**
   * Reverse of getDependenciesFor. It finds the rows whose DEPAPPLICATIONNAME is applicationName,
   * that is, the applications that depend on it, and joins each to that dependent application's
   * own Application row. No sort order is applied.
   */
  public DataObject getDependenciesOver(String applicationName)
      throws DeploymentException {
    try {
      Row appkey = new Row("Application");
      appkey.set("APPLICATIONNAME", applicationName);
      boolean present = dbHandler.isObjectPresent(appkey);
      if (!present) {
        String msg = "Application with name " + applicationName
                     + " is not installed ";
        throw new DeploymentException(msg);
      }
      Table appDependency = new Table("AppDependency");
      SelectQuery query = new SelectQueryImpl(appDependency);
      Column appColumn = new Column ("Application", "*");
      query.addSelectColumn(appColumn);
      Column depCol = new Column ("AppDependency", "*");
      query.addSelectColumn(depCol);
      String [] joinColForAppTable = new String [] { "APPLICATIONNAME" };
      String [] joinColForAppDepTable = new String [] { "APPLICATIONNAME" };
      Join join = new Join("AppDependency", "Application",
          joinColForAppDepTable, joinColForAppTable, 2);
      query.addJoin(join);
      Column appNameCol = new Column ("AppDependency", "DEPAPPLICATIONNAME");
      Criteria appNameCriteria = new Criteria(appNameCol, applicationName,
          QueryConstants.EQUAL);
      query.setCriteria(appNameCriteria);
      return dbHandler.getObjects(query);
    } catch (DeploymentException dex) {
      throw dex;
    } catch (Exception ex) {
      throw new DeploymentException(ex);
    }
  }
  
  /**
   * Returns the STARTUP column of the Application row as text. A missing application is reported
   * with its own message rather than wrapped.
   */
  public String getStartupMode(String applicationName)
      throws DeploymentException {
    try {
      Row appkey = new Row("Application");
      appkey.set("APPLICATIONNAME", applicationName);
      DataObject appvo = dbHandler.getObject(appkey);
      if (appvo == null) {
        String msg = "Application with name " + applicationName
                     + " is not installed ";
        throw new DeploymentException(msg);
      }
      Row firstRow = appvo.getFirstRow(appkey.getTableName());
      return firstRow.get("STARTUP").toString();
    } catch (DeploymentException dex) {
      throw dex;
    } catch (Exception ex) {
      throw new DeploymentException(ex);
    }
  }
  
  /**
   * Same lookup for one module instance, keyed by MODULENAME and TCID. An instance's STARTUP value
   * can differ per tier.
   */
  public String getStartupMode(String moduleName, String tierid)
      throws DeploymentException {
    try {
      Row mikey = new Row("ModuleInstance");
      mikey.set("MODULENAME", moduleName);
      mikey.set("TCID", tierid);
      DataObject appvo = dbHandler.getObject(mikey);
      if (appvo == null) {
        String msg = "The specified ModuleInstance with moduleName:" + moduleName + " tierid:"
                     + tierid + " is not installed ";
        throw new DeploymentException(msg);
      }
      Row firstRow = appvo.getFirstRow(mikey.getTableName());
      return firstRow.get("STARTUP").toString();
    } catch (DeploymentException dex) {
      throw dex;
    } catch (Exception ex) {
      throw new DeploymentException(ex);
    }
  }
  
  /**
   * To return the contexts of the module instances of this tier as
   * module name - context pairs.
   * 
   * @return Properties
   * @throws DeploymentException
   */
  public Properties getWebContexts() throws DeploymentException {
    // Only instances with this JVM's tier-id are used, each joined to its ModuleContext rows.
    // Contexts that are null are skipped. If a module has several context rows, the later one
    // overwrites the earlier one under the same module-name key.
    Properties webcontexts = new Properties();
    try {
      Table moduleInstance = new Table("ModuleInstance");
      SelectQuery query = new SelectQueryImpl(moduleInstance);
      Column att = new Column ("ModuleInstance", "*");
      Column attr = new Column ("ModuleInstance", "TCID");
      Criteria criteria = new Criteria(attr, System.getProperty("tier-id"),
          QueryConstants.EQUAL);
      query.setCriteria(criteria);
      query.addSelectColumn(att);
      // The contexts are kept in ModuleContext, joined on the module name.
      String[] joinCols = {"MODULENAME"};
      query.addJoin(new Join("ModuleInstance", "ModuleContext", joinCols, joinCols, 2));
      query.addSelectColumn(new Column("ModuleContext", "*"));
      DataObject objects = dbHandler.getObjects(query);
      // A null result gives an empty Properties object rather than an error.
      if (objects == null) {
        return webcontexts;
      }
      Iterator it = objects.getRows("ModuleContext");
      while (it.hasNext()) {
        Row mivo = (Row) it.next();
        String name = (String) mivo.get("MODULENAME");
        String context = (String) mivo.get("CONTEXT");
        if (context != null) {
          webcontexts.setProperty(name, context);
        }
      }
      return webcontexts;
    } catch (Exception e) {
      throw new DeploymentException(e);
    }
  }
  
  /**
   * Returns the MODULENAME of the first ModuleContext row whose CONTEXT equals the argument. A
   * DataAccessException yields null instead of an error, while other exceptions are wrapped in
   * DeploymentException.
   */
  public String getModuleForContext(String context)
      throws DeploymentException {
    String module = null;
    try {
      SelectQuery sq = new SelectQueryImpl(new Table("ModuleContext"));
      sq.addSelectColumn(new Column ("ModuleContext", "*"));
      sq.setCriteria(new Criteria(new Column ("ModuleContext",
          "CONTEXT"), context, QueryConstants.EQUAL));
      DataObject contextDO = dbHandler.getObjects(sq);
      module = (String) contextDO.getFirstValue("ModuleContext",
          "MODULENAME");
    } catch (DataAccessException de) {
      module = null;
    } catch (Exception e) {
      throw new DeploymentException(e);
    }
    
    return module;
  }
  
  
  /**
   * Inserts in its own transaction, rolling back and rethrowing on failure. Unlike
   * updateDataObject, it discards the object the handler returns.
   */
  protected void addModuleInstance(DataObject mivo) throws Exception {
    try {
      dbHandler.beginTransaction();
      dbHandler.addObject(mivo);
      dbHandler.commitTransaction();
    } catch (Exception ex) {
      log.log(Level.SEVERE, ex.getMessage(),ex);
      dbHandler.rollback();
      throw ex;
    }
  }
  
  public Collection listDeployed() throws Exception {
    return null;
  }
  
  
  /**
   * Walks the ModuleTier rows that modulesAndInstances links to the given row and returns true at
   * the first TIERNAME equal to tier, ignoring case. For linked rows WEB and BE and tier be, it
   * returns true on the second row. With no linked rows it returns false.
   */
  public static boolean isModuleIntendedFor(DataObject modulesAndInstances,
      Row instance, String tier) throws Exception {
    log.log(Level.FINER, "isModuleIntendedFor:{0} tier:{1}",  new Object[]{instance, tier});
    String module = instance.get("MODULENAME").toString();
    Iterator tiersIterator = modulesAndInstances.getRows(
        "ModuleTier", instance);
    while (tiersIterator.hasNext()) {
      Row tierRow = (Row) tiersIterator.next();
      String tierName = tierRow.get("TIERNAME").toString();
      log.log(Level.FINER, "tierName:{0}", tierName);
      if (tier.equalsIgnoreCase(tierName)) {
        log.finer("Returning true");
        return true;
      }
    }
    log.finer("returning false");
    return false;
  }
  
 
  
  /**
   * Counts rows by walking the iterator once, because the row iterator is all this code uses to
   * reach them. A table with no rows gives 0.
   */
  public static int getSize(DataObject dobj, String tableName) throws Exception {
    int size = 0;
    Iterator it = dobj.getRows(tableName);
    while (it.hasNext()) {
      it.next();
      size = size + 1;
    }
    return size;
  }
  
  /**
   * Builds a new data object holding the given row plus the ModuleTier rows linked to it in
   * objects. This is the same pairing isModuleIntendedFor reads.
   */
  protected DataObject getModuleDO(DataObject objects,Row instance) throws Exception{
    DataObject moduleDO = DataAccess.constructDataObject();
    moduleDO.addRow(instance);
    Iterator tiers = objects.getRows("ModuleTier", instance);
    while (tiers.hasNext()) {
      moduleDO.addRow((Row) tiers.next());
    }
    return moduleDO;
  }
  /**
   * Wraps a single ModuleInstance row in its own data object, so it can be passed where a
   * DataObject is expected.
   */
  protected DataObject getModuleInstanceDO(Row moduleInstanceRow) throws Exception{
    DataObject moduleInstanceDO = DataAccess.constructDataObject();
    moduleInstanceDO.addRow(moduleInstanceRow);
    return moduleInstanceDO;
  }

  /**
   * Works like getModulesAndInstances but starts from Application, so the Application row comes
   * back as well. populateData relies on that row to read FILENAME. Results are limited to this
   * JVM's tier-id and the given application, ordered by MODULEINDEX.
   */
  DataObject getAppModulesAndInstances(String applicationName, boolean isAscending) throws Exception {
    Table appTable = new Table("Application");
    SelectQuery query = new SelectQueryImpl(appTable);
    Column application = new Column ("Application", "*");
    query.addSelectColumn(application);
    Column module = new Column ("Module", "*");
    query.addSelectColumn(module);
    Column moduleInstance = new Column ("ModuleInstance", "*");
    query.addSelectColumn(moduleInstance);
    Column moduleTier = new Column ("ModuleTier", "*");
    query.addSelectColumn(moduleTier);
    
    String[] appnamecol = {"APPLICATIONNAME"};
    String[] joinCols = {"MODULENAME"};
    
    Join appAndModule = new Join ("Application", "Module",
        appnamecol, appnamecol, 2);
    query.addJoin(appAndModule);
    Join moduleAndModuleInstance = new Join ("Module", "ModuleInstance",
        joinCols, joinCols, 2);
    query.addJoin(moduleAndModuleInstance);
    Join moduleAndModuleTier = new Join ("Module", "ModuleTier",
        joinCols, joinCols, 2);
    query.addJoin(moduleAndModuleTier);
    String tierid= System.getProperty("tier-id");
    Column tieridCol = new Column("ModuleInstance", "TCID");
    Criteria tierCriteria = new Criteria(tieridCol, tierid, QueryConstants.EQUAL);
    Column appNameCol = new Column("Module", "APPLICATIONNAME");
    Criteria appNameCriteria = new Criteria(appNameCol, applicationName, QueryConstants.EQUAL);
    Criteria andCriteria = tierCriteria.and(appNameCriteria);
    query.setCriteria(andCriteria);
    Column moduleIndexCol = new Column("Module", "MODULEINDEX");
    SortColumn indexCol = new SortColumn(moduleIndexCol, isAscending);
    query.addSortColumn(indexCol);
    
    return dbHandler.getObjects(query);
  } 
  
   /**
    * Overload chain: the name becomes a key row, the key row gets the current tier-id, and the
    * last overload runs the query.
    */
   DataObject getModulesAndInstances(String applicationName, boolean isAscending) throws Exception {
    Row appRow = new Row("Application");
  appRow.set("APPLICATIONNAME",applicationName);
  return getModulesAndInstances(appRow, isAscending);
  }
  
   DataObject getModulesAndInstances(Row appRow, boolean isAscending) throws Exception {
  return getModulesAndInstances(appRow, System.getProperty("tier-id"), isAscending);
  }
  
   /**
    * Only APPLICATIONNAME is read from appRow. The result holds this tier's Module, ModuleInstance
    * and ModuleTier rows for that application, ordered by MODULEINDEX in the requested direction.
    */
   DataObject getModulesAndInstances(Row appRow, String tierid, boolean isAscending) throws Exception {
    
    String appName = (String) appRow.get("APPLICATIONNAME");
    
    Table moduleTable = new Table("Module");
    SelectQuery query = new SelectQueryImpl(moduleTable);
    Column module = new Column ("Module", "*");
    query.addSelectColumn(module);
    Column moduleInstance = new Column ("ModuleInstance", "*");
    query.addSelectColumn(moduleInstance);
    Column moduleTier = new Column ("ModuleTier", "*");
    query.addSelectColumn(moduleTier);
    
    String[] joinCols = {"MODULENAME"};
    
    Join moduleAndModuleInstance = new Join ("Module","ModuleInstance",
        joinCols, joinCols, 2);
    query.addJoin(moduleAndModuleInstance);
    Join moduleAndModuleTier = new Join ("Module", "ModuleTier",
        joinCols, joinCols, 2);
    query.addJoin(moduleAndModuleTier);
    
    Column tieridCol = new Column("ModuleInstance", "TCID");
    Criteria tierCriteria = new Criteria(tieridCol, tierid, QueryConstants.EQUAL);
    Column appNameCol = new Column("Module", "APPLICATIONNAME");
    Criteria appNameCriteria = new Criteria(appNameCol, appName, QueryConstants.EQUAL);
    Criteria andCriteria = tierCriteria.and(appNameCriteria);
    query.setCriteria(andCriteria);
    Column moduleIndexCol = new Column("Module", "MODULEINDEX");
    SortColumn indexCol = new SortColumn(moduleIndexCol, isAscending);
    query.addSortColumn(indexCol);    
    return dbHandler.getObjects(query);
  }
  /**
   * A string starting with http: is parsed directly. Anything else is tried as a URL first and, on
   * MalformedURLException, treated as a file path. For example, file:/opt/app.ear stays a URL,
   * while apps/../x.ear has no protocol, fails parsing, and becomes the URL of x.ear in the
   * working directory after canonical resolution removes the .. step.
   */
  public URL getURL(String url) throws Exception {
    if (url.startsWith("http:")) {
      URL durl = new URL(url);
      return durl;
    }
    
    URL durl = null;
    File deployFile = null;
    
    try {
      // Test the URL validity.
      // If an exception occurs..its a formatting problem.
      // So set the deploy file with file path.
      durl = new URL(url);
      return durl;
    } catch (MalformedURLException e) {
      deployFile = new File(url);
      deployFile = deployFile.getCanonicalFile(); // Gets the full
      // path with "."
      // substituted.
      return deployFile.toURL();
    }
  }
  
  /**
   * Passes every entry directly under deploy/common-libraries.war in jboss.server.home.dir to
   * deployInJBoss, in listFiles order. A missing directory means nothing is deployed, and a
   * deployer failure propagates out of startService.
   */
  private void deployCommonLibraries() throws Exception {
    String jbossServerHomeDir = System.getProperty("jboss.server.home.dir");
    
    File commonLibDir = new File (jbossServerHomeDir, "deploy/common-libraries.war");
    if(commonLibDir.exists()) {
      File[] filesList = commonLibDir.listFiles();
      for(File deployFile : filesList){
        deployInJBoss (deployFile.toURL());
      }
    }
  }
  
  /**
   * For each ModuleInstance of this tier, it sends a cause 13 notification carrying the module's
   * extracted URL, then one cause 16 notification for the whole application. Each sendNotification
   * commits on its own, so a failure part way through leaves the earlier notifications committed.
   * Every exception is logged and wrapped in DeploymentException.
   */
  public void populateData(String applicationName) throws DeploymentException{
    log.log(Level.FINEST, "populateData invoked for application : {0}", applicationName);
    try {
      DataObject moduleInstanceDO = getAppModulesAndInstances(applicationName, true);
      Row appRow = moduleInstanceDO.getFirstRow("Application");
      Iterator iter = moduleInstanceDO.getRows("ModuleInstance");
      while (iter.hasNext()) {
        Row modInstRow = (Row) iter.next();
        URL modInstURL = getEARURL(appRow, modInstRow);
        DeploymentNotificationInfo notifInfo = controller.getNotificationInfo(applicationName, modInstRow,  modInstURL, false);
        sendNotification(notifInfo, 13, 0);
      }
      // send the deployed notification for the application.
      DeploymentNotificationInfo notificationInfo =  getDeploymentNotificationInfo(applicationName);
      sendNotification(notificationInfo,16,0);
    } catch(Exception dae){
      log.log(Level.WARNING, "Exception during populate data ", dae);
      throw new DeploymentException(dae);
    }
  }
  
  /**
   * Builds the application-level URL from the absolute extract location plus the application's
   * FILENAME, for example the extract folder followed by app.eear. The module name is passed as
   * null.
   */
  private DeploymentNotificationInfo getDeploymentNotificationInfo(String applicationName) throws Exception{
    // Form the url with the extract location and the application file name
    Row rowid = new Row("Application");
    rowid.set("APPLICATIONNAME", applicationName);
    Row appRow = dbHandler.getObject(rowid).getFirstRow("Application");
    String appFileName = appRow.get("FILENAME").toString();
    String eearPath =  StartupParams.extractLocation.getAbsolutePath() + File.separator + appFileName;
    log.log(Level.FINER, "Extracted EEAR path to be returned {0}", new Object[]{eearPath});
    File eear = new File(eearPath);
    URL eearurl = eear.toURL();
    return new DeploymentNotificationInfo(applicationName,null,eearurl,false);
  }
  
  /**
   * Joins the extract location, the application's FILENAME and the module instance's FILENAME. For
   * app.eear and web.war the path is the extract folder, then app.eear, then web.war. File.toURL
   * resolves a relative path against the working directory, so the URL is absolute even though
   * getPath is used here.
   */
  URL getEARURL(Row applicationRow, Row mivo) throws Exception{
    // Form the url with the extract location, the application file name
    // and the module instance file name
    String appFileName = applicationRow.get("FILENAME").toString();
    String earPath =  StartupParams.extractLocation.getPath() + File.separator + appFileName + File.separator + mivo.get("FILENAME").toString();
    log.log(Level.INFO, "Ear path which will get deployed "+earPath);
    File ear = new File(earPath);
    URL earurl = ear.toURL();
    return earurl;
  }
}
