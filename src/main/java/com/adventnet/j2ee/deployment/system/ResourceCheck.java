package com.adventnet.j2ee.deployment.system;

/**
 * The ports the server offers its clients, from the system properties webserver.port and jndi.port.
 */
public class ResourceCheck {
  /**
   * Both ports are read once, when the class loads, so later changes to the properties are not
   * seen.
   */
  public static final String WEB_SERVER_PORT = System.getProperty("webserver.port", "8080");

  public static final String JNDI_PORT = System.getProperty("jndi.port", "1099");
}
