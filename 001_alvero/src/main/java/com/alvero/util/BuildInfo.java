package com.alvero.util;

public final class BuildInfo {
  private BuildInfo() {
  }

  /** Internal builds show the diagnostic actions; -Dalvero.internal=true makes this one. */
  public static boolean isInternalBuild() {
    return Boolean.getBoolean("alvero.internal");
  }
}
