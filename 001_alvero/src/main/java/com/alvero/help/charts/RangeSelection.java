package com.alvero.help.charts;

import com.alvero.annotations.NotNull;
import com.alvero.help.timeline.Timeline;

/**
 * The points of a timeline that lie in a time range, from first to last; empty when first is
 * greater than last.
 */
public final class RangeSelection {
  public final int first;
  public final int last;

  private RangeSelection(int first, int last) {
    this.first = first;
    this.last = last;
  }

  @NotNull
  public static RangeSelection forRange(@NotNull Timeline timeline, @NotNull TimeRange range) {
    int first = 0;
    while (first < timeline.size() && timeline.getUptime(first) < range.getStart()) {
      first++;
    }
    int last = timeline.size() - 1;
    while (last >= first && timeline.getUptime(last) > range.getEnd()) {
      last--;
    }
    return new RangeSelection(first, last);
  }
}
