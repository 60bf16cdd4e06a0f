/*
 * Checks DeploymentManagerSupport's read-only queries against rows inserted once in setUpClass.
 * The data is a chain C, B, A with weights 0, 1, 2 joined by AppDependency, and an application D
 * without a URL. A has two modules, A1 on BE and A2 on Client with context shop, each with an
 * instance on BE1. No test writes, so all tests share these rows and run in any order.
 */
package com.adventnet.j2ee.deployment.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.j2ee.deployment.DeploymentException;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DeploymentManagerSupport's queries over installed rows: A depends on B, B on C; D has no URL.
 */
public class DeploymentQueriesTest
{
  /**
   * Static so that setUpClass can set it once for every test.
   */
  private static DeploymentManagerSupport support;

  @BeforeClass
  public static void setUpClass() throws Exception
  {
    TestSupport.setUp("BE", "BE1");
    support = DeploymentManagerSupport.getInstance();
    // The handler is assigned directly, because the service is not started in this class.
    support.dbHandler = DataBaseHandler.getHandler();
    insert("TierComponent", new Object[] {"TCID", "BE1", "TCTYPE", "BE"});
    // The applications are inserted in the order C, A, B, D, not by weight, so the expected orders
    // below come from the queries rather than from insertion.
    insert("Application", new Object[] {"APPLICATIONNAME", "C", "URL", "file:/c", "STATUS", "DEPLOYED", "STARTUP", "WARM", "DEPWEIGHT", new Integer(0)});
    insert("Application", new Object[] {"APPLICATIONNAME", "A", "URL", "file:/a", "STATUS", "UNDEPLOYED", "STARTUP", "COLD", "DEPWEIGHT", new Integer(2)});
    insert("Application", new Object[] {"APPLICATIONNAME", "B", "URL", "file:/b", "STATUS", "DEPLOYED", "STARTUP", "WARM", "DEPWEIGHT", new Integer(1)});
    insert("Application", new Object[] {"APPLICATIONNAME", "D", "STATUS", "DEPLOYED", "DEPWEIGHT", new Integer(0)});
    insert("AppDependency", new Object[] {"APPLICATIONNAME", "A", "DEPAPPLICATIONNAME", "B", "DEPINDEX", new Integer(1)});
    insert("AppDependency", new Object[] {"APPLICATIONNAME", "B", "DEPAPPLICATIONNAME", "C", "DEPINDEX", new Integer(1)});
    // A2 goes in before A1, with module indexes 2 and 1.
    insert("Module", new Object[] {"MODULENAME", "A2", "APPLICATIONNAME", "A", "EARFILE", "a2.ear", "MODULEINDEX", new Integer(2)});
    insert("Module", new Object[] {"MODULENAME", "A1", "APPLICATIONNAME", "A", "EARFILE", "a1.ear", "MODULEINDEX", new Integer(1)});
    insert("ModuleTier", new Object[] {"MODULENAME", "A1", "TIERNAME", "BE"});
    insert("ModuleTier", new Object[] {"MODULENAME", "A2", "TIERNAME", "Client"});
    insert("ModuleContext", new Object[] {"MODULENAME", "A2", "CONTEXT", "shop"});
    insert("ModuleInstance", new Object[] {"MODULENAME", "A1", "TCID", "BE1", "STATUS", "DEPLOYED", "STARTUP", "WARM", "FILENAME", "a1.ear"});
    insert("ModuleInstance", new Object[] {"MODULENAME", "A2", "TCID", "BE1", "STATUS", "UNDEPLOYED", "STARTUP", "COLD", "FILENAME", "a2.ear"});
  }

  /**
   * values alternates column name and value; an array of odd length would throw
   * ArrayIndexOutOfBoundsException on its last name.
   */
  private static void insert(String table, Object[] values) throws Exception
  {
    Row row = new Row(table);
    for(int i = 0; i < values.length; i += 2)
    {
      row.set((String) values[i], values[i + 1]);
    }
    DataObject dobj = DataAccess.constructDataObject();
    dobj.addRow(row);
    DataAccess.add(dobj);
  }

  /**
   * Collects a column's values in the order the DataObject iterates its rows.
   */
  private static List values(DataObject dobj, String table, String column)
  {
    List values = new ArrayList();
    for(Iterator it = dobj.get(table, column); it.hasNext();)
    {
      values.add(it.next());
    }
    return values;
  }

  @Test
  public void applicationsAreListedByWeightWithTheirDependencies() throws Exception
  {
    DataObject all = support.getApplicationsAndDependencies(true, false);
    // C, B, A follows DEPWEIGHT 0, 1, 2, and D is not in the list.
    assertEquals(Arrays.asList(new Object[] {"C", "B", "A"}), values(all, "Application", "APPLICATIONNAME"));
    assertEquals(Arrays.asList(new Object[] {"C", "B"}), values(all, "AppDependency", "DEPAPPLICATIONNAME"));
    // These flags give only B and C, the DEPLOYED rows that have a URL.
    assertEquals(Arrays.asList(new Object[] {"B", "C"}), values(support.getApplicationsAndDependencies(false, true), "Application", "APPLICATIONNAME"));
  }

  @Test
  public void dependentApplicationsFollowTheChainInWeightOrder() throws Exception
  {
    // A brings in its whole chain, ordered by weight, with itself last: C (0), B (1), A (2).
    assertEquals(Arrays.asList(new Object[] {"C", "B", "A"}), support.getDependentApplications("A"));
    // C has no dependencies, so the list holds only C.
    assertEquals(Arrays.asList(new Object[] {"C"}), support.getDependentApplications("C"));
  }

  @Test
  public void dependenciesForAndOverAnApplication() throws Exception
  {
    // "For" gives what B depends on, and "Over" gives what depends on B.
    assertEquals(Arrays.asList(new Object[] {"C"}), values(support.getDependenciesFor("B"), "Application", "APPLICATIONNAME"));
    assertEquals(Arrays.asList(new Object[] {"A"}), values(support.getDependenciesOver("B"), "Application", "APPLICATIONNAME"));
    try
    {
      support.getDependenciesFor("X");
      fail("found X");
    }
    catch(DeploymentException ex)
    {
      assertTrue(ex.getMessage().contains("X is not installed"));
    }
  }

  @Test
  public void modulesInstancesStatusesAndContexts() throws Exception
  {
    assertEquals(2, DeploymentManagerSupport.getSize(support.getModules("A"), "Module"));
    assertEquals(2, DeploymentManagerSupport.getSize(support.getModuleInstancesForApplication("A"), "ModuleInstance"));
    // The application status comes from the Application row, and the module status comes from the
    // ModuleInstance row for the given tier.
    assertTrue(support.isDeployed("B"));
    assertFalse(support.isDeployed("A"));
    assertTrue(support.isDeployed("A1", "BE1"));
    assertFalse(support.isDeployed("A2", "BE1"));
    // Both A's row and A2's instance on BE1 have COLD as their startup mode.
    assertEquals("COLD", support.getStartupMode("A"));
    assertEquals("COLD", support.getStartupMode("A2", "BE1"));
    assertEquals("A2", support.getModuleForContext("shop"));
    // A context that no row maps to gives null, not an exception.
    assertNull(support.getModuleForContext("none"));
    assertEquals("shop", support.getWebContexts().getProperty("A2"));
    // Only A2 has a ModuleContext row, so the property set holds one entry.
    assertEquals(1, support.getWebContexts().size());
  }

  @Test
  public void completeInformationHoldsTheApplicationAndItsDependencies() throws Exception
  {
    DataObject info = support.getCompleteApplicationInfo("A", false);
    assertEquals(Arrays.asList(new Object[] {"A"}), values(info, "Application", "APPLICATIONNAME"));
    // A1 is listed before A2 even though A2 was inserted first.
    assertEquals(Arrays.asList(new Object[] {"A1", "A2"}), values(info, "Module", "MODULENAME"));
    assertEquals(2, DeploymentManagerSupport.getSize(info, "ModuleInstance"));
    assertEquals(Arrays.asList(new Object[] {"shop"}), values(info, "ModuleContext", "CONTEXT"));
    // Only the direct dependency B is listed, not C, which B depends on.
    assertEquals(Arrays.asList(new Object[] {"B"}), values(info, "AppDependency", "DEPAPPLICATIONNAME"));
    // With the flag set, the Application table still holds only A.
    assertEquals(Arrays.asList(new Object[] {"A"}), values(support.getCompleteApplicationInfo("A", true), "Application", "APPLICATIONNAME"));
  }
}
