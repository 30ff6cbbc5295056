package com.alvero.help;

import com.alvero.annotations.NotNull;

import java.io.File;

/**
 * The folders the program keeps its files in.
 */
public final class AppDirs {
  private AppDirs() {
  }

  /**
   * Where snapshots are saved unless the profiled application names another folder.
   */
  @NotNull
  public static File getDefaultSnapshotDir() {
    return new File(System.getProperty("user.home"), "Snapshots");
  }
}
