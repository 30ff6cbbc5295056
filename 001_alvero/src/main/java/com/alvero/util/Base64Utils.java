/*
 * Converts text to Base64 through its UTF-8 bytes, and Base64 back to raw bytes; invalid input
 * makes the JDK decoder throw IllegalArgumentException.
 */
package com.alvero.util;

import com.alvero.annotations.NotNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Base64Utils {
  public static @NotNull String encode(@NotNull String text) {
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  public static @NotNull byte[] decode(@NotNull String base64) {
    return Base64.getDecoder().decode(base64);
  }
}
