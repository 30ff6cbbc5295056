/*
 * Turns nanoseconds into text, truncating toward zero: under a minute as seconds with
 * milliseconds, e.g. 4,250,000,000 ns as "4.250 s", otherwise as hours:minutes:seconds.
 */
package com.alvero.ui.view.format;

import com.alvero.annotations.NotNull;

/**
 * A duration given in nanoseconds, as hours, minutes and seconds, e.g. "1:02:03" or "4.250 s".
 */
public final class DurationFormat implements ValueFormat {
  public static final DurationFormat INSTANCE = new DurationFormat();

  private DurationFormat() {
  }

  @NotNull
  @Override
  public String format(double nanos) {
    return formatNanos((long) nanos);
  }

  @NotNull
  public String formatNanos(long nanos) {
    long millis = nanos / 1_000_000;
    if (millis < 60_000) {
      return String.format("%d.%03d s", millis / 1000, millis % 1000);
    }
    long seconds = millis / 1000;
    // Example: 3,723,000,000,000 ns gives 3723 s, shown as 1:02:03; hours are not wrapped at 24.
    return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
  }
}
