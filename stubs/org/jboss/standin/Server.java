package org.jboss.standin;

import com.adventnet.persistence.DataAccess;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.loading.MLet;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jboss.system.ServiceController;
import org.jboss.system.ServiceControllerMBean;
import org.jboss.system.server.ServerConfig;
import org.jboss.system.server.ServerConfigImplMBean;
import org.jnp.interfaces.NamingContext;
import org.jnp.server.NamingServer;
import org.w3c.dom.Element;

/**
 * Stand-in for the JBoss server, which is not rebuilt (see README). It gives this project's services
 * what they need of their host: the system properties, JNDI with a UserTransaction bound, and an
 * MBeanServer holding the server's configuration and the served ServiceController, which creates,
 * configures and starts the services of META-INF/jboss-service.xml. Then it reads standard input, a
 * line an operation: the service (the value of "service=" in its name), the operation and its
 * arguments, separated by spaces. At the end of input it stops the services in reverse order.
 */
public class Server
{
  public static void main(String[] args) throws Exception
  {
    setUp();
    MBeanServer server = createMBeanServer();
    List names = install(server);
    System.out.println("Server started.");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for(String line = in.readLine(); line != null; line = in.readLine())
    {
      if(line.trim().length() > 0)
      {
        System.out.println(invoke(server, names, line.trim().split("\\s+")));
      }
    }
    // Services are only stopped, in reverse order, and never destroyed, whereas the server's
    // shutdown also destroys them.
    Collections.reverse(names);
    for(Iterator it = names.iterator(); it.hasNext();)
    {
      server.invoke(ServiceControllerMBean.OBJECT_NAME, "stop", new Object[] {it.next()}, new String[] {ObjectName.class.getName()});
    }
    System.out.println("Server stopped.");
    System.exit(0);
  }

  /**
   * Sets the system properties the services read, where the command line did not: jboss.home.dir
   * (the current folder), jboss.server.home.dir (its folder server), tier-type (BE), tier-id (BE1)
   * and the database URL (a file database under the server home). Binds a UserTransaction in JNDI.
   */
  public static void setUp() throws Exception
  {
    File home = new File(System.getProperty("jboss.home.dir", ".")).getCanonicalFile();
    System.setProperty("jboss.home.dir", home.getPath());
    setDefault("jboss.server.home.dir", new File(home, "server").getPath());
    setDefault("tier-type", "BE");
    setDefault("tier-id", "BE1");
    setDefault(DataAccess.URL_PROPERTY, "jdbc:h2:file:" + new File(System.getProperty("jboss.server.home.dir"), "data/deployment").getAbsolutePath());
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
    NamingContext.setLocal(new NamingServer());
    new InitialContext().rebind("UserTransaction", new ConnectionUserTransaction());
  }

  /**
   * An MBeanServer with the server's configuration, which the deployment scanners read, and the
   * ServiceController.
   */
  public static MBeanServer createMBeanServer() throws Exception
  {
    MBeanServer server = MBeanServerFactory.createMBeanServer("jboss");
    final File serverHome = new File(System.getProperty("jboss.server.home.dir")).getAbsoluteFile();
    InvocationHandler config = new InvocationHandler()
    {
      public Object invoke(Object proxy, Method method, Object[] args) throws Exception
      {
        if(method.getName().equals("getServerHomeDir"))
        {
          return serverHome;
        }
        // Every other ServerConfig getter gives null here, unlike the server's own configuration;
        // one returning a primitive would throw NullPointerException.
        return method.getName().equals("getServerHomeURL") ? serverHome.toURI().toURL() : null;
      }
    };
    ServerConfig serverConfig = (ServerConfig) Proxy.newProxyInstance(ServerConfig.class.getClassLoader(), new Class[] {ServerConfig.class}, config);
    server.registerMBean(new StandardMBean(serverConfig, ServerConfig.class), ServerConfigImplMBean.OBJECT_NAME);
    server.registerMBean(new ServiceController(), ServiceControllerMBean.OBJECT_NAME);
    return server;
  }

  /**
   * Hands the service descriptor to the ServiceController, then creates and starts its services;
   * returns their names.
   */
  public static List install(MBeanServer server) throws Exception
  {
    ObjectName loader = new ObjectName("jboss.system:service=ServerLoader");
    server.registerMBean(new MLet(new URL[0], Server.class.getClassLoader()), loader);
    InputStream descriptor = Server.class.getClassLoader().getResourceAsStream("META-INF/jboss-service.xml");
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor).getDocumentElement();
    String[] signature = {ObjectName.class.getName()};
    List names = (List) server.invoke(ServiceControllerMBean.OBJECT_NAME, "install", new Object[] {root, loader}, new String[] {Element.class.getName(), ObjectName.class.getName()});
    for(Iterator it = names.iterator(); it.hasNext();)
    {
      server.invoke(ServiceControllerMBean.OBJECT_NAME, "create", new Object[] {it.next()}, signature);
    }
    for(Iterator it = names.iterator(); it.hasNext();)
    {
      server.invoke(ServiceControllerMBean.OBJECT_NAME, "start", new Object[] {it.next()}, signature);
    }
    return new ArrayList(names);
  }

  /**
   * Invokes the operation a line names, its arguments converted to the types of its parameters, and
   * returns the result line.
   */
  static String invoke(MBeanServer server, List names, String[] words)
  {
    try
    {
      ObjectName name = null;
      for(Iterator it = names.iterator(); it.hasNext();)
      {
        ObjectName candidate = (ObjectName) it.next();
        if(words[0].equals(candidate.getKeyProperty("service")))
        {
          name = candidate;
        }
      }
      if(name == null || words.length < 2)
      {
        return "Error: usage: SERVICE OPERATION [ARGUMENT ...]; no service " + words[0];
      }
      MBeanOperationInfo[] operations = server.getMBeanInfo(name).getOperations();
      for(int i = 0; i < operations.length; i++)
      {
        if(operations[i].getName().equals(words[1]) && operations[i].getSignature().length == words.length - 2)
        {
          String[] signature = new String[words.length - 2];
          Object[] params = new Object[words.length - 2];
          for(int j = 0; j < params.length; j++)
          {
            signature[j] = operations[i].getSignature()[j].getType();
            params[j] = words[j + 2];
            if(signature[j].equals("boolean"))
            {
              params[j] = Boolean.valueOf(words[j + 2]);
            }
            else if(signature[j].equals(URL.class.getName()))
            {
              params[j] = new URL(words[j + 2]);
            }
          }
          Object result = server.invoke(name, words[1], params, signature);
          return "Result: " + (result == null ? "done" : result);
        }
      }
      return "Error: " + words[0] + " has no operation " + words[1] + " with " + (words.length - 2) + " arguments";
    }
    catch(Exception ex)
    {
      Throwable cause = ex;
      while(cause.getCause() != null)
      {
        cause = cause.getCause();
      }
      return "Error: " + cause.getMessage();
    }
  }

  private static void setDefault(String key, String value)
  {
    if(System.getProperty(key) == null)
    {
      System.setProperty(key, value);
    }
  }
}
