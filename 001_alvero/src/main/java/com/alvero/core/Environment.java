package com.alvero.core;

import com.alvero.annotations.NotNull;

import java.io.File;
import java.util.Locale;

/** Where the program runs: the operating system and the folder of its settings. */
public class Environment {
  private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

  public static final boolean isLinux = OS_NAME.startsWith("linux");
  public static final boolean isMac = OS_NAME.startsWith("mac");
  public static final @NotNull File settingsDirectory = new File(System.getProperty("user.home"), ".alvero");
}
