package com.alvero.method;

import com.alvero.annotations.NotNull;

import java.io.File;

/**
 * Whether a snapshot file can be rewritten in place, as changing its annotation does.
 */
public final class FileAccess {
  private FileAccess() {
  }

  public static boolean isAccessible(@NotNull File file) {
    return file.isFile() && file.canRead() && file.canWrite();
  }

  @NotNull
  public static String describeProblem(@NotNull File file) {
    if (!file.exists()) {
      return "File " + file.getAbsolutePath() + " does not exist";
    }
    if (!file.isFile() || !file.canRead()) {
      return "File " + file.getAbsolutePath() + " cannot be read";
    }
    return "File " + file.getAbsolutePath() + " cannot be written";
  }
}
