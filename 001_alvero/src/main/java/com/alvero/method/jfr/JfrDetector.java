package com.alvero.method.jfr;

import com.alvero.annotations.NotNull;

/**
 * A JFR recording starts with the magic bytes "FLR" and 0.
 */
public final class JfrDetector {
  private JfrDetector() {
  }

  public static boolean matches(@NotNull String header) {
    return header.startsWith("FLR\0");
  }
}
