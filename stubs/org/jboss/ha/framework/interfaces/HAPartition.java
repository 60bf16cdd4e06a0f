package org.jboss.ha.framework.interfaces;

import java.util.ArrayList;

/**
 * Stand-in for the cluster partition interface of the JBoss 4.0 clustering jar, which is not served
 * (see README): the services of a node register with it, and a call reaches the services of that
 * name on the other members of the partition.
 */
public interface HAPartition
{
  public void registerRPCHandler(String serviceName, Object handler);

  public ArrayList callMethodOnCluster(String serviceName, String methodName, Object[] args, boolean excludeSelf) throws Exception;
}
