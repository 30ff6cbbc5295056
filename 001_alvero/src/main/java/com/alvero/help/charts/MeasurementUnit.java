/*
 * Formats a chart value as text in its unit, using CountFormat for sizes, times and counts.
 */
package com.alvero.help.charts;

import com.alvero.annotations.NotNull;
import com.alvero.ui.format.CountFormat;
import com.alvero.ui.format.TimeUnits;

/**
 * The unit of a chart's values.
 */
public enum MeasurementUnit {
  BYTE,
  BYTES_PER_SEC,
  NS,
  NUMBER,
  NUMBER_PER_SEC,
  PERCENT;

  @NotNull
  public String format(double value) {
    switch (this) {
      case BYTE:
        return CountFormat.formatSize((long) value);
      case BYTES_PER_SEC:
        return CountFormat.formatSize((long) value) + "/s";
      case NS:
        // Converts nanoseconds to whole milliseconds by truncating. For example, 2,500,000 ns
        // gives 2 ms.
        return CountFormat.formatTime((long) (value / 1_000_000), TimeUnits.MILLIS);
      case NUMBER_PER_SEC:
        return CountFormat.format(Math.round(value)) + "/s";
      case PERCENT:
        return Math.round(value) + "%";
      default:
        // NUMBER falls through to this default: a plain count, rounded.
        return CountFormat.format(Math.round(value));
    }
  }
}
