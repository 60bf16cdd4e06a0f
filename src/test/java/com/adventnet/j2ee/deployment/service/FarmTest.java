/*
 * Checks ExtendedFarmService across two nodes of partition Test, each with its own MBean server
 * and farm folder, scanned by hand. A file dropped on the first node is deployed there, sent to
 * the partition, copied into the second node's folder and deployed there; deleting it undeploys it
 * on both. The Recorder on a third partition member logs what the farm calls deliver. An installed
 * .eear dropped in the farm also deploys its modules, and switching the tier-id property lets each
 * node act as its own BE tier.
 */
package com.adventnet.j2ee.deployment.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.j2ee.deployment.service.internal.DeploymentManagerSupport;
import com.adventnet.j2ee.deployment.service.internal.ExtendedFarmService;
import com.adventnet.j2ee.deployment.service.internal.StartupParams;
import com.adventnet.j2ee.deployment.service.internal.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.xpath.XPathFactory;

import org.jboss.ha.framework.server.ClusterPartition;
import org.jboss.ha.framework.server.FarmMemberServiceMBean;
import org.jboss.standin.FileDeployer;
import org.jboss.standin.Server;
import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * Two nodes of one partition in this JVM, each an MBeanServer with its own farm folder, and a third
 * member that records what reaches it.
 */
public class FarmTest
{
  /**
   * Shared by every Recorder call and never cleared, so later checks on it use containsAll.
   */
  private static List received = new ArrayList();

  public static class Recorder
  {
    /**
     * Invoked through the handler name registered on the observer; only the parent folder and file
     * name are kept.
     */
    public void farmDeploy(String parentName, FarmMemberServiceMBean.FileContent file, Date date)
    {
      received.add("farmDeploy " + parentName + "/" + file.name);
    }

    public void farmUndeploy(String parentName, String fileName)
    {
      received.add("farmUndeploy " + parentName + "/" + fileName);
    }
  }

  private static ExtendedFarmService node(String name) throws Exception
  {
    // Each node gets a separate MBean server, so both can register the same object names.
    MBeanServer server = Server.createMBeanServer();
    ObjectName deployerName = new ObjectName("jboss.system:service=MainDeployer");
    server.registerMBean(new FileDeployer(), deployerName);
    ClusterPartition partition = new ClusterPartition();
    partition.setPartitionName("Test");
    server.registerMBean(partition, new ObjectName("jboss:service=Test"));
    partition.start();
    File folder = new File(TestSupport.home, name + "/farm");
    folder.mkdirs();
    ExtendedFarmService farm = new ExtendedFarmService();
    server.registerMBean(farm, new ObjectName("jboss:service=FarmMember,partition=Test"));
    farm.setPartitionName("Test");
    farm.setURLs(folder.toURI().toString());
    farm.setFilter("org.jboss.deployment.scanner.DeploymentFilter");
    // The sorter of the farm member that jboss-service.xml sets up.
    InputSource descriptor = new InputSource(Server.class.getClassLoader().getResourceAsStream("META-INF/jboss-service.xml"));
    // The sorter fixes the order in which files found together are deployed, help.war before
    // web.war below.
    farm.setURLComparator(XPathFactory.newInstance().newXPath().evaluate("//mbean[@name='jboss:service=FarmMember,partition=DefaultPartition']/attribute[@name='URLComparator']", descriptor));
    // Scanning is off, so the test decides when each node scans by calling scan itself.
    farm.setScanEnabled(false);
    farm.setDeployer(deployerName);
    farm.create();
    farm.start();
    return farm;
  }

  @Test
  public void aFileDroppedOnOneNodeIsDeployedOnTheOtherOnce() throws Exception
  {
    TestSupport.setUp("BE", "BE1");
    TestSupport.RecordingDeployer deployer = new TestSupport.RecordingDeployer();
    DeploymentManagerSupport support = DeploymentManagerSupport.getInstance();
    support.setDeployer(deployer);
    support.startService();
    File shop = TestSupport.eear(new File(TestSupport.home, "archives"), "Shop.eear",
        TestSupport.application("Shop", "load-client-modules=\"true\"", "<module file=\"shop.ear\"/><module file=\"shop-client.ear\"/>"),
        new String[] {"shop.ear", TestSupport.module("ShopModule", "", "<tier name=\"BE\"/>"),
            "shop-client.ear", TestSupport.module("ShopClient", "context=\"shop\"", "<tier name=\"Client\"/><client-jar file=\"shop.jar\"/>")});
    // Shop is installed here from another folder; the farm later receives a copy of the same
    // archive.
    support.install(shop.getPath());
    StartupParams.serverStarted = true;

    ClusterPartition observer = new ClusterPartition();
    observer.setPartitionName("Test");
    observer.registerRPCHandler("FarmMemberService", new Recorder());
    observer.start();
    ExtendedFarmService first = node("first");
    ExtendedFarmService second = node("second");

    // Two files dropped at once are sorted, deployed and sent each.
    File war = TestSupport.eear(new File(TestSupport.home, "first/farm"), "web.war", "<web-app/>", new String[0]);
    File help = TestSupport.eear(new File(TestSupport.home, "first/farm"), "help.war", "<web-app/>", new String[0]);
    // The first scan deploys both files and sends them, the second node deploys the copies it
    // received, and the last scan checks that unchanged files are neither deployed nor sent again.
    first.scan();
    second.scan();
    first.scan();
    assertTrue(Arrays.equals(Files.readAllBytes(war.toPath()), Files.readAllBytes(new File(TestSupport.home, "second/farm/web.war").toPath())));
    // A file other than an .eear is only deployed in JBoss, not as an application.
    assertFalse(new File(StartupParams.extractLocation, "web.war").exists());
    // Both nodes' deployments land in the one recording deployer: two from each node.
    assertEquals(Arrays.asList(new Object[] {"deploy help.war", "deploy web.war", "deploy help.war", "deploy web.war"}), deployer.calls);
    assertEquals(Arrays.asList(new Object[] {"farmDeploy farm/help.war", "farmDeploy farm/web.war"}), received);

    deployer.calls.clear();
    war.delete();
    help.delete();
    first.scan();
    second.scan();
    second.scan();
    // Deleting the files on the first node removes the copies on the second.
    assertFalse(new File(TestSupport.home, "second/farm/web.war").exists() || new File(TestSupport.home, "second/farm/help.war").exists());
    assertTrue(received.containsAll(Arrays.asList(new Object[] {"farmUndeploy farm/help.war", "farmUndeploy farm/web.war"})));
    // Removed files are undeployed in the order of the deployed set.
    Collections.sort(deployer.calls);
    assertEquals(Arrays.asList(new Object[] {"undeploy help.war", "undeploy help.war", "undeploy web.war", "undeploy web.war"}), deployer.calls);

    deployer.calls.clear();
    Files.copy(shop.toPath(), new File(TestSupport.home, "first/farm/Shop.eear").toPath());
    first.scan();
    List deployed = Arrays.asList(new Object[] {"deploy shop.ear", "deploy shop-client.ear"});
    // Modules deploy in descriptor order, shop.ear then shop-client.ear.
    assertEquals(deployed, deployer.calls);
    assertTrue(support.isDeployed("Shop"));
    // The second node is another BE tier of the cluster: it runs the same modules as the one that
    // installed the application.
    deployer.calls.clear();
    // The second node now acts as tier BE2 and deploys the same two modules.
    System.setProperty("tier-id", "BE2");
    second.scan();
    assertEquals(deployed, deployer.calls);
    // The client module's context shop and its client-jar shop.jar give this jar entry in
    // Client.jnlp.
    assertTrue(Files.readString(new File(TestSupport.home, "deploy/jnlp.war/Client.jnlp").toPath()).contains("<jar href=\"/shop/shop.jar\"/>"));

    deployer.calls.clear();
    new File(TestSupport.home, "first/farm/Shop.eear").delete();
    System.setProperty("tier-id", "BE1");
    first.scan();
    // Undeploying runs in the reverse of the deploy order.
    List undeployed = Arrays.asList(new Object[] {"undeploy shop-client.ear", "undeploy shop.ear"});
    assertEquals(undeployed, deployer.calls);
    assertFalse(support.isDeployed("Shop"));
    deployer.calls.clear();
    // The second node, again as BE2, undeploys the same modules in the same order.
    System.setProperty("tier-id", "BE2");
    second.scan();
    assertEquals(undeployed, deployer.calls);
  }
}
