package com.adventnet.deployment.core;

import javax.management.ObjectName;

import org.jboss.system.ServiceMBean;
import org.w3c.dom.Element;

/**
 * Management interface of BasicServicesDeployer: the url elements to deploy and the Deployer that
 * deploys them.
 */
public interface BasicServicesDeployerMBean extends ServiceMBean {
  /**
   * Receives the url elements as one DOM element rather than as parsed values.
   */
  public void seturls(Element urls);

  public void setDeployer(ObjectName deployer);
}
