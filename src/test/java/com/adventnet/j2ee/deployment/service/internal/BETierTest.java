/*
 * Drives the BE tier manager end to end through DeploymentManagerSupport.getInstance(). Each test
 * builds .eear archives with TestSupport in a folder of its own and points StartupParams.directory
 * at it. It then starts the service with its console captured and checks the printed status lines,
 * the RecordingDeployer's calls, database rows, Client.jnlp and lock.file. setUpClass creates one
 * server home and database for the whole class and registers a notification listener once. setUp
 * resets the tier, the tables and the shared holders and installs a fresh recorder, so no test
 * relies on another having run.
 */
package com.adventnet.j2ee.deployment.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.j2ee.deployment.DeploymentException;
import com.adventnet.j2ee.deployment.InstallationException;
import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The BE tier through DeploymentManagerSupport.getInstance(), as the deployment service starts it.
 */
public class BETierTest
{
  /**
   * Filled by the listener from setUpClass with one "type moduleName undeployed" string per
   * notification. It is static because that listener outlives every test instance, and setUp
   * clears it so each test sees only its own notifications.
   */
  private static List notifications = new ArrayList();

  /**
   * Holds "deploy x.ear" and "undeploy x.ear" in the order the manager drives them; tests clear it
   * between phases to compare one phase at a time.
   */
  private TestSupport.RecordingDeployer deployer = new TestSupport.RecordingDeployer();
  /**
   * Assigned in setUp after TestSupport.reset has cleared the singleton, so each test works with a
   * newly built manager.
   */
  private DeploymentManagerSupport support;

  @BeforeClass
  public static void setUpClass() throws Exception
  {
    // Runs once, so all tests share one temporary home and in-memory H2 database; per-test
    // isolation comes from setUp emptying the tables.
    TestSupport.setUp("BE", "BE1");
    // Registered on the notifier once for the class rather than in setUp, since the notifier is
    // reached through a static accessor and keeps its listeners across tests.
    DeploymentNotifier.getNotifier().addNotificationListener(new NotificationListener()
    {
      public void handleNotification(Notification notification, Object handback)
      {
        // The user data is cast to DeploymentNotificationInfo; its module name can be null, as the
        // "null false" entries in the cold-start test show.
        DeploymentNotificationInfo info = (DeploymentNotificationInfo) notification.getUserData();
        notifications.add(notification.getType() + " " + info.getModuleName() + " " + info.isUndeployed());
      }
    }, null, null);
  }

  @Before
  public void setUp() throws Exception
  {
    // Must run before getInstance: reset nulls the singleton field, so the next getInstance builds
    // a new BE manager over emptied tables.
    TestSupport.reset();
    support = DeploymentManagerSupport.getInstance();
    // Set before any start so that every deploy and undeploy the manager makes lands in this
    // test's recorder.
    support.setDeployer(deployer);
    notifications.clear();
  }

  /**
   * Base, and Shop that depends on Base and has a server and a client module, in a folder of their
   * own.
   */
  private static File archives(String folderName, boolean brokenBase) throws Exception
  {
    File folder = new File(TestSupport.home, folderName);
    // With brokenBase, base.ear gets an empty README instead of a module descriptor, so Base
    // cannot be set up at start.
    TestSupport.eear(folder, "Base.eear", TestSupport.application("Base", "", "<module file=\"base.ear\"/>"),
        new String[] {"base.ear", brokenBase ? null : TestSupport.module("BaseModule", "context=\"base\"", "<tier name=\"BE\"/>")});
    // Shop depends on Base and sets load-client-modules, so its Client-tier module is also
    // deployed here and its shop-client.jar appears in Client.jnlp.
    TestSupport.eear(folder, "Shop.eear", TestSupport.application("Shop", "load-client-modules=\"true\"",
        "<dependency name=\"Base\"/><module file=\"shop-server.ear\"/><module file=\"shop-client.ear\"/>"),
        new String[] {"shop-server.ear", TestSupport.module("ShopServer", "", "<tier name=\"BE\"/>"),
            "shop-client.ear", TestSupport.module("ShopClient", "context=\"shop\"", "<tier name=\"Client\"/><client-jar file=\"shop-client.jar\"/>")});
    // Start scans this folder, so it has to be set before start() runs.
    StartupParams.directory = folder;
    return folder;
  }

  private static String jnlp() throws Exception
  {
    // Reread on each call, because deploy and undeploy rewrite the file.
    return Files.readString(new File(TestSupport.home, "deploy/jnlp.war/Client.jnlp").toPath());
  }

  private String start() throws Exception
  {
    // Returns only what startService printed, which the tests match line by line.
    return TestSupport.console(new TestSupport.Task()
    {
      public void run() throws Exception
      {
        support.startService();
      }
    });
  }

  @Test
  public void aColdStartInstallsTheArchivesAndAWarmStartRedeploysThem() throws Exception
  {
    archives("cold", false);
    String console = start();
    // matches needs the whole output to be exactly these four lines: every application is CREATED,
    // then every one is STARTED, with Base ahead of Shop in both passes because Shop depends on
    // it.
    assertTrue(console, console.matches("(?s)Base +\\[CREATED\\]\nShop +\\[CREATED\\]\nBase +\\[STARTED\\]\nShop +\\[STARTED\\]\n"));
    // Base's module comes first, then Shop's server and client modules in descriptor order.
    assertEquals(Arrays.asList(new Object[] {"deploy base.ear", "deploy shop-server.ear", "deploy shop-client.ear"}), deployer.calls);
    assertTrue(support.isDeployed("Shop"));
    // ShopClient is a Client-tier module, yet it counts as deployed on BE1 because Shop sets
    // load-client-modules.
    assertTrue(support.isDeployed("ShopClient", "BE1"));
    // Each module yields a notification with its name, and each application ends with one whose
    // module name is null: BaseModule then null, then ShopServer, ShopClient and null.
    assertEquals(Arrays.asList(new Object[] {"deployment.13 BaseModule false", "deployment.16 null false",
        "deployment.13 ShopServer false", "deployment.13 ShopClient false", "deployment.16 null false"}), notifications);
    // The jar href joins the module context "shop" with the client-jar file name.
    assertTrue(jnlp(), jnlp().contains("<jar href=\"/shop/shop-client.jar\"/>"));
    assertTrue(jnlp().contains("<argument>-host</argument>"));
    assertTrue(jnlp().contains("<property name=\"javaws.jndiport\" value=\"1099\"/>"));
    Properties contexts = support.getWebContexts();
    assertEquals("shop", contexts.getProperty("ShopClient"));
    assertEquals("base", contexts.getProperty("BaseModule"));
    // lock.file sits in the working directory and exists while the service runs.
    assertTrue(new File("lock.file").exists());

    deployer.calls.clear();
    TestSupport.console(new TestSupport.Task()
    {
      public void run() throws Exception
      {
        support.shutDown();
      }
    });
    // Shutdown undeploys in the reverse of deploy order: Shop's client, then its server, then
    // Base.
    assertEquals(Arrays.asList(new Object[] {"undeploy shop-client.ear", "undeploy shop-server.ear", "undeploy base.ear"}), deployer.calls);
    assertFalse(support.isDeployed("Shop"));
    assertFalse(jnlp().contains("shop-client.jar"));
    // A clean shutdown removes lock.file, so the next start is not reported as unclean.
    assertFalse(new File("lock.file").exists());

    deployer.calls.clear();
    // A second start on the same manager must print no Unclean line and repeat the cold start's
    // output and deploy order.
    console = start();
    assertFalse(console, console.contains("Unclean"));
    assertTrue(console, console.matches("(?s)Base +\\[CREATED\\]\nShop +\\[CREATED\\]\nBase +\\[STARTED\\]\nShop +\\[STARTED\\]\n"));
    assertEquals(Arrays.asList(new Object[] {"deploy base.ear", "deploy shop-server.ear", "deploy shop-client.ear"}), deployer.calls);
    assertTrue(jnlp().contains("<jar href=\"/shop/shop-client.jar\"/>"));
  }

  @Test
  public void anArchiveThatFailsToInstallFailsItsDependentsAndLeavesNoRows() throws Exception
  {
    // Base's module has no descriptor, so Base fails, and Shop, which depends on it, fails with
    // it.
    File folder = archives("failed", true);
    // Other has no dependency, so its start does not depend on Base.
    TestSupport.eear(folder, "Other.eear", TestSupport.application("Other", "", "<module file=\"other.ear\"/>"),
        new String[] {"other.ear", TestSupport.module("OtherModule", "", "<tier name=\"BE\"/>")});
    String console = start();
    // (?s) lets .* run over any lines printed between the statuses; Other is STARTED even though
    // the two before it FAILED.
    assertTrue(console, console.matches("(?s).*Base +\\[FAILED\\].*Shop +\\[FAILED\\].*Other +\\[STARTED\\]\n"));
    // Of the three names only Other comes back, consistent with the failed applications leaving no
    // rows.
    assertEquals(Arrays.asList(new Object[] {"Other"}), support.getDependentApplications(Arrays.asList(new Object[] {"Other", "Base", "Shop"})));
    // Only Other's module reaches the deployer; neither Base nor Shop gets a deploy call.
    assertEquals(Arrays.asList(new Object[] {"deploy other.ear"}), deployer.calls);
    // The failed install also removes Base's extracted copy.
    assertFalse(new File(StartupParams.extractLocation, "Base.eear").exists());
  }

  @Test
  public void operationsInstallDeployUndeployAndUninstall() throws Exception
  {
    File folder = archives("operations", false);
    File shop = new File(folder, "Shop.eear");
    File moved = new File(TestSupport.home, "Shop.eear");
    // Moving Shop out of the scanned folder means start installs only Base, and Shop is then
    // deployed from its new path.
    shop.renameTo(moved);
    start();
    // Marks the server as running, so install and deploy take the run-time path, which checks
    // dependencies.
    StartupParams.serverStarted = true;
    try
    {
      // Base is already installed by start, so a second install must be refused.
      support.install(new File(folder, "Base.eear").getPath());
      fail("installed twice");
    }
    catch(InstallationException ex)
    {
      assertTrue(ex.getMessage().contains("Application with name Base already exists"));
    }

    deployer.calls.clear();
    // Deploying from a path installs Shop and deploys both of its modules.
    support.deploy(moved.getPath());
    assertTrue(support.isDeployed("Shop"));
    assertTrue(jnlp().contains("<jar href=\"/shop/shop-client.jar\"/>"));

    assertEquals("Application Shop undeployed", support.undeploy("Shop"));
    assertFalse(support.isDeployed("Shop"));
    assertFalse(support.isDeployed("ShopServer", "BE1"));
    assertFalse(jnlp().contains("shop-client.jar"));
    // Deploys again from the stored rows, without the archive path.
    support.deployByName("Shop");
    assertTrue(support.isDeployed("ShopServer", "BE1"));
    assertEquals(Arrays.asList(new Object[] {"deploy shop-server.ear", "deploy shop-client.ear", "undeploy shop-client.ear",
        "undeploy shop-server.ear", "deploy shop-server.ear", "deploy shop-client.ear"}), deployer.calls);

    // uninstallByName takes the archive file name, not the application name.
    assertEquals("Application Shop uninstalled", support.uninstallByName("Shop.eear"));
    assertNull(support.controller.getApplicationRow("Shop"));
    assertFalse(new File(StartupParams.extractLocation, "Shop.eear").exists());
    // Shop was deployed, so uninstalling undeploys it, and shop-server.ear is the last module
    // undeployed.
    assertEquals("undeploy shop-server.ear", deployer.calls.get(deployer.calls.size() - 1));
    try
    {
      // With the rows gone, both undeploy and uninstall report Shop as not installed.
      support.undeploy("Shop");
      fail("undeployed");
    }
    catch(DeploymentException ex)
    {
      assertTrue(ex.getMessage().contains("Shop is not installed"));
    }
    try
    {
      support.uninstall("Shop");
      fail("uninstalled");
    }
    catch(InstallationException ex)
    {
      assertTrue(ex.getMessage().contains("Shop is not installed"));
    }
  }

  /**
   * Audit, whose one module is the named .ear, in a folder of its own.
   */
  private static File audit(String folderName, String earFile) throws Exception
  {
    // The module's .ear name is a parameter, so the recorded deploy call shows which archive was
    // used.
    return TestSupport.eear(new File(TestSupport.home, folderName), "Audit.eear", TestSupport.application("Audit", "", "<module file=\"" + earFile + "\"/>"),
        new String[] {earFile, TestSupport.module("AuditModule", "", "<tier name=\"BE\"/>")});
  }

  /**
   * A started server whose archive folder is empty.
   */
  private void startEmpty() throws Exception
  {
    // An empty folder means start installs nothing, leaving each test to install at run time.
    StartupParams.directory = new File(TestSupport.home, "empty");
    StartupParams.directory.mkdirs();
    start();
    StartupParams.serverStarted = true;
  }

  @Test
  public void anApplicationUninstalledAtRunTimeIsDeployedFromItsNewArchive() throws Exception
  {
    File first = audit("v1", "audit.ear");
    File second = audit("v2", "audit2.ear");
    startEmpty();
    // Install alone records no deploy call; the only call expected is for audit2.ear.
    support.install(first.getPath());
    support.uninstall("Audit");
    support.deploy(second.getPath());
    assertEquals(Arrays.asList(new Object[] {"deploy audit2.ear"}), deployer.calls);
    assertTrue(support.isDeployed("AuditModule", "BE1"));
    // Nothing is left in DeploymentObjectsHolder.vowrappers once the install, uninstall and deploy
    // have finished.
    assertTrue(DeploymentObjectsHolder.vowrappers.isEmpty());
  }

  @Test
  public void anArchiveIsDeployedFromAnHttpURL() throws Exception
  {
    final byte[] archive = Files.readAllBytes(audit("served", "audit.ear").toPath());
    // Port 0 lets the system pick a free port, which is then read back through getAddress.
    HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    http.createContext("/", new HttpHandler()
    {
      public void handle(HttpExchange exchange) throws IOException
      {
        // The exact length is sent, so the client reads the whole archive.
        exchange.sendResponseHeaders(200, archive.length);
        exchange.getResponseBody().write(archive);
        exchange.close();
      }
    });
    http.start();
    try
    {
      startEmpty();
      String url = "http://localhost:" + http.getAddress().getPort() + "/Audit.eear";
      support.deploy(url);
      // The Application row keeps the http URL exactly as it was passed to deploy.
      assertEquals(url, support.controller.getApplicationRow("Audit").get("URL"));
      assertEquals(Arrays.asList(new Object[] {"deploy audit.ear"}), deployer.calls);
    }
    finally
    {
      // Stops at once, even when an assertion failed.
      http.stop(0);
    }
  }

  @Test
  public void aLeftoverLockFileMakesTheStartUncleanAndAFailedUpgradeStopsIt() throws Exception
  {
    archives("unclean", false);
    // There is no shutDown after this start, so lock.file stays behind as a killed run would leave
    // it.
    start();
    assertTrue(new File("lock.file").exists());
    support = DeploymentManagerSupport.getInstance();
    String console = start();
    // The leftover lock.file makes the next start print the unclean-shutdown line before the usual
    // status lines.
    assertTrue(console, console.startsWith("Unclean shutdown of previous run.\nBase"));
    assertTrue(support.isDeployed("Base"));

    // A ServerContainer row with STATUS PPM_FAILURE is written straight to the database, and the
    // next start refuses to run.
    Row container = new Row("Application");
    container.set("APPLICATIONNAME", "ServerContainer");
    container.set("STATUS", "PPM_FAILURE");
    DataObject containerDO = DataAccess.constructDataObject();
    containerDO.addRow(container);
    DataAccess.add(containerDO);
    try
    {
      start();
      fail("started");
    }
    catch(DeploymentException ex)
    {
      assertEquals("PPM Installation failed. Please contact the support team.", ex.getMessage());
    }
  }
}
