/*
 * Checks how .eear archives are read: the Application, dependency, module and instance rows built
 * from a valid descriptor on tier BE1, validation of descriptors against their DTD with the line
 * of the error in the message, and the order in which ApplicationsSorter puts applications, each
 * after the one it depends on.
 */
package com.adventnet.j2ee.deployment.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ArchivesTest
{
  @BeforeClass
  public static void setUpClass() throws Exception
  {
    // Set up once for the class; the BE type and id BE1 decide which module instances the
    // descriptor creates.
    TestSupport.setUp("BE", "BE1");
  }

  @Test
  public void aValidArchiveYieldsItsRows() throws Exception
  {
    File eear = TestSupport.eear(TestSupport.home, "shop.eear",
        TestSupport.application("Shop", "load-client-modules=\"true\" startup=\"COLD\"",
            "<description>A shop</description><dependency name=\"Base\" shallow=\"true\"/><dependency name=\"Tax\"/>"
            + "<module file=\"server.ear\"/><module file=\"front.ear\"/><module file=\"client.ear\"/>"),
        new String[] {
            "server.ear", TestSupport.module("ShopServer", "", "<tier name=\"BE\"/>"),
            "front.ear", TestSupport.module("ShopFront", "context=\"web\"", "<tier name=\"FE\"/>"),
            "client.ear", TestSupport.module("ShopClient", "context=\"shop\" startup=\"COLD\"", "<tier name=\"Client\"/><client-jar file=\"a.jar\"/><client-jar file=\"b.jar\"/>")});
    File extracted = new File(StartupParams.extractLocation, "shop.eear");
    // The descriptor is built from the extracted folder together with the validated root of the
    // archive.
    ApplicationController.extract(eear.toURL(), extracted);
    ApplicationDescriptor descriptor = new ApplicationDescriptor(extracted, eear.toURL(), XMLUtil.validateDescriptor(eear));

    Row app = descriptor.getAppVo().getFirstRow("Application");
    assertEquals("Shop", app.get(1));
    assertEquals("A shop", app.get(2));
    assertEquals(eear.toURL().toString(), app.get(3));
    assertEquals("shop.eear", app.get(4));
    assertEquals(Boolean.TRUE, app.get(5));
    // A freshly read application is UNDEPLOYED; the columns are read by index here.
    assertEquals("UNDEPLOYED", app.get(6));
    assertEquals("COLD", app.get(7));
    assertEquals(new Integer(2), app.get(8));
    List dependencies = new ArrayList();
    for(Iterator it = descriptor.getAppVo().getRows("AppDependency"); it.hasNext();)
    {
      Row dep = (Row) it.next();
      dependencies.add(dep.get("DEPAPPLICATIONNAME") + " " + dep.get("SHALLOW") + " " + dep.get("DEPINDEX"));
    }
    // DEPINDEX counts from 1 in descriptor order; a dependency without shallow gets false.
    assertEquals(Arrays.asList(new Object[] {"Base true 1", "Tax false 2"}), dependencies);

    DataObject modules = descriptor.getModulesAndInstances();
    assertEquals(3, DeploymentManagerSupport.getSize(modules, "Module"));
    assertEquals(3, DeploymentManagerSupport.getSize(modules, "ModuleTier"));
    // Only ShopFront and ShopClient name a context, so three modules give two ModuleContext rows.
    assertEquals(2, DeploymentManagerSupport.getSize(modules, "ModuleContext"));
    Row front = (Row) modules.getRows("Module", new Criteria(new Column("Module", "MODULENAME"), "ShopFront", 0)).next();
    assertEquals("front.ear", front.get("EARFILE"));
    // MODULEINDEX also counts from 1 in descriptor order: front.ear is second.
    assertEquals(new Integer(2), front.get("MODULEINDEX"));
    // The FE module has no instance on this BE tier; the client module has one.
    List instances = new ArrayList();
    for(Iterator it = modules.getRows("ModuleInstance"); it.hasNext();)
    {
      Row instance = (Row) it.next();
      instances.add(instance.get("MODULENAME") + " " + instance.get("TCID") + " " + instance.get("FILENAME") + " " + instance.get("STARTUP"));
    }
    // Instance startup falls back to WARM when the module names none; ShopClient keeps its own
    // COLD.
    assertEquals(Arrays.asList(new Object[] {"ShopServer BE1 server.ear WARM", "ShopClient BE1 client.ear COLD"}), instances);
    // Client jars and context are kept under module name plus tier id, the jars in descriptor
    // order.
    assertEquals(Arrays.asList(new Object[] {"a.jar", "b.jar"}), DeploymentObjectsHolder.clientJars.get("ShopClient+BE1"));
    assertEquals("shop", DeploymentObjectsHolder.contexts.get("ShopClient+BE1"));
    assertEquals("Shop", XMLUtil.getApplicationName(extracted));
  }

  @Test
  public void descriptorsAreValidatedAgainstTheirDtd() throws Exception
  {
    // A doctype with only a system identifier is read from there.
    File dtd = new File(TestSupport.home, "application.dtd");
    Files.copy(getClass().getClassLoader().getResourceAsStream("dtd/adventnet-application.dtd"), dtd.toPath());
    File systemOnly = TestSupport.eear(TestSupport.home, "system.eear",
        "<!DOCTYPE application SYSTEM \"" + dtd.toURI() + "\"><application name=\"S\"><module file=\"m.ear\"/></application>", new String[0]);
    // The DTD is copied from the classpath and named by its file URI.
    assertEquals("S", XMLUtil.validateDescriptor(systemOnly).getAttribute("name"));

    File eear = TestSupport.eear(TestSupport.home, "bad.eear",
        TestSupport.application("Bad", "", "\n<module/>"), new String[0]);
    try
    {
      XMLUtil.validateDescriptor(eear);
      fail("validated");
    }
    catch(Exception ex)
    {
      assertTrue(ex.getMessage(), ex.getMessage().contains("Line 4"));
    }
    File noDoctype = TestSupport.eear(TestSupport.home, "plain.eear", "<application name=\"P\"><module file=\"m.ear\"/></application>", new String[0]);
    try
    {
      XMLUtil.validateDescriptor(noDoctype);
      fail("validated");
    }
    catch(Exception ex)
    {
      assertTrue(ex.getMessage(), ex.getMessage().contains("Line 1"));
    }
  }

  @Test
  public void dependenciesAreSortedFirst() throws Exception
  {
    File folder = new File(TestSupport.home, "sort");
    List objects = new ArrayList();
    objects.add(deployable(folder, "C", "<dependency name=\"B\"/>"));
    objects.add(deployable(folder, "A", "<dependency name=\"Missing\"/>"));
    objects.add(deployable(folder, "B", "<dependency name=\"A\"/>"));
    // C needs B, B needs A and A needs an application that is not there: the sort yields A, B, C
    // with counts 1, 2, 3, each one above that of the application it depends on, the missing one
    // counting 0.
    new ApplicationsSorter().sort(objects);
    List names = new ArrayList();
    for(int i = 0; i < objects.size(); i++)
    {
      DeployableObject dobj = (DeployableObject) objects.get(i);
      names.add(dobj.getDependable().getName() + " " + dobj.numberOfDependents);
    }
    assertEquals(Arrays.asList(new Object[] {"A 1", "B 2", "C 3"}), names);
    assertEquals(new Integer(0), DeploymentObjectsHolder.applicationDependencyWeights.get("Missing"));
    // The same count does not make two archives the same.
    DeployableObject other = deployable(folder, "D", "");
    other.numberOfDependents = 1;
    // Equality does not rest on numberOfDependents, and comparing with null gives false.
    assertFalse(objects.contains(other) || other.equals(null));
  }

  private static DeployableObject deployable(File folder, String name, String dependencies) throws Exception
  {
    // Each archive holds only its descriptor: the module m.ear it names is not inside.
    File eear = TestSupport.eear(folder, name + ".eear", TestSupport.application(name, "", dependencies + "<module file=\"m.ear\"/>"), new String[0]);
    return new DeployableObject(eear, XMLUtil.validateDescriptor(eear));
  }
}
