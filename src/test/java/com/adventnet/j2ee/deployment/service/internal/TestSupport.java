package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.persistence.DataAccess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jboss.deployment.DeploymentException;
import org.jboss.standin.FileDeployer;
import org.jboss.standin.Server;

/**
 * What the tests share: a server home with an in-memory database and JNDI as the server stand-in
 * sets them up, archives built as the README describes them, and a Deployer that records its calls.
 */
public class TestSupport
{
  public static File home;

  /**
   * Sets the tier and a new server home, and binds the UserTransaction.
   */
  public static void setUp(String tierType, String tierId) throws Exception
  {
    // A new directory per setUp also names a new in-memory database, so test classes never share
    // data.
    home = Files.createTempDirectory("deployment").toFile();
    System.setProperty("jboss.home.dir", home.getPath());
    System.setProperty("jboss.server.home.dir", home.getPath());
    // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive after its last connection closes.
    System.setProperty(DataAccess.URL_PROPERTY, "jdbc:h2:mem:" + home.getName() + ";DB_CLOSE_DELAY=-1");
    setTier(tierType, tierId);
    Server.setUp();
    StartupParams.directory = new File(home, "applications");
    StartupParams.extractLocation = new File(home, "extracted");
    StartupParams.directory.mkdirs();
    new File(home, "deploy/jnlp.war").mkdirs();
    Files.writeString(new File(home, "deploy/jnlp.war/Client.jnlp").toPath(),
        "<jnlp codebase=\"x\"><resources><j2se version=\"1.4+\"/></resources><application-desc/></jnlp>");
    // lock.file is relative to the working directory, not home, so it survives a new home and must
    // be deleted here.
    new File("lock.file").delete();
  }

  /**
   * A new tier: the next DeploymentManagerSupport.getInstance() creates the manager of its type.
   */
  public static void setTier(String tierType, String tierId) throws Exception
  {
    System.setProperty("tier-type", tierType);
    System.setProperty("tier-id", tierId);
    // Sets the private static singleton to null, so the next getInstance reads the tier properties
    // again.
    Field instance = DeploymentManagerSupport.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  /**
   * A new BE tier over an empty database, with nothing left of an earlier start.
   */
  public static void reset() throws Exception
  {
    setTier("BE", "BE1");
    execute("DELETE FROM Application");
    execute("DELETE FROM TierComponent");
    // These static holders outlive a manager instance and would carry state from one test into the
    // next.
    DeploymentObjectsHolder.vowrappers.clear();
    DeploymentObjectsHolder.applicationDependencyWeights.clear();
    DeploymentObjectsHolder.errors.clear();
    StartupParams.serverStarted = false;
    StartupParams.shutdownCalled = false;
    // Stale extracted copies would be found by the next install.
    DeploymentManagerSupport.deleteDir(StartupParams.extractLocation);
    new File("lock.file").delete();
  }

  public static void execute(String sql) throws Exception
  {
    Statement statement = DataAccess.getConnection().createStatement();
    statement.execute(sql);
    statement.close();
  }

  public static String application(String name, String attributes, String body)
  {
    return "<?xml version=\"1.0\"?>\n<!DOCTYPE application PUBLIC \"-//AdventNet , Inc.//DTD AdventNet Application 1.0//EN\" \"adventnet-application.dtd\">\n"
        + "<application name=\"" + name + "\" " + attributes + ">" + body + "</application>";
  }

  public static String module(String name, String attributes, String body)
  {
    return "<?xml version=\"1.0\"?>\n<!DOCTYPE module PUBLIC \"-//AdventNet , Inc.//DTD Module 1.0//EN\" \"module.dtd\">\n"
        + "<module name=\"" + name + "\" " + attributes + ">" + body + "</module>";
  }

  /**
   * An .eear archive in the folder: the application descriptor, and for each module .ear file name
   * the module descriptor that follows it (null for a module .ear without one).
   */
  public static File eear(File folder, String fileName, String application, String[] modules) throws IOException
  {
    folder.mkdirs();
    File eear = new File(folder, fileName);
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(eear));
    put(zip, XMLUtil.APPLICATION_DESCRIPTOR, application.getBytes());
    // modules holds pairs: even indexes are .ear file names, and odd indexes are their
    // descriptors. An odd length throws ArrayIndexOutOfBoundsException.
    for(int i = 0; i < modules.length; i += 2)
    {
      ByteArrayOutputStream ear = new ByteArrayOutputStream();
      ZipOutputStream earZip = new ZipOutputStream(ear);
      // Without a descriptor, an empty README entry is written, so the module .ear exists but has
      // no module descriptor.
      put(earZip, modules[i + 1] == null ? "README" : XMLUtil.MODULE_DESCRIPTOR, modules[i + 1] == null ? new byte[0] : modules[i + 1].getBytes());
      earZip.close();
      // Each module .ear is stored as a nested zip inside the .eear.
      put(zip, modules[i], ear.toByteArray());
    }
    zip.close();
    return eear;
  }

  private static void put(ZipOutputStream zip, String name, byte[] content) throws IOException
  {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(content);
    zip.closeEntry();
  }

  /**
   * Runs the task and returns what it printed.
   */
  public static String console(Task task) throws Exception
  {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // System.out is restored in the finally block even if the task throws, but what it printed is
    // then not returned.
    System.setOut(new PrintStream(printed, true));
    try
    {
      task.run();
    }
    finally
    {
      System.setOut(out);
    }
    return printed.toString();
  }

  public interface Task
  {
    void run() throws Exception;
  }

  /**
   * The Deployer stand-in, recording the file name of each URL it deploys or undeploys.
   */
  public static class RecordingDeployer extends FileDeployer
  {
    public List calls = new ArrayList();

    /**
     * A call is recorded only after super returns, so deploys and undeploys that throw are never
     * listed.
     */
    public void deploy(URL url) throws DeploymentException
    {
      super.deploy(url);
      calls.add("deploy " + new File(url.getPath()).getName());
    }

    public void undeploy(URL url) throws DeploymentException
    {
      super.undeploy(url);
      calls.add("undeploy " + new File(url.getPath()).getName());
    }
  }
}
