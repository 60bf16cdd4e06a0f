/*
 * Deploys each scanned file on this node and replicates the change to the other cluster members,
 * handing files whose name ends in "eear" to an ApplicationController instead of JBoss. deploy and
 * undeploy act locally first, then update parentDUMap under a "parentDir/fileName" key, then check
 * remotelyDeployed or remotelyUndeployed with that same key. A key found there marks a change
 * replayed from another node, so it is only recorded here. Otherwise the change is broadcast as
 * farmDeploy or farmUndeploy over the cluster partition.
 */
package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.j2ee.deployment.service.DeploymentManager;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;

import org.jboss.deployment.scanner.URLDeploymentScanner;
import org.jboss.ha.framework.interfaces.HAPartition;
import org.jboss.ha.framework.server.FarmMemberService;
import org.jboss.ha.framework.server.FarmMemberServiceMBean;

public class ExtendedFarmService extends FarmMemberService {

    DeploymentManager deploymentManager;

    private static Logger log = Logger.getLogger("com.adventnet.j2ee.deployment.service.internal.ExtendedClusterService");

    /**
     * Called for each scanned file; does nothing while the inherited deployer is not yet set.
     */
    protected void deploy(URLDeploymentScanner.DeployedURL du){
        if ( deployer == null ) {
            return;
        }

        File file  = du.getFile();
        String fileName = file.getName();
        // Plain archives go straight to JBoss; an "eear" is only logged at this point and is
        // deployed further down, once the server has started.
        if(!fileName.endsWith("eear")) {
            try { 
                DeploymentManagerSupport.getInstance().deployInJBoss(file.toURL());
                // Recorded only after deployInJBoss returns, so a failed deploy is logged and left
                // out of deployedSet while the method carries on to the cluster steps.
                addToDeployed(du);
            }catch(Exception ex){
                log.log(Level.INFO,"Exception occured while deploying application in jboss for {0}",du);
                ex.printStackTrace();
            }   
        } else {
            log.log(Level.INFO,"DeployedURL going to get deployed {0} ",du);
            log.log(Level.INFO,"FileName of the eear {0}",fileName);
        }

        File parent = file.getParentFile();
        if ( parent == null ) {
            return;
        }

        // Joins the parent directory name and file name, e.g. "farm" and "app.ear" give
        // "farm/app.ear"; the remotely deployed set is looked up with this same key.
        String fullName = parent.getName() + "/" + file.getName();
        synchronized (parentDUMap){
            parentDUMap.put(fullName,du);
        }
        
        // while the server is starting, deployments are not replicated
        if ( getState() == STARTING )
        {
            log.log(Level.INFO,"Server is starting so it will return");
            return;
        }
        
        try {
            boolean consequenceOfRemoteCall = false;            
            synchronized ( remotelyDeployed )
            {
                // remove both tests for the marker and consumes it, so one remote farmDeploy
                // suppresses exactly one rebroadcast.
                consequenceOfRemoteCall = remotelyDeployed.remove(fullName);
            }
            log.log(Level.INFO,"consequenceOfRemoteCall {0}",new Object[]{new Boolean(consequenceOfRemoteCall)});
            // An eear is deployed here whichever node it was dropped on.
            if(StartupParams.serverStarted && fileName.endsWith("eear")) {
                log.log(Level.INFO,"Deployment will be triggered for file {0}",file);
                ApplicationController ac = ((BEDeploymentManagerSupport)DeploymentManagerSupport.getInstance()).getController();
                ac.deployInCluster(file);
            }
            if ( consequenceOfRemoteCall ) { // deployed from another node: only deploy locally
                addToDeployed(du);
                return;
            }
            
            // Recorded before the file is read and sent, so this node lists the file even if the
            // broadcast fails.
            addToDeployed(du);
            FarmMemberServiceMBean.FileContent fileContent = getFileContent(file);
            Date fileDate = new Date(file.lastModified());

            HAPartition lHAPartition = (HAPartition) getServer().getAttribute(mClusterPartitionName, "HAPartition");
            // Sends the parent directory name, file bytes and modification time so receiving nodes
            // can place the copy in the same directory with its date; the final true asks the
            // partition not to call this node itself.
            lHAPartition.callMethodOnCluster("FarmMemberService", "farmDeploy", new Object[] { parent.getName(), fileContent, fileDate}, true);

        }catch(Exception ex){
            log.log(Level.INFO,"Exception occured while installing {0} in a clustered server",new Object[]{du});
            log.log(Level.SEVERE,"Exception",ex);
        }
    }
    
    private void addToDeployed(URLDeploymentScanner.DeployedURL du)
    {
        du.deployed();
        deployedSet.add(du);
    }

    /**
     * Mirrors deploy: removes the file locally, drops the parentDUMap entry, then either consumes
     * a remote-undeploy marker or broadcasts farmUndeploy with the parent directory and file name.
     */
    protected void undeploy(URLDeploymentScanner.DeployedURL du){
        File  file   = du.getFile();
        File parent = file.getParentFile();
        String parentName = parent.getName();
        String fileName = file.getName();

        log.log(Level.INFO,"Undeploy is getting called for {0} ",new Object[]{du});   
        if(!fileName.endsWith("eear")) {
            try { 
                DeploymentManagerSupport.getInstance().undeployFromJBoss(file.toURL());
                removeFromDeployed(du);
            }catch(Exception ex){
                log.log(Level.SEVERE,"Exception occured while undeploying in jboss for {0}",new Object[]{du});
                log.log(Level.SEVERE,"Exception",ex);
            }
        }

        String fullName = parent.getName()+'/'+file.getName();
        synchronized(parentDUMap){
            parentDUMap.remove(fullName);
        }
        
        // While stopping, the local removal is done but nothing is replicated.
        if ( getState() == STOPPING )
            return;

        try {
            boolean consequenceOfRemoteCall = false;
            synchronized ( remotelyUndeployed )
            {
                consequenceOfRemoteCall = remotelyUndeployed.remove(fullName);
            }
            // An eear is undeployed here whichever node it was removed from.
            if(StartupParams.serverStarted && fileName.endsWith("eear")) {
                // The extracted copy of an eear is expected under the extract location with the
                // archive's own file name; without it neither the application name nor its ear
                // files can be found, so the method returns before touching deployedSet or the
                // cluster.
                File extractedEEARFile = new File(StartupParams.extractLocation,fileName);
                if(!extractedEEARFile.exists()) {
                    log.log(Level.INFO,"Extracted directory for {0} does not exist. Undeply wil not happen ",new Object []{fileName});
                    return;
                }
                String applicationName = XMLUtil.getApplicationName(extractedEEARFile);
                log.log(Level.INFO,"Application to be undeployed {0} ",new Object []{applicationName});
                // Collects the extracted entries whose name ends in "ear"; the filter is built
                // with no prefix.
                File [] earFiles = extractedEEARFile.listFiles(new ExtractedFileFilter(null,"ear"));
                log.log(Level.INFO,"Number of ear files to be undeployed {0}",new Object[]{new Integer(earFiles.length)});
                ApplicationController ac = ((BEDeploymentManagerSupport)DeploymentManagerSupport.getInstance()).getController();
                ac.undeployInCluster(applicationName,earFiles);
            }
            // A marker set by a remote farmUndeploy means the change came from another node, so it
            // is not sent back out.
            if ( consequenceOfRemoteCall ) { // undeployed from another node: only undeploy locally
                removeFromDeployed(du);
                return;
            }

            removeFromDeployed(du);
            HAPartition lHAPartition = (HAPartition) getServer().getAttribute(mClusterPartitionName, "HAPartition");
            lHAPartition.callMethodOnCluster("FarmMemberService", "farmUndeploy", new Object[] { parentName , fileName}, true);

        }catch(Exception ex){
            log.log(Level.INFO,"Exception occured while uninstalling application in a clustered server");
            ex.printStackTrace();
        }
    }
    
    private void removeFromDeployed(URLDeploymentScanner.DeployedURL du)
    {
        deployedSet.remove(du);
    }

    /**
     * Looks up "DeploymentManager" through a new InitialContext on the first call and caches it; a
     * failed lookup throws and leaves the field null, so the next call tries again.
     */
    private DeploymentManager getDeploymentManager() throws Exception {
        if ( deploymentManager == null) {
            InitialContext ic = new InitialContext();
            deploymentManager = (DeploymentManager)ic.lookup("DeploymentManager");
        }
        return deploymentManager;
    }
    /**
     * Accepts a file by name prefix, suffix or both; a null argument skips that test, and if both
     * are null nothing is accepted.
     */
    class ExtractedFileFilter implements FileFilter  {
        String startsWith;
        String endsWith;
        public ExtractedFileFilter(String startsWith ,String endsWith) {
            this.startsWith = startsWith;
            this.endsWith = endsWith;
        }
        public boolean accept(File f) {
            String name = f.getName();
            if((endsWith != null) && name.endsWith(endsWith) && startsWith != null && name.startsWith(startsWith)){
               return true;
            }
            // Suffix only, as undeploy uses it: with (null, "ear"), "app.ear" passes and "app.war"
            // does not.
            if(startsWith == null && endsWith != null && name.endsWith(endsWith) ) {
               return true;
            }
            if(endsWith == null && startsWith != null && name.startsWith(startsWith)) {
               return true;
            }
            return false;
        }
    }
}
