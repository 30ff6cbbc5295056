package com.alvero.ui.format.time;

import com.alvero.annotations.NotNull;

import java.util.Locale;

/**
 * Formats a duration in nanoseconds in the largest unit it reaches (ms, s, min, h), for example
 * "3.00 s" with precision 2.
 */
public final class DurationFormatter {
  private static final long[] UNITS_NS = {1_000_000L, 1_000_000_000L, 60_000_000_000L, 3_600_000_000_000L};
  private static final String[] SUFFIXES = {"ms", "s", "min", "h"};

  private int precision;

  /**
   * The number of decimals.
   */
  @NotNull
  public DurationFormatter setPrecision(int precision) {
    this.precision = precision;
    return this;
  }

  @NotNull
  public String format(long durationNs) {
    int unit = 0;
    while (unit + 1 < UNITS_NS.length && Math.abs(durationNs) >= UNITS_NS[unit + 1]) {
      unit++;
    }
    return String.format(Locale.US, "%." + precision + "f %s", (double) durationNs / UNITS_NS[unit], SUFFIXES[unit]);
  }
}
