package com.alvero.method.event;

import com.alvero.annotations.NotNull;

/**
 * Data of a call-tree row that stands for the events recorded at a place: how many, how long, and
 * the longest one's row.
 */
public final class EventNode {
  @NotNull public final String label;
  public final long count;
  public final long maxDuration;
  public final long totalDuration;
  public final int rowId;
  @NotNull private final EventDetails details;

  public EventNode(@NotNull EventDetails details, @NotNull String label, long count, long maxDuration,
                   long totalDuration, int rowId) {
    this.details = details;
    this.label = label;
    this.count = count;
    this.maxDuration = maxDuration;
    this.totalDuration = totalDuration;
    this.rowId = rowId;
  }

  @NotNull
  public EventDetails details() {
    return details;
  }
}
