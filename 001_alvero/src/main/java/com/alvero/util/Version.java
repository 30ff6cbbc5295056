/*
 * Parses a dotted version string into integer parts once, then orders two versions part by part.
 */
package com.alvero.util;

import com.alvero.annotations.NotNull;

/**
 * A dotted version such as "17.4.33103.184", compared part by part as numbers; a missing part
 * counts as 0.
 */
public final class Version {
  @NotNull
  private final int[] parts;

  public Version(@NotNull String version) {
    String[] texts = version.split("\\.");
    parts = new int[texts.length];
    for (int i = 0; i < texts.length; i++) {
      try {
        // A part that is not an integer, such as "beta" in "1.beta", is read as 0 instead of
        // failing.
        parts[i] = Integer.parseInt(texts[i].trim());
      }
      catch (NumberFormatException e) {
        parts[i] = 0;
      }
    }
  }

  public int compare(@NotNull Version other) {
    for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
      int a = i < parts.length ? parts[i] : 0;
      int b = i < other.parts.length ? other.parts[i] : 0;
      if (a != b) {
        return Integer.compare(a, b);
      }
    }
    return 0;
  }
}
