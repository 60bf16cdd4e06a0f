package org.jboss.ha.framework.server;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import javax.management.MalformedObjectNameException;

import org.jboss.deployment.scanner.URLDeploymentScannerMBean;

/**
 * Management interface of the farm member stand-in (see README).
 */
public interface FarmMemberServiceMBean extends URLDeploymentScannerMBean
{
  public void setPartitionName(String partitionName) throws MalformedObjectNameException;

  public void farmDeploy(String parentName, FileContent file, Date date) throws IOException;

  public void farmUndeploy(String parentName, String fileName);

  /**
   * A farmed file as it travels to the other nodes.
   */
  public static class FileContent implements Serializable
  {
    public String name;
    public byte[] content;

    public FileContent(String name, byte[] content)
    {
      this.name = name;
      this.content = content;
    }

    public String toString()
    {
      return name + " (" + content.length + " bytes)";
    }
  }
}
