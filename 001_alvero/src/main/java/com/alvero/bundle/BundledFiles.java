package com.alvero.bundle;

import com.alvero.annotations.NotNull;

import java.io.File;

/**
 * Helper programs and files shipped beside the profiler, in the folder that the system property
 * alvero.bundle.dir names (by default "bundle" in the working directory).
 */
public final class BundledFiles {
  @NotNull
  public static String getPath(@NotNull String name) {
    return new File(System.getProperty("alvero.bundle.dir", "bundle"), name).getAbsolutePath();
  }
}
