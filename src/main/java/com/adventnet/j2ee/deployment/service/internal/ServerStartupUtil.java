/*
 * Drives server startup and shutdown of deployed applications, and tracks each application's
 * progress in an in-memory status map keyed by application name. A cold start reads the .eear
 * archives in the startup directory, sorts them by dependency, installs each one whose
 * dependencies were created, and then starts the wrappers held in DeploymentObjectsHolder. A warm
 * start does the same from database rows, deploying or reinstalling instead of installing. When an
 * application fails to start, it and the applications found to depend on it are stopped and then
 * removed, in reverse order. Create must run before start, because start acts only on names the
 * create phase marked as created, and both phases stop early once a shutdown has been called.
 */
package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.j2ee.deployment.system.ConsoleOut;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class ServerStartupUtil
{
    private Logger log = Logger.getLogger(this.getClass().getName());
    // 1--CREATED, 2--CREATE-FAILED, 3--STARTED, 4--START-FAILED, 5--STOPPED
    private HashMap applicationStatus = new HashMap();
    /**
     * Set in startService. updateAllObjects and getDependOn both call through it, so neither may
     * run before startService.
     */
    private DataBaseHandler dbHandler;

    private ApplicationController controller=null;
    private DeploymentManagerSupport support=null;
    /**
     * Holds every AppDependency row. It is loaded on the first getDependOn call and reused for the
     * life of this object, so later dependency changes in the database are not seen.
     */
    private DataObject allDependencies;
    /**
     * These are the status labels that consoleOut prints after the padded application name.
     */
    static String CREATED = "[CREATED]";
    static String STARTED = "[STARTED]";
    static String FAILED = "[FAILED]";
    static String STOPPED = "[STOPPED]";
    static String DESTROYED = "[DESTROYED]";

    public ServerStartupUtil(ApplicationController controller,DeploymentManagerSupport support)
    {
	this.controller = controller;
	this.support = support;
    }

    /**
     * Chooses the start path. A cold start ignores uncleanShutdown and builds everything from
     * archive files. A warm start reloads applications from the database, and after an unclean
     * shutdown it first resets their stored status to UNDEPLOYED.
     */
    public void startService(boolean uncleanShutdown, boolean coldstart) throws Exception{

	dbHandler = DataBaseHandler.getHandler();
	DataObject applicationsAndDependencies = null;
	if (coldstart){
	    coldstart();
	}
	else{
    	    if(uncleanShutdown)
    		applicationsAndDependencies = updateAllObjects();
    	    else   //get all applications
    		applicationsAndDependencies = support.getApplicationsAndDependencies(true, false);
    	    warmstart(applicationsAndDependencies);
	}
    }

    private void coldstart() throws Exception{
	log.info("Cold Start.");

	// Find the .eear files in the autodeploy directory
	File[] files = StartupParams.directory.listFiles(new EEARFilter());
    	int length = files.length;//get no of applications to be deployed

    	List deployableObjects = new ArrayList();
    	/*
	* Validate the files and find out the dependencies.
	*/
    	for(int i = 0; i < length; i++){
	    File  eearFile = files[i];
	    Element root = XMLUtil.validateDescriptor(eearFile);
	    DeployableObject dobj = new DeployableObject(eearFile, root);
	    DeploymentObjectsHolder.urltoElementsMap.put(dobj.getURL(), root);
	    deployableObjects.add(dobj);
    	}
    	/*
	 * Sort the files according to dependency so that the dependents
	 * will be installed before.
	 * For example if application one depends on application 2.
	 * The application 2 will be installed first. if application 2
	 * installation fails application 1 installation will be skipped.
	 */
    	ApplicationsSorter sorter = new ApplicationsSorter();
    	// create walks the list in the order the sorter leaves it. isDependentsCreated can only
    	// see statuses of applications already processed, so a dependency placed after its
    	// dependent would make that dependent fail.
    	sorter.sort(deployableObjects);
    	log.log(Level.INFO,"Sorted Applications: {0}",deployableObjects);

    	create(deployableObjects);
    	List vowrappers = DeploymentObjectsHolder.vowrappers;
    	// Starts the wrappers held in DeploymentObjectsHolder, not deployableObjects. Only names
    	// that create marked with status 1 are started.
    	start(vowrappers);
    }

    /**
     * Install the applications through the deployment manager support.
     * @param deployableObjects sorted applications
     */
    private void create(List deployableObjects){
	// An Exception that escapes an iteration ends the whole create phase. The inner catch takes
	// Throwable, so a single failed install does not.
	try{
	    Iterator it = deployableObjects.iterator();
	    while(it.hasNext()){
    		// Checked before each application. A shutdown skips the remaining installs, but those
    		// already installed keep their status.
    		if(StartupParams.shutdownCalled ==true){
    		    log.info("Shutdown called during server startup");
    		    return;
    		}
		DeployableObject dobj = (DeployableObject)it.next();
		String appName = dobj.dependable.getName(); //get the application name
		// A missing or failed dependency marks this application as status 2 without trying to
		// install it, which also fails any later application that depends on it. Example: B
		// depends on A. If A's install throws, A gets 2, then B finds 2 for A and also gets 2.
		boolean dependentsCreated = isDependentsCreated(dobj);
		if(dependentsCreated){ //dependents are deployed
		    try{
			support.install(dobj.getURL().toString());
			applicationStatus.put(appName,new Integer(1));
			consoleOut(appName,CREATED);
			log.log(Level.FINEST, "application status={0}",applicationStatus);
		    }
		    catch(Throwable ex){
			applicationStatus.put(appName,new Integer(2));
			log.log(Level.SEVERE, "Installation Failed: {0}", ex.getMessage());
			consoleOut(appName,FAILED);
			// The application is stopped and uninstalled only when a wrapper is registered under
			// this name. Errors from that cleanup are logged and the loop goes on.
			VOWrapper wrapper = DeploymentObjectsHolder.getWrapper(appName);
			if(wrapper != null){
			    Row appvo = wrapper.appvo;
			    try{
		        	controller.stop(wrapper, true,true);
		        	((BEDeploymentManagerSupport)support).uninstall(appvo,true);
			    }
			    catch(Throwable ex1){
				log.log(Level.SEVERE, "Error while uninstalling {0}", appName);
				log.log(Level.SEVERE, ex1.getMessage(), ex1);
			    }
			}
		    }
		}
		else{
		    applicationStatus.put(appName,new Integer(2));
		    consoleOut(appName,FAILED);
		    log.log(Level.INFO,"Application {0} marked as failed.",appName);
		}
	    }
	}
	catch(Exception ex){
	    log.severe("Exception in create during server startup");
	    log.log(Level.SEVERE,ex.getMessage(),ex);
	}
    }

    /**
     * Second phase of a cold start. It walks the wrappers in order and starts each application
     * whose status is 1, moving it to 3 on success or 4 on failure.
     */
    private void start(List valueObjects){
	try{
	    Iterator it = valueObjects.iterator();
	    while(it.hasNext()){
		if(StartupParams.shutdownCalled ==true){
		    log.info("Shutdown called during server startup");
		    return;
		}
		VOWrapper wrapper = (VOWrapper)it.next();
		Row appvo = wrapper.appvo;
		String applicationName = ((String)appvo.get("APPLICATIONNAME"));
	    // if application is not installed no need to start
	    Integer status = (Integer) applicationStatus.get(applicationName);
	    // A wrapper with no status was never handled by create, so it is neither started nor
	    // cleaned up here.
	    if(status ==null){
		log.log(Level.FINER,"Status for application {0} is null",applicationName);
		continue;
	    }
	    int statusValue = status.intValue();
	    // Entries with status 2 or 4 are skipped. A 4 can already be here when an earlier start
	    // failure marked this application as a dependent of the failed one.
	    if(statusValue == 1){
			try{
			    controller.start(wrapper,true);
			    consoleOut(applicationName,STARTED);
			    applicationStatus.put(applicationName,new Integer(3));
			}
			catch(Throwable ex){
			    log.log(Level.SEVERE,ex.getMessage(),ex);
			    consoleOut(applicationName,FAILED);
			    applicationStatus.put(applicationName,new Integer(4));
			    // The failed application's dependents get status 4 there, so this loop skips them
			    // when it reaches them later in the list.
			    uninstallDependents(wrapper,valueObjects);
			}
	    }
	}
	// The holder's shared collections are cleared only when the loop runs to its end. An early
	// return on shutdown skips this and leaves them filled.
	DeploymentObjectsHolder.vowrappers.clear();	//clear the vowrappers
	DeploymentObjectsHolder.urltoElementsMap.clear();
	DeploymentObjectsHolder.applicationDependencyWeights.clear();
	DeploymentObjectsHolder.clearLibraryJars();
	}
	catch(Exception ex){
	    log.severe("Exception in start during server startup");
	    log.log(Level.SEVERE,ex.getMessage(),ex);
	}
    }

    /**
     * Stop and uninstall the failed application and the applications depending on it.
     */
    private void uninstallDependents(VOWrapper wrapper,List valueObjects)throws Exception{
    	// The failed wrapper goes first, followed by its dependents in the order found. Walking
    	// the list backwards therefore handles dependents before the applications they depend on.
    	List tobeUninstalled = new ArrayList();
    	tobeUninstalled.add(wrapper);
	findApplicationstobeUninstalled(wrapper,tobeUninstalled,valueObjects);
    	log.log(Level.INFO,"Applications to be uninstalled=={0}",tobeUninstalled);
	int size =	tobeUninstalled.size();
    	// Every listed application is stopped before any is uninstalled. A stop error is not
    	// caught here and is thrown out of this method.
    	ListIterator destroyIterator = tobeUninstalled.listIterator(size);
    	while(destroyIterator.hasPrevious()==true){
    		VOWrapper uninstallWrapper = (VOWrapper)destroyIterator.previous();
		controller.stop(uninstallWrapper,true,true);
    	}
    	destroyIterator = tobeUninstalled.listIterator(size);
        while(destroyIterator.hasPrevious()==true){
    		VOWrapper uninstallWrapper = (VOWrapper)destroyIterator.previous();
    		Row destroyAppvo = uninstallWrapper.appvo;
            if(destroyAppvo != null){
            	try{
            		((BEDeploymentManagerSupport)support).uninstall(destroyAppvo,true);
            	}
            	catch(Throwable ex1){
            		log.log(Level.SEVERE, "Error while uninstalling {0}", destroyAppvo.get("APPLICATIONNAME"));
            		log.log(Level.SEVERE, ex1.getMessage(), ex1);
            	}
			}
        }
    }

    /**
     * Makes a single forward pass over valueObjects. An application is added when any of its
     * dependencies is already in the name list, and it then joins that list itself. Example: with
     * order A, B, C, where B depends on A and C on B, failing A adds B and then C. The order C, B,
     * A would add only B.
     */
    private void findApplicationstobeUninstalled(VOWrapper wrapper,List tobeUninstalled,List valueObjects)throws Exception {
	Row appvo = wrapper.appvo;
	String failedApplicationName = (String)appvo.get("APPLICATIONNAME");
	List tobeUninstalledApplicationNames = new ArrayList();
	tobeUninstalledApplicationNames.add(failedApplicationName);
	Iterator it = valueObjects.iterator();
	while(it.hasNext()){
		VOWrapper tempwrapper = (VOWrapper)it.next();
		Row tempvo	=	tempwrapper.appvo;
		String appName =	(String) tempvo.get("APPLICATIONNAME");
	    List dependencies = getDependOn(appName);		// get the dependencies from cache
    	Iterator depit = dependencies.iterator();
    	while(depit.hasNext()){
    		String depAppName = depit.next().toString();
    		if(tobeUninstalledApplicationNames.contains(depAppName)){
    			tobeUninstalled.add(tempwrapper);
    			tobeUninstalledApplicationNames.add(appName);
			    log.log(Level.FINER,"Adding application {0} to tobeUninstalled  list",appName);
			    log.log(Level.INFO,"Cannot start application {0}"+" The dependent application {1} is failed.", new Object[]{appName, depAppName});
			    consoleOut(appName, FAILED);
			    Integer startFailed = new Integer(4);
			    applicationStatus.put(appName,startFailed);
			    // One matching dependency is enough, and the break keeps the application from
			    // being added twice.
			    break;
    		}
    	}
	}

    }


    /**
     * Follows the same create-then-start sequence as a cold start, but the applications come from
     * database rows in the order applicationsAndDependencies gives them.
     */
    private void warmstart(DataObject applicationsAndDependencies) throws Exception{
    	log.info("Warm Start.");
	log.log(Level.FINER, "Sorted applications={0}",applicationsAndDependencies);
	createApplicationsInWarmStart(applicationsAndDependencies);	//deploy
	List vowrappers = DeploymentObjectsHolder.vowrappers; // vowrappers will be read from DeploymentObjectsHolder
	startApplicationsInWarmStart(vowrappers);
    }

    /**
     * Deploy the applications read from the database.
     *
     */
    private void createApplicationsInWarmStart(DataObject applicationsAndDependencies){
	try{
	    BEDeploymentManagerSupport deplsupport = (BEDeploymentManagerSupport)support;
	    // Rows must arrive with dependencies before dependents. isDependentsCreated treats a
	    // dependency that has no status yet as not deployed and fails the application.
	    Iterator it = applicationsAndDependencies.getRows("Application");
	    while(it.hasNext()){

    		if(StartupParams.shutdownCalled ==true){
    		    log.info("Shutdown called during server startup");
    		    return;
    		}
    		Row appvo = (Row)it.next();
    		String appName = (String) appvo.get("APPLICATIONNAME");
    	    boolean dependentsCreated = isDependentsCreated(appvo, applicationsAndDependencies);
    	    if(dependentsCreated){ //dependents are deployed
    		try{
    			String ccStatus = (String)appvo.get("STATUS");
    			// A NOT_DEPLOYED row is reinstalled from its stored URL: its Application row is
    			// deleted first, then it goes through the same install call a cold start uses. Any
    			// other status, including UNDEPLOYED set by updateAllObjects, goes to deploy.
    			if(ccStatus != null && ccStatus.equals("NOT_DEPLOYED")){
    			    log.log(Level.INFO," Inside NOT_DEPLOYED. Application to be installed :: {0}", appName);
    			    String url = (String)appvo.get("URL");
        			DataAccess.delete(new Criteria(new Column("Application", "APPLICATIONNAME"), appName, QueryConstants.EQUAL));
        			// Parsing the stored string as a URL makes a malformed value throw here, and
        			// the catch below records it as status 2.
        			deplsupport.install(new URL(url).toString());
    			}
    			else{
    			    deplsupport.deploy(appvo);
    			}
    			// Both branches end with status 1, so the start phase treats a reinstalled
    			// application and a redeployed one alike.
    			applicationStatus.put(appName,new Integer(1));
    			consoleOut(appName,CREATED);
    			log.log(Level.FINEST, "application status={0}",applicationStatus);
    		}
    		catch(Throwable ex){
    			applicationStatus.put(appName,new Integer(2));
    			log.log(Level.SEVERE, "Deployment Failed: {0}", ex.getMessage());
    			consoleOut(appName,FAILED);
    			VOWrapper wrapper = DeploymentObjectsHolder.getWrapper(appName);
    			if(wrapper != null){
    			    try{
						// This cleanup passes false as the stop's first flag and undeploys rather
						// than uninstalls, matching the warm-start path.
						controller.stop(wrapper, false,true);
						deplsupport.undeploy(appvo,true);
    			    }
		    		catch(Throwable ex1){
		    			log.log(Level.SEVERE, "Error while undeploying {0}", appName);
		    			log.log(Level.SEVERE, ex1.getMessage(), ex1);
		    		}
    			}
    		}
    	    }
    	    else{
	    	applicationStatus.put(appName,new Integer(2));
	    	consoleOut(appName,FAILED);
	    	log.log(Level.INFO,"Application {0} marked as failed.",appName);
    	    }
	    }
	}
	catch(Exception ex){
            log.severe("Exception in create during warm start");
            log.log(Level.SEVERE,ex.getMessage(),ex);
        }
    }

    /**
     * Warm-start counterpart of start. It passes false to controller.start, removes failed
     * applications with undeploy, and does not clear applicationDependencyWeights afterwards.
     */
    private void startApplicationsInWarmStart(List valueObjects){
	try{
	    Iterator it = valueObjects.iterator();
	    while(it.hasNext()){
		if(StartupParams.shutdownCalled ==true){
		    log.info("Shutdown called during server startup");
		    return;
		}
		VOWrapper wrapper = (VOWrapper)it.next();
		Row appvo = wrapper.appvo;
		String applicationName = (String)appvo.get("APPLICATIONNAME");
	//get to know whether u can start the application
	    Integer status = (Integer) applicationStatus.get(applicationName);
	    if(status ==null){
		log.log(Level.FINER,"Status for application {0} is null",applicationName);
		continue;
	    }
	    int statusValue = status.intValue();
	    if(statusValue == 1){
		try{
		    controller.start(wrapper,false);
		    consoleOut(applicationName,STARTED);
		    applicationStatus.put(applicationName,new Integer(3));
		}
		catch(Throwable ex){
		    log.log(Level.SEVERE,ex.getMessage(),ex);
		    consoleOut(applicationName,FAILED);
		    applicationStatus.put(applicationName,new Integer(4));
		    undeployDependents(wrapper,valueObjects);
		}
	    }
	}
	DeploymentObjectsHolder.vowrappers.clear(); //clear  VOWrapper
	DeploymentObjectsHolder.urltoElementsMap.clear();
	DeploymentObjectsHolder.clearLibraryJars();
	}
	catch(Exception ex){
	    log.severe("Exception in start during warm start");
	    log.log(Level.SEVERE,ex.getMessage(),ex);
	}
    }

    /**
     * Stop and undeploy the failed application and the applications depending on it.
     */
    private void undeployDependents(VOWrapper wrapper,List valueObjects)throws Exception{
	// Uses the same reverse stop-then-remove order as uninstallDependents, but each application is
	// undeployed rather than uninstalled.
	List tobeUndeployed = new ArrayList();
	tobeUndeployed.add(wrapper);
	findApplicationstobeUndeployed(wrapper,tobeUndeployed,valueObjects);
	log.log(Level.INFO,"Applications to be undeployed =={0}",tobeUndeployed);
	int size =	tobeUndeployed.size();
	ListIterator destroyIterator = tobeUndeployed.listIterator(size);
	while(destroyIterator.hasPrevious()==true){
	    VOWrapper undeployWrapper = (VOWrapper)destroyIterator.previous();
	    controller.stop(undeployWrapper,false,true);
	}
	destroyIterator = tobeUndeployed.listIterator(size);
	while(destroyIterator.hasPrevious()==true){
	    VOWrapper undeployWrapper = (VOWrapper)destroyIterator.previous();
    		Row destroyAppvo = undeployWrapper.appvo;
	    if(destroyAppvo != null){
		try{
		    ((BEDeploymentManagerSupport)support).undeploy(destroyAppvo,true);
		}
		catch(Throwable ex1){
		    log.log(Level.SEVERE, "Error while undeploying {0}", destroyAppvo.get("APPLICATIONNAME"));
		    log.log(Level.SEVERE, ex1.getMessage(), ex1);
		}
	    }
	}
    }

    /**
     * Makes the same single forward pass as findApplicationstobeUninstalled. Direct dependents,
     * and indirect ones listed after what they depend on, are added and given status 4.
     */
    private void findApplicationstobeUndeployed(VOWrapper wrapper,List tobeUndeployed,List valueObjects)throws Exception {
	Row appvo = wrapper.appvo;
	String failedApplicationName = (String)appvo.get("APPLICATIONNAME");
	List tobeUndeployedApplicationNames = new ArrayList();
	tobeUndeployedApplicationNames.add(failedApplicationName);
	Iterator it = valueObjects.iterator();
	while(it.hasNext()){
	    VOWrapper tempwrapper = (VOWrapper)it.next();
	    Row tempvo	=	tempwrapper.appvo;
	    String appName =	(String) tempvo.get("APPLICATIONNAME");
	    List dependencies = getDependOn(appName);		// get the dependencies from cache
	    Iterator depit = dependencies.iterator();
	    while(depit.hasNext()){
		String depAppName = depit.next().toString();
		if(tobeUndeployedApplicationNames.contains(depAppName)){
		    tobeUndeployed.add(tempwrapper);
		    tobeUndeployedApplicationNames.add(appName);
		    log.log(Level.FINER,"Adding application {0} to tobeUndeployed  list",appName);
		    log.log(Level.INFO,"Cannot start application {0}"+" The dependent application {1} is failed.", new Object[]{appName, depAppName});
		    consoleOut(appName, FAILED);
		    Integer startFailed = new Integer(4);
		    applicationStatus.put(appName,startFailed);
		    break;
		}
	    }
	}
    }

    /**
     * Runs after an unclean shutdown. It sets every Application row, and every ModuleInstance row
     * of this tier that has a URL, to UNDEPLOYED and saves both, so the warm start deploys each
     * application instead of reinstalling it. A failure in either save rolls back and rethrows,
     * which ends startService.
     */
    private DataObject updateAllObjects() throws Exception {
	DataObject objects = support.getApplicationsAndDependencies(true, false);
	// With no applications, null is returned as is and the module instances are left untouched.
	if(objects == null){
	    return objects;
	}
	try{
	    Iterator it = objects.getRows("Application");
	    while(it.hasNext()){
		Row approw = (Row)it.next();
		approw.set("STATUS", "UNDEPLOYED");
		objects.updateRow(approw);
	    }
	    // The saved DataObject replaces the local one, so the rows handed to warmstart carry the
	    // UNDEPLOYED status.
	    objects = support.updateDataObject(objects);
	}
	catch(Exception ex){
	    log.log(Level.SEVERE, ex.getMessage(), ex);
	    dbHandler.rollback();
	    throw ex;
	}
	Table moduleInstances  =new Table("ModuleInstance");
	SelectQuery query = new SelectQueryImpl(moduleInstances);
	Column attr = new Column("ModuleInstance", "*");
	Column name = new Column("ModuleInstance", "TCID");
	// Criteria codes as used here: EQUAL matches equal values and 1 is used with null, so this selects
	// rows whose TCID equals the tier-id system property and whose URL is not null.
	Criteria criteria = new Criteria(name,System.getProperty("tier-id"),
					 QueryConstants.EQUAL);
	Column urlCol = new Column("ModuleInstance", "URL");
	Criteria urlCriteria = new Criteria(urlCol,null,
					 1);
	criteria = criteria.and(urlCriteria);
	query.addSelectColumn(attr);
	query.setCriteria(criteria);
	// A null result means there are no module rows to reset, and the saved applications are
	// returned unchanged.
	DataObject moduleObjects = dbHandler.getObjects(query);
	if(moduleObjects == null){
	    return objects;
	}
	try{
	    Iterator it = moduleObjects.getRows("ModuleInstance");
	    while(it.hasNext()){
		Row mivo = (Row)it.next();
		mivo.set("STATUS", "UNDEPLOYED");
		moduleObjects.updateRow(mivo);
	    }
	    support.updateDataObject(moduleObjects);
	}
	catch(Exception ex){
	    log.log(Level.SEVERE, ex.getMessage(), ex);
	    dbHandler.rollback();
	    throw ex;
	}
	return objects;
    }

    private DataObject getAllApplications() throws Exception{
	return support.getApplications();
    }

    //File Filter will accept only files ending with .eear as input.
    class EEARFilter implements FileFilter {
	/**
	 * The match ignores case, so app.eear and APP.EEAR are both accepted.
	 */
	public boolean accept(File f){
	    String name = f.getName();
	    name = name.toLowerCase();
	    if(name.endsWith(".eear"))
		return true;
	    return false;
	}

    }

    /**
     * The names in dependable.dependents are the applications that must already be created before
     * this one. Status 1 passes, and a null or 2 returns false at once. Any other status also
     * passes, though during create only 1 and 2 are ever set. Example: entries A with 1 and B with
     * null give false on B.
     */
    private boolean isDependentsCreated(DeployableObject dobj){

	List dependents = dobj.dependable.dependents;	//check if dependency exists
    	if(dependents!=null && dependents.size()==0){
	    log.finer("returning true");
	    return true;        //return true when no dependents!
    	}

    	Iterator it = dependents.iterator();
    	while(it.hasNext()){
	    Dependent dependent = (Dependent)it.next();
	    String dependentName = dependent.getName();
	    Integer status = (Integer)applicationStatus.get(dependentName);
	    if(status == null){	// not installed
    		log.log(Level.INFO, "Cannot proceed installation for {0}"+" Dependent application {1} is not installed", new Object[]{dobj.getURL(), dependentName});
    		return false;
	    }
	    else{
    		int i = status.intValue();
    		if(i == 1){	// installed
    		}
    		else if(i == 2){	// install failed
    			log.log(Level.INFO, "Cannot proceed installation for {0}"+" The installation of dependent application {1} is failed.", new Object[]{dobj.getURL(), dependentName});
    			return false;
    		}
	    }
    	}
    	return true;
    }

    // check whether all dependents of the application have been deployed.
    private boolean isDependentsCreated(Row appvo,DataObject applicationsAndDependencies)throws Exception{
    //get all the dependends from the dataobject
	Iterator it 	=	applicationsAndDependencies.getRows("AppDependency", appvo);
	String appName	=	 (String) appvo.get("APPLICATIONNAME");
    //if no dependents go back!
	if(!it.hasNext()){	//if dependents not present
		return true;
	}
	while(it.hasNext()){
		Row appdepvo	=	(Row) it.next();
		String dependentName 	= (String) appdepvo.get("DEPAPPLICATIONNAME");
 		Integer	status	= (Integer)applicationStatus.get(dependentName);
		if(status == null){	// not deployed
 		    log.log(Level.INFO, "Cannot proceed deployment for application {0}"+" Dependent application {1} is not deployed ", new Object[]{appName, dependentName});
			return false;
		}
		else{
			int i = status.intValue();
			if(i == 1){	// deployed
			}
			else if(i == 2){	// deploy failed
			    log.log(Level.INFO, "Cannot proceed deployment for application {0}"+" The deployment of dependent application {1} is failed.", new Object[]{appName, dependentName});
				return false;
			}
		}
	}
	return true;
    }

    /**
     * Has two paths. When shutdown comes before the server finished starting, it works from the
     * wrappers and statuses built during startup. Otherwise it reloads the applications from the
     * database, then stops and undeploys them. Either path ends by clearing the holder's shared
     * state.
     */
    public void shutDown()throws Exception {
	if(StartupParams.shutdownBeforeServerStartup){
		List vowrappers = DeploymentObjectsHolder.vowrappers;
		//Destroy the applications when the server was not started
	    int size = vowrappers.size();
	    // Walking from the end stops later applications before earlier ones. Only status 3 is
	    // stopped, and it then becomes 5.
	    ListIterator lit = vowrappers.listIterator(size); //iterate in reverse order
	    while(lit.hasPrevious()){
		VOWrapper wrapper = (VOWrapper)lit.previous();
		Row appvo = wrapper.appvo;
		String appName = (String)appvo.get("APPLICATIONNAME");
		Integer status = (Integer)applicationStatus.get(appName);
		if(status !=null){
		    int statusValue = status.intValue();
		    if(statusValue ==3){
	    		controller.stop(wrapper,false,false);
	    		applicationStatus.put(appName,new Integer(5));
	    		consoleOut(appName,STOPPED);
		    }
		}
		else{
		    log.log(Level.FINER,"status is null for {0}",appName);
		}
	    }
	    lit = vowrappers.listIterator(size);
	    while(lit.hasPrevious()){
		VOWrapper wrapper = (VOWrapper)lit.previous();
		Row appvo = wrapper.appvo;
		String appName = (String)appvo.get("APPLICATIONNAME");
		Integer status = (Integer)applicationStatus.get(appName);
	    if(status ==null){
		log.log(Level.FINER,"status is null for {0}",appName);
		continue;
	    }
                if(status !=null){
		    int statusValue = status.intValue();
		    // Created-but-not-started applications (1) and just-stopped ones (5) are undeployed,
		    // and their status is removed on success. Applications that failed to create or start
		    // (2 or 4) are left alone.
		    if(statusValue == 1  || statusValue ==5 ){
			try{
			    ((BEDeploymentManagerSupport)support).undeploy(appvo);
			    consoleOut(appName,DESTROYED);
			    applicationStatus.remove(appName);
			}
			catch(Throwable ex){
			    log.log(Level.INFO,"Error occured while undeploying application {0} during shutdown. Ignoring the error",appName);
			    log.log(Level.SEVERE,ex.getMessage(),ex);
			}
		    }
		}
	    }
	}
	else{
		// No startup statuses are used on this path. A wrapper is rebuilt from the database for
		// each application so the controller has one to stop.
		DeploymentObjectsHolder.vowrappers.clear();	//clear  VOWrapper
		DataObject applications = support.getApplications(false, true);
		  log.log(Level.FINER,"Sorted applications={0} ",applications);
		Column urlCol = new Column("Application", "URL");
    	// Uses the same null criteria code as updateAllObjects, so only rows with a URL are
    	// stopped. The undeploy loop below reads every Application row, with or without a URL.
    	Criteria criteria = new Criteria(urlCol, null, 1);
		Iterator it = applications.getRows("Application", criteria);
		while(it.hasNext()){
		    Row appvo = (Row)it.next();
		    String appName = (String)appvo.get("APPLICATIONNAME");
		    DataObject modulesAndInstances =	support.getModulesAndInstances(appvo, false);
		    log.log(Level.FINER,"Modules and instances={0}",modulesAndInstances);
		    VOWrapper wrapper = new VOWrapper(appvo,modulesAndInstances);	//required for the Application controllers
		    DeploymentObjectsHolder.addVOs(appvo,modulesAndInstances);
		    controller.stop(wrapper, false,false);
		    consoleOut(appName,STOPPED);
		}
		it = applications.getRows("Application");
		while(it.hasNext()){
		    Row appvo = (Row)it.next();
		    String appName = (String)appvo.get("APPLICATIONNAME");
		    try{
			((BEDeploymentManagerSupport)support).undeploy(appvo);
			consoleOut(appName,DESTROYED);
		    }
		    catch(Throwable ex){
		    	log.log(Level.INFO,"Error occured while undeploying application {0} during shutdown. Ignoring the error",appName);
		    	log.log(Level.SEVERE,ex.getMessage(),ex);	
		    }
        }
	}
	// Runs on both paths, so the holder is left empty after any completed shutdown.
	DeploymentObjectsHolder.vowrappers.clear();
	DeploymentObjectsHolder.urltoElementsMap.clear();
	DeploymentObjectsHolder.clearLibraryJars();
    }

    /**
     * Pads the name with spaces to 50 characters so the labels line up. A 3-character name gets 47
     * spaces and its label starts at column 51, while a name of 50 or more characters gets no
     * padding.
     */
    public void consoleOut(String appName, String status){
    	ConsoleOut.print(appName);
    	for(int i= appName.length(); i< 50; i++)
    	    ConsoleOut.print(" ");
    	ConsoleOut.println(status);
	}

    /**
     * Returns the DEPAPPLICATIONNAME of every AppDependency row whose APPLICATIONNAME equals
     * appName. An application with no such rows gets an empty list, not null.
     */
    private List getDependOn(String appName)throws Exception{
	// Loaded once from the database on first use, then filtered in memory on each call.
	if(allDependencies == null){
	    allDependencies = dbHandler.getAllDependencies();
	}

    	Column appNameCol = new Column("AppDependency", "APPLICATIONNAME");
    	Criteria criteria = new Criteria(appNameCol,appName,QueryConstants.EQUAL);
    	List dependsList = new ArrayList();
    	Iterator deprows =allDependencies.getRows("AppDependency",criteria);
    	while(deprows.hasNext()) {
    		Row depRow = (Row)deprows.next();
    		String appname = ((String)depRow.get("DEPAPPLICATIONNAME"));
    		dependsList.add(appname);
    	}
		return dependsList;
    }
}
