package com.adventnet.j2ee.deployment.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.j2ee.deployment.InstallationException;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/**
 * A tier of type FE over a database holding an application installed by the BE tier.
 */
public class FETierTest
{
  @Test
  public void theFETierDeploysOnlyItsModules() throws Exception
  {
    // The BE tier installs the application into the in-memory database that the FE tier then
    // reads.
    TestSupport.setUp("BE", "BE1");
    File eear = TestSupport.eear(new File(TestSupport.home, "archives"), "Shop.eear",
        TestSupport.application("Shop", "", "<module file=\"server.ear\"/><module file=\"front.ear\"/>"),
        new String[] {"server.ear", TestSupport.module("ShopServer", "", "<tier name=\"BE\"/>"),
            "front.ear", TestSupport.module("ShopFront", "context=\"shop\"", "<tier name=\"FE\"/>")});
    DeploymentManagerSupport be = DeploymentManagerSupport.getInstance();
    be.setDeployer(new TestSupport.RecordingDeployer());
    be.startService();
    be.install(eear.getPath());
    // The FE server has no extracted copy of its own.
    DeploymentManagerSupport.deleteDir(StartupParams.extractLocation);

    // setTier clears the singleton, so getInstance creates the FE manager over the same database
    // and home.
    TestSupport.setTier("FE", "FE1");
    DeploymentManagerSupport fe = DeploymentManagerSupport.getInstance();
    assertTrue(fe instanceof TierDeploymentManagerSupport);
    TestSupport.RecordingDeployer deployer = new TestSupport.RecordingDeployer();
    fe.setDeployer(deployer);
    fe.startService();
    // Only the module with the FE tier is deployed. ShopServer stays with BE1.
    assertEquals(Arrays.asList(new Object[] {"deploy front.ear"}), deployer.calls);
    assertTrue(fe.isDeployed("ShopFront", "FE1"));
    assertFalse(fe.isDeployed("ShopServer", "BE1"));
    // The application as a whole is not deployed from FE, because its BE module is not deployed.
    assertFalse(fe.isDeployed("Shop"));

    fe.undeploy("Shop");
    assertFalse(fe.isDeployed("ShopFront", "FE1"));
    fe.deployByName("Shop");
    assertTrue(fe.isDeployed("ShopFront", "FE1"));
    try
    {
      fe.install(eear.getPath());
      fail("installed");
    }
    catch(InstallationException ex)
    {
      assertEquals("Applications are installed and uninstalled on the BE tier only.", ex.getMessage());
    }
    fe.shutDown();
    assertFalse(fe.isDeployed("ShopFront", "FE1"));
    assertEquals(Arrays.asList(new Object[] {"deploy front.ear", "undeploy front.ear", "deploy front.ear", "undeploy front.ear"}), deployer.calls);

    // A run that is killed leaves lock.file and its instance DEPLOYED. The next start marks this
    // tier's instances UNDEPLOYED first, so a module that then fails to start is not deployed.
    fe.startService();
    // Removing the extracted front.ear makes that module fail on the next start.
    new File(StartupParams.extractLocation, "Shop.eear/front.ear").delete();
    // The BE1 rows are set DEPLOYED to show that the FE start resets only its own tier's
    // instances.
    TestSupport.execute("UPDATE ModuleInstance SET STATUS = 'DEPLOYED' WHERE TCID = 'BE1'");
    // A fresh FE manager without shutDown, as after a killed run.
    TestSupport.setTier("FE", "FE1");
    fe = DeploymentManagerSupport.getInstance();
    fe.setDeployer(deployer);
    fe.startService();
    assertFalse(fe.isDeployed("ShopFront", "FE1"));
    assertTrue(fe.isDeployed("ShopServer", "BE1"));
  }
}
