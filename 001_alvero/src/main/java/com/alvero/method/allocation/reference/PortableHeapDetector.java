package com.alvero.method.allocation.reference;

import com.alvero.annotations.NotNull;

/**
 * An IBM portable heap dump starts with the text "portable heap dump" after its two-byte length.
 */
public final class PortableHeapDetector {
  private static final String MAGIC = "portable heap dump";

  private PortableHeapDetector() {
  }

  public static boolean matches(@NotNull String header) {
    return header.length() >= 2 + MAGIC.length()
        && header.charAt(0) == 0 && header.charAt(1) == MAGIC.length()
        && header.startsWith(MAGIC, 2);
  }
}
