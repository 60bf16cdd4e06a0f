/*
 * Runs DeploymentService in its own MBean server with a FileDeployer registered as the main
 * deployer: an .eear holding one BE module is deployed at start, undeployed and redeployed through
 * the MBean operations, and undeployed at stop.
 */
package com.adventnet.j2ee.deployment.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.j2ee.deployment.service.internal.StartupParams;
import com.adventnet.j2ee.deployment.service.internal.TestSupport;

import java.io.File;
import java.net.URL;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.jboss.standin.FileDeployer;
import org.jboss.standin.Server;
import org.junit.Test;

public class DeploymentServiceTest
{
  @Test
  public void theServiceDeploysTheArchivesAtStartAndUndeploysThemAtStop() throws Exception
  {
    TestSupport.setUp("BE", "BE1");
    // The archive goes into the apps folder named below; the service extracts it into work, which
    // gives the module path checked after start.
    TestSupport.eear(new File(TestSupport.home, "apps"), "Base.eear", TestSupport.application("Base", "", "<module file=\"base.ear\"/>"),
        new String[] {"base.ear", TestSupport.module("BaseModule", "", "<tier name=\"BE\"/>")});
    MBeanServer server = Server.createMBeanServer();
    ObjectName deployerName = new ObjectName("jboss.system:service=MainDeployer");
    FileDeployer deployer = new FileDeployer();
    server.registerMBean(deployer, deployerName);
    DeploymentService service = new DeploymentService();
    ObjectName name = new ObjectName("adventnet:service=DeploymentManager");
    server.registerMBean(service, name);
    service.setDeployer(deployerName);
    service.setApplicationsDirectory("apps");
    service.setExtractDirectory("work");

    service.start();
    URL ear = new File(TestSupport.home, "work/Base.eear/base.ear").toURL();
    assertTrue(deployer.isDeployed(ear));
    assertTrue(StartupParams.serverStarted);
    // After start the notifier is registered under NOTIFIER_NAME.
    assertTrue(server.isRegistered(new ObjectName(DeploymentService.NOTIFIER_NAME)));
    // The exact message shows nothing failed, since collected errors would follow after " with
    // errors: ".
    assertEquals("Application Base undeployed", server.invoke(name, "undeploy", new Object[] {"Base"}, new String[] {"java.lang.String"}));
    assertFalse(deployer.isDeployed(ear));
    server.invoke(name, "deployByName", new Object[] {"Base"}, new String[] {"java.lang.String"});
    assertTrue(deployer.isDeployed(ear));

    service.stop();
    assertFalse(deployer.isDeployed(ear));
    assertFalse(StartupParams.serverStarted);
    // Stopping also removes lock.file from the working directory.
    assertFalse(new File("lock.file").exists());
  }
}
