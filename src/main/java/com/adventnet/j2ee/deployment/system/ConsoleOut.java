package com.adventnet.j2ee.deployment.system;

/**
 * Writes the server's console lines, such as the state of each application at startup.
 */
public class ConsoleOut {
  /**
   * Writes no line break, so a later println can finish the same line.
   */
  public static void print(String text) {
    System.out.print(text);
  }

  public static void println(String text) {
    System.out.println(text);
  }
}
