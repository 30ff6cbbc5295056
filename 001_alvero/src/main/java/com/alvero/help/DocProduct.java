package com.alvero.help;

import com.alvero.annotations.NotNull;

/**
 * Product whose documentation a help link points to.
 */
public enum DocProduct {
  /**
   * These paths go into help URLs, so changing one changes every link for that product.
   */
  YCB("connection-broker"),
  YJP("java-profiler"),
  YM("youmonitor"),
  YNP("dotnet-profiler");

  /**
   * Folder name or URL path, de-facto ID of the docs product
   */
  @NotNull
  private final String path;

  DocProduct(@NotNull String path) {
    this.path = path;
  }

  /**
   * Default documentation product.
   */
  @NotNull
  public static DocProduct getDefault() {
    // Used by every HelpTopic constructor that takes no product.
    return YJP;
  }

  /**
   * De-facto ID of the docs product
   */
  @NotNull
  public String getPath() {
    return path;
  }
}
