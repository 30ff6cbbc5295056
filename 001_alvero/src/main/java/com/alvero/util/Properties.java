package com.alvero.util;

import com.alvero.annotations.NotNull;
import com.alvero.util.logging.Log;

import java.io.File;
import java.io.IOException;

/** The system properties the program reads, and their loading from ui.ini. */
public final class Properties {
  public static final String JAVA_VENDOR = "java.vendor";
  public static final String JAVA_VM_NAME = "java.vm.name";
  public static final String CLASS_PATH = "java.class.path";
  public static final String LIBRARY_PATH = "java.library.path";
  public static final String JVM_BITNESS = "sun.arch.data.model";

  private Properties() {
  }

  public static boolean getBoolean(@NotNull String key, boolean defaultValue) {
    String value = System.getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  public static String getString(@NotNull String key, String defaultValue) {
    return System.getProperty(key, defaultValue);
  }

  /**
   * Sets the system properties that the file's "-Dkey=value" lines give, unless the command line
   * has set them already. Other lines are options of the JVM launcher and are skipped.
   */
  public static void load(@NotNull File file) {
    String[] lines;
    try {
      lines = FileUtils.readLines(file);
    } catch (IOException e) {
      Log.warn("Cannot read " + file + ": " + e.getMessage());
      return;
    }
    for (String line : lines) {
      line = line.trim();
      if (!line.startsWith("-D")) continue;
      int eq = line.indexOf('=');
      String key = eq < 0 ? line.substring(2) : line.substring(2, eq);
      if (!key.isEmpty() && System.getProperty(key) == null) {
        System.setProperty(key, eq < 0 ? "" : line.substring(eq + 1));
      }
    }
  }
}
