/*
 * Holds the platform line separator, read once from System.lineSeparator when the class loads.
 */
package com.alvero;

public final class Constants {
  public static final String LINE_SEPARATOR = System.lineSeparator();

  private Constants() {
  }
}
