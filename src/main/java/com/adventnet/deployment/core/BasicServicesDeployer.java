/*
 * Deploys, when the service starts, every archive named by a url element under the configured
 * element, resolving each name against the jboss.home.dir property and handing the resulting URL
 * to a Deployer MBean proxy. Both setters must run before startService, which reads both fields;
 * the first failure is logged and rethrown, ending the loop.
 */
package com.adventnet.deployment.core;

import java.io.File;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;

import org.jboss.deployment.Deployer;
import org.jboss.mx.util.MBeanProxyExt;
import org.jboss.system.ServiceMBeanSupport;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** 
 *
 * This service starts deploying basic services as given in the 
 * management service deployment xml  file.
 *
*/
public class BasicServicesDeployer extends ServiceMBeanSupport implements BasicServicesDeployerMBean{

    private Element urls = null;
    private Deployer deployer = null;
    private Logger log = Logger.getLogger(getClass().getName());

    /**
     * This method deploys the basic services to start 
     *
    */
    public void startService() throws Exception{
	try
	{
	    NodeList nl = urls.getElementsByTagName("url");
	    String path = System.getProperty("jboss.home.dir");
     	    Element container;
	    for (int i=0; i<nl.getLength(); i++)
	    {
		container = (Element) nl.item(i);
		String url = container.getAttribute("name");
		// A name such as deploy/a.sar under /opt/jboss becomes /opt/jboss/deploy/a.sar.
		File f = new File(path,url);
		URL u = f.toURL();
		// Entries deploy in document order; earlier ones stay deployed if a later one fails.
		deployer.deploy(u);
	    }
	}
	catch (Exception e)
	{
	    log.log(Level.SEVERE, e.getMessage(), e);
	    throw e;
	}
     }

    public void stopService() throws Exception{
    }

    public void seturls(Element urls){
	this.urls = urls;
    }
    public void setDeployer(ObjectName deployer){
	this.deployer = (Deployer)MBeanProxyExt.create(Deployer.class, deployer, server);
    }
}
