/*
 * Parses and prints a version made of three dot-separated numbers; tryParse returns null on bad
 * text, and parse throws instead.
 */
package com.alvero.version;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

/** A product version "year.release.build", e.g. 2025.3.144. */
public final class VersionInfo {
  private final int year;
  private final int release;
  private final int build;

  private VersionInfo(int year, int release, int build) {
    this.year = year;
    this.release = release;
    this.build = build;
  }

  /** Returns null when the text is not three dot-separated non-negative numbers. */
  public static @Nullable VersionInfo tryParse(@NotNull String text) {
    // The limit -1 keeps empty parts, so "2025..3" or "2025.3." gives an empty part that the digit
    // check rejects.
    String[] parts = text.split("\\.", -1);
    if (parts.length != 3) return null;
    int[] numbers = new int[3];
    for (int i = 0; i < 3; i++) {
      // At most nine digits keeps parseInt within int range; signs, spaces and ten-digit numbers
      // return null.
      if (!parts[i].matches("\\d{1,9}")) return null;
      numbers[i] = Integer.parseInt(parts[i]);
    }
    return new VersionInfo(numbers[0], numbers[1], numbers[2]);
  }

  public static @NotNull VersionInfo parse(@NotNull String text) {
    VersionInfo version = tryParse(text);
    if (version == null) throw new IllegalArgumentException("Invalid version: " + text);
    return version;
  }

  /** The release the documentation is published for, e.g. "2025.3". */
  public @NotNull String getVersionId() {
    // This drops the build number: 2025.3.144 gives "2025.3".
    return year + "." + release;
  }

  @Override
  public String toString() {
    return year + "." + release + "." + build;
  }
}
