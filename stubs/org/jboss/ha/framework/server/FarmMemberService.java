package org.jboss.ha.framework.server;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.jboss.deployment.scanner.URLDeploymentScanner;
import org.jboss.ha.framework.interfaces.HAPartition;

/**
 * Stand-in for the farm member service of the JBoss 4.0 clustering jar, which is not served (see
 * README). Over the real URLDeploymentScanner, it scans the farm folders of its URL list and
 * registers with the partition named by its PartitionName (the MBean jboss:service=PartitionName), so
 * that the other nodes can call farmDeploy and farmUndeploy on it. Subclasses deploy and undeploy each
 * scanned file and tell the other nodes.
 */
public class FarmMemberService extends URLDeploymentScanner implements FarmMemberServiceMBean
{
  protected String mPartitionName;
  protected ObjectName mClusterPartitionName;

  /**
   * The deployed files by "parentName/fileName".
   */
  protected HashMap parentDUMap = new HashMap();

  /**
   * The "parentName/fileName" of files written or deleted here by another node's call, so that their
   * scan deploys or undeploys them without telling the cluster again.
   */
  protected HashSet remotelyDeployed = new HashSet();
  protected HashSet remotelyUndeployed = new HashSet();

  public void setPartitionName(String partitionName) throws MalformedObjectNameException
  {
    mPartitionName = partitionName;
    mClusterPartitionName = new ObjectName("jboss:service=" + partitionName);
  }

  protected void startService() throws Exception
  {
    HAPartition partition = (HAPartition) server.getAttribute(mClusterPartitionName, "HAPartition");
    partition.registerRPCHandler("FarmMemberService", this);
    super.startService();
  }

  protected FileContent getFileContent(File file) throws IOException
  {
    return new FileContent(file.getName(), Files.readAllBytes(file.toPath()));
  }

  /**
   * Writes a file received from another node into the local folder of that parent name; the scan
   * then deploys it.
   */
  public void farmDeploy(String parentName, FileContent file, Date date) throws IOException
  {
    synchronized(remotelyDeployed)
    {
      remotelyDeployed.add(parentName + "/" + file.name);
    }
    File target = new File(getFolder(parentName), file.name);
    Files.write(target.toPath(), file.content);
    target.setLastModified(date.getTime());
  }

  /**
   * Deletes a file that another node removed; the scan then undeploys it.
   */
  public void farmUndeploy(String parentName, String fileName)
  {
    synchronized(remotelyUndeployed)
    {
      remotelyUndeployed.add(parentName + "/" + fileName);
    }
    new File(getFolder(parentName), fileName).delete();
  }

  private File getFolder(String parentName)
  {
    for(Iterator it = urlList.iterator(); it.hasNext();)
    {
      File folder = new File(((URL) it.next()).getPath());
      if(folder.isDirectory() && folder.getName().equals(parentName))
      {
        return folder;
      }
    }
    throw new IllegalArgumentException("No farm folder named " + parentName);
  }
}
