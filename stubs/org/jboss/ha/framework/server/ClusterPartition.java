package org.jboss.ha.framework.server;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jboss.ha.framework.interfaces.HAPartition;
import org.jboss.system.ServiceMBeanSupport;

/**
 * Stand-in for the cluster partition of the JBoss 4.0 clustering jar, which is not served (see
 * README). It is no network: the members of a partition are the started partitions of that name in
 * this JVM, one per node, and a call on the cluster invokes the method on the service of that name
 * registered with each other member.
 */
public class ClusterPartition extends ServiceMBeanSupport implements ClusterPartitionMBean, HAPartition
{
  private static List members = new ArrayList();

  private Logger logger = Logger.getLogger(getClass().getName());

  private String partitionName;
  private Map handlers = new HashMap();

  public void setPartitionName(String partitionName)
  {
    this.partitionName = partitionName;
  }

  public HAPartition getHAPartition()
  {
    return this;
  }

  protected void startService()
  {
    synchronized(members)
    {
      members.add(this);
    }
  }

  protected void stopService()
  {
    synchronized(members)
    {
      members.remove(this);
    }
  }

  public void registerRPCHandler(String serviceName, Object handler)
  {
    handlers.put(serviceName, handler);
  }

  /**
   * The results of the method on each member's service of that name, this member's left out when
   * excludeSelf is set.
   */
  public ArrayList callMethodOnCluster(String serviceName, String methodName, Object[] args, boolean excludeSelf) throws Exception
  {
    List others;
    synchronized(members)
    {
      others = new ArrayList(members);
    }
    logger.info("callMethodOnCluster " + serviceName + "." + methodName + " " + Arrays.asList(args) + " on partition " + partitionName);
    ArrayList results = new ArrayList();
    for(Iterator it = others.iterator(); it.hasNext();)
    {
      ClusterPartition member = (ClusterPartition) it.next();
      Object handler = member.handlers.get(serviceName);
      if((excludeSelf && member == this) || !partitionName.equals(member.partitionName) || handler == null)
      {
        continue;
      }
      Method[] methods = handler.getClass().getMethods();
      for(int i = 0; i < methods.length; i++)
      {
        if(methods[i].getName().equals(methodName) && methods[i].getParameterTypes().length == args.length)
        {
          results.add(methods[i].invoke(handler, args));
          break;
        }
      }
    }
    return results;
  }
}
