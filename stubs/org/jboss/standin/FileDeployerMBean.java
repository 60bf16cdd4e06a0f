package org.jboss.standin;

import org.jboss.deployment.Deployer;
import org.jboss.system.ServiceMBean;

/**
 * Management interface of the Deployer stand-in (see README).
 */
public interface FileDeployerMBean extends ServiceMBean, Deployer
{
  /** The order of deployment by file suffix, which the deployment scanners' sorter reads. */
  String[] getSuffixOrder();
}
