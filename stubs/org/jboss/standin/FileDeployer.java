package org.jboss.standin;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.jboss.deployment.DeploymentException;
import org.jboss.deployment.DeploymentSorter;
import org.jboss.system.ServiceMBeanSupport;

/**
 * Stand-in for the server's main deployer (see README): it keeps the set of deployed URLs and logs
 * each call, and refuses a URL whose file does not exist. Nothing is run from the deployed archives.
 */
public class FileDeployer extends ServiceMBeanSupport implements FileDeployerMBean
{
  private Logger logger = Logger.getLogger(getClass().getName());
  private List deployed = new ArrayList();

  public synchronized void deploy(URL url) throws DeploymentException
  {
    if(!new File(url.getPath()).exists())
    {
      throw new DeploymentException("File does not exist: " + url);
    }
    logger.info("Deployed " + url);
    deployed.remove(url.toString());
    deployed.add(url.toString());
  }

  public synchronized void undeploy(URL url) throws DeploymentException
  {
    logger.info("Undeployed " + url);
    deployed.remove(url.toString());
  }

  public synchronized boolean isDeployed(URL url)
  {
    return deployed.contains(url.toString());
  }

  public String[] getSuffixOrder()
  {
    return DeploymentSorter.DEFAULT_SUFFIX_ORDER;
  }
}
