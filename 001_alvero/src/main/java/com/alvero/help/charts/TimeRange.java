package com.alvero.help.charts;

import com.alvero.annotations.NotNull;

/**
 * The span of uptime, in milliseconds, that a chart shows.
 */
public final class TimeRange {
  private final long start;
  private final long end;

  private TimeRange(long start, long end) {
    this.start = start;
    this.end = end;
  }

  @NotNull
  public static TimeRange between(long start, long end) {
    return new TimeRange(start, end);
  }

  public long getStart() {
    return start;
  }

  public long getEnd() {
    return end;
  }
}
