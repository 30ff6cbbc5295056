package com.alvero;

/** Facts about the JVM the probes run in. */
public final class b {
  /** The Java feature version, e.g. 21. */
  public static final int H = Runtime.version().feature();
  /** Whether the operating system is Windows. */
  public static final boolean F = System.getProperty("os.name", "").startsWith("Windows");

  private b() {
  }
}
