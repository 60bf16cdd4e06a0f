package org.jboss.ha.framework.server;

import org.jboss.ha.framework.interfaces.HAPartition;
import org.jboss.system.ServiceMBean;

/**
 * Management interface of the partition stand-in (see README).
 */
public interface ClusterPartitionMBean extends ServiceMBean
{
  public void setPartitionName(String partitionName);

  public HAPartition getHAPartition();
}
