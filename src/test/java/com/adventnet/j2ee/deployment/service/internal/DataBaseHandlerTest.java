/*
 * Tests DataBaseHandler directly against the shared H2 database. describe builds and extracts a
 * one-module .eear and wraps it in an ApplicationDescriptor. install stores the application, then
 * its module rows. The tests check stored rows, refusal messages, weight sums, transaction
 * rollback and tier status. setUp empties Application and TierComponent and clears serverStarted
 * before each test, because dependency checks depend on that flag and one test sets it.
 */
package com.adventnet.j2ee.deployment.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.j2ee.deployment.InstallationException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DataBaseHandlerTest
{
  private DataBaseHandler handler;

  @BeforeClass
  public static void setUpClass() throws Exception
  {
    TestSupport.setUp("BE", "BE1");
  }

  @Before
  public void setUp() throws Exception
  {
    handler = DataBaseHandler.getHandler();
    TestSupport.execute("DELETE FROM Application");
    TestSupport.execute("DELETE FROM TierComponent");
    // installationStoresTheApplicationAndRefusesClashes sets this flag to true, so it is cleared
    // before every test.
    StartupParams.serverStarted = false;
  }

  private ApplicationDescriptor describe(String name, String dependencies, String moduleName) throws Exception
  {
    // Each application gets its own folder; the module's context is its own name, and it is on the
    // BE tier.
    File eear = TestSupport.eear(new File(TestSupport.home, name), name + ".eear",
        TestSupport.application(name, "", dependencies + "<module file=\"m.ear\"/>"),
        new String[] {"m.ear", TestSupport.module(moduleName, "context=\"" + moduleName + "\"", "<tier name=\"BE\"/>")});
    File extracted = new File(StartupParams.extractLocation, eear.getName());
    // The archive is extracted first, and the descriptor is built from the extracted folder, the
    // archive URL and the validated application descriptor.
    ApplicationController.extract(eear.toURL(), extracted);
    return new ApplicationDescriptor(extracted, eear.toURL(), XMLUtil.validateDescriptor(eear));
  }

  /**
   * Stores the application, then its module with tier, context and instance.
   */
  private void install(ApplicationDescriptor descriptor) throws Exception
  {
    // The application rows go in first, then the module rows from the same descriptor.
    handler.handleInstallation(descriptor);
    DataObject modulesAndInstances = descriptor.getModulesAndInstances();
    DataObject moduleDO = DataAccess.constructDataObject();
    // There is one module per descriptor, so the first row of each table is the whole module:
    // Module, ModuleTier and ModuleContext go in one DataObject, and ModuleInstance goes in a
    // second.
    moduleDO.addRow(modulesAndInstances.getFirstRow("Module"));
    moduleDO.addRow(modulesAndInstances.getFirstRow("ModuleTier"));
    moduleDO.addRow(modulesAndInstances.getFirstRow("ModuleContext"));
    DataObject instanceDO = DataAccess.constructDataObject();
    instanceDO.addRow(modulesAndInstances.getFirstRow("ModuleInstance"));
    handler.handleModuleInstallation(moduleDO, instanceDO);
  }

  private static void assertRefused(ApplicationDescriptor descriptor, String message) throws Exception
  {
    try
    {
      // Static, so it fetches the handler itself instead of using the instance field.
      DataBaseHandler.getHandler().handleInstallation(descriptor);
      fail("installed");
    }
    catch(InstallationException ex)
    {
      assertTrue(ex.getMessage(), ex.getMessage().contains(message));
    }
  }

  @Test
  public void installationStoresTheApplicationAndRefusesClashes() throws Exception
  {
    install(describe("A", "", "ModA"));
    assertTrue(handler.isObjectPresent(keyOf("A")));

    // Refused on the application name alone, even though the module name differs.
    assertRefused(describe("A", "", "ModA2"), "Application with name A already exists");
    // A new application is also refused when one of its module names is already stored.
    assertRefused(describe("B", "", "ModA"), "Module with name ModA already exists");

    // Dependencies are checked only once the server has started.
    StartupParams.serverStarted = true;
    assertRefused(describe("C", "<dependency name=\"X\"/>", "ModC"), "Dependent Application X is not installed");
    // A is installed but its row was never deployed, so depending on it is refused too.
    assertRefused(describe("D", "<dependency name=\"A\"/>", "ModD"), "Dependent Application A is not deployed");
    StartupParams.serverStarted = false;
    // With the flag cleared, the same missing dependency no longer blocks installation.
    handler.handleInstallation(describe("E", "<dependency name=\"X\"/>", "ModE"));
  }

  @Test
  public void modulesAreStoredAndRemovedWithTheirApplication() throws Exception
  {
    install(describe("A", "", "ModA"));
    String[] tables = {"Module", "ModuleTier", "ModuleContext", "ModuleInstance"};
    for(int i = 0; i < tables.length; i++)
    {
      // Installing one module stores exactly one row in each of the four tables.
      assertEquals(tables[i], 1, rows(tables[i]));
    }
    // Removing the application also removes all of its module rows.
    handler.handleUninstallation(keyOf("A"));
    assertFalse(handler.isObjectPresent(keyOf("A")));
    for(int i = 0; i < tables.length; i++)
    {
      assertEquals(tables[i], 0, rows(tables[i]));
    }
  }

  @Test
  public void addedWeightsAreTheDependenciesWeightsPlusTheirCount() throws Exception
  {
    addApplication("Two", 2);
    addApplication("Zero", 0);
    List dependencies = new ArrayList();
    dependencies.add(keyOf("Two"));
    dependencies.add(keyOf("Zero"));
    // The weights 2 and 0 add up to 2, plus the count of 2 dependencies, which gives 4.
    assertEquals(new Integer(4), handler.getAddedWeights(dependencies));
    // An empty list gives 0, not null.
    assertEquals(new Integer(0), handler.getAddedWeights(new ArrayList()));
  }

  @Test
  public void aRolledBackTransactionLeavesNothing() throws Exception
  {
    // A handler call that begins and commits inside the transaction joins it and leaves it open.
    handler.beginTransaction();
    addApplication("Gone", 0);
    // The uninstall of an absent application is a handler call that opens and commits its own work
    // inside the open transaction.
    handler.handleUninstallation(keyOf("Other"));
    // Gone disappears, which shows the nested commit did not end the outer transaction.
    handler.rollback();
    assertFalse(handler.isObjectPresent(keyOf("Gone")));

    handler.beginTransaction();
    addApplication("Kept", 0);
    handler.handleUninstallation(keyOf("Other"));
    // The commit keeps Kept, and the rollback in the next transaction drops only the second Gone.
    handler.commitTransaction();
    handler.beginTransaction();
    addApplication("Gone", 0);
    handler.rollback();
    assertTrue(handler.isObjectPresent(keyOf("Kept")));
    assertFalse(handler.isObjectPresent(keyOf("Gone")));
  }

  @Test
  public void tierStatusIsUpdatedAndHostAndPathChecked() throws Exception
  {
    DataObject tcvo = DataAccess.constructDataObject();
    Row tier = new Row("TierComponent");
    tier.set("TCID", "BE1");
    tier.set("TCTYPE", "BE");
    // Host and path match this machine and the jboss.home.dir set by TestSupport.setUp, which
    // checkHostAndPath compares against.
    tier.set("HOST", InetAddress.getLocalHost().getHostName());
    tier.set("PATH", System.getProperty("jboss.home.dir"));
    tier.set("STATUS", new Integer(1));
    tcvo.addRow(tier);
    handler.addObject(tcvo);

    // Changes only the status, from 1 to 2, on the stored BE1 row.
    handler.updateTierStatus(tcvo, new Integer(2), null);
    Row stored = handler.getObject(tier).getFirstRow("TierComponent");
    assertEquals(new Integer(2), stored.get("STATUS"));
    assertTrue(DataBaseHandler.checkHostAndPath());

    // Once the stored path no longer matches the home directory, the check fails.
    tier.set("PATH", "/elsewhere");
    tcvo.updateRow(tier);
    handler.updateObject(tcvo);
    assertFalse(DataBaseHandler.checkHostAndPath());
  }

  private static Row keyOf(String applicationName)
  {
    // A key row holding only the name, used for presence checks, lookups and uninstalling.
    Row key = new Row("Application");
    key.set("APPLICATIONNAME", applicationName);
    return key;
  }

  /**
   * Writes a bare Application row with a URL, an UNDEPLOYED status and a given DEPWEIGHT,
   * bypassing installation.
   */
  private void addApplication(String name, int weight) throws Exception
  {
    DataObject appvo = DataAccess.constructDataObject();
    Row app = keyOf(name);
    app.set("URL", "file:/" + name);
    app.set("STATUS", "UNDEPLOYED");
    app.set("DEPWEIGHT", new Integer(weight));
    appvo.addRow(app);
    handler.addObject(appvo);
  }

  private static int rows(String table) throws Exception
  {
    // Counts a table's rows through getSize, with a criteria on MODULENAME, a column all four
    // module tables share.
    return DeploymentManagerSupport.getSize(DataAccess.get(table, new Criteria(new Column(table, "MODULENAME"), null, 1)), table);
  }
}
