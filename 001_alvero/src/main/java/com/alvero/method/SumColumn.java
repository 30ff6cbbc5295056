package com.alvero.method;

import com.alvero.annotations.NotNull;

/**
 * A column whose value for a group of rows combines the rows' values.
 */
public class SumColumn extends Column {
  public enum Aggregation {
    SUM,
    MIN,
    MAX
  }

  @NotNull public final Aggregation aggregation;

  SumColumn(@NotNull EventTable table, @NotNull String key, int columnId, int kind, int offset, @NotNull Aggregation aggregation) {
    super(table, key, columnId, kind, offset);
    this.aggregation = aggregation;
  }

  @Override
  public boolean isSumColumn() {
    return true;
  }

  /**
   * The group's value so far combined with one more row's value.
   */
  public static long combine(@NotNull Aggregation aggregation, long total, long value) {
    switch (aggregation) {
      case MIN:
        return Math.min(total, value);
      case MAX:
        return Math.max(total, value);
      default:
        return total + value;
    }
  }
}
