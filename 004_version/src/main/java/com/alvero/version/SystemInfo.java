/*
 * Reads the JVM and operating system properties once, when the class is initialized; a field is
 * null for any property the runtime does not set.
 */
package com.alvero.version;

/** The JVM and operating system the program runs on. */
public final class SystemInfo {
  public static final String jdk = System.getProperty("java.version");
  public static final String vm = System.getProperty("java.vm.name");
  public static final String vmVersion = System.getProperty("java.vm.version");
  public static final String vendor = System.getProperty("java.vendor");
  public static final String os = System.getProperty("os.name");
  public static final String osVersion = System.getProperty("os.version");
  public static final String osArch = System.getProperty("os.arch");

  private SystemInfo() {
  }
}
