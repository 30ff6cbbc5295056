package com.alvero.method;

import com.alvero.annotations.NotNull;

/**
 * The time from a row's start to its end, in nanoseconds.
 */
public final class TotalColumn extends Column {
  @NotNull private final Column start;
  @NotNull private final Column end;

  TotalColumn(@NotNull EventTable table, @NotNull String key, @NotNull Column start, @NotNull Column end) {
    super(table, key, -1, KIND_TIME, -1);
    this.start = start;
    this.end = end;
    header = "Duration (ms)";
  }

  @Override
  public long getLong(int row) {
    return end.getLong(row) - start.getLong(row);
  }
}
