/*
 * Produces random identifiers: each call fills 16 bytes from one shared SecureRandom and formats
 * them as lowercase hex.
 */
package com.alvero.probes.youmonitor;

import com.alvero.annotations.NotNull;

import java.security.SecureRandom;
import java.util.HexFormat;

public final class UidGenerator {
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * 32 random hex digits.
   */
  public static @NotNull String generateRandomString() {
    // Each byte becomes two hex digits, so 16 bytes give 32.
    byte[] bytes = new byte[16];
    RANDOM.nextBytes(bytes);
    return HexFormat.of().formatHex(bytes);
  }
}
