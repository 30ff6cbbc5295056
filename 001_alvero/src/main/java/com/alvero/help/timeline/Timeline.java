package com.alvero.help.timeline;

import com.alvero.annotations.NotNull;

/**
 * The points in time a chart plots, oldest first: each point's uptime and clock time, in
 * milliseconds.
 */
public final class Timeline {
  @NotNull private final long[] uptimes;
  private final long startTimeMs;

  /**
   * The clock time of a point is the JVM's start time plus the point's uptime.
   */
  public Timeline(@NotNull long[] uptimes, long startTimeMs) {
    this.uptimes = uptimes;
    this.startTimeMs = startTimeMs;
  }

  public int size() {
    return uptimes.length;
  }

  public long getUptime(int index) {
    return uptimes[index];
  }

  public long getClockTime(int index) {
    return startTimeMs + uptimes[index];
  }
}
