package com.alvero.ae.grouping;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.Column;
import com.alvero.method.EventFilter;
import com.alvero.method.EventTable;

import java.util.ArrayList;

/**
 * The time range picked in the timeline, and the filter of an events tab: the tab's own filter,
 * narrowed to the events that start in the applied range. A range picked is pending until it is
 * applied.
 */
final class RangeSelector extends EventFilter {
  @Nullable private final EventFilter base;
  @NotNull private final ArrayList<Runnable> listeners = new ArrayList<>();
  private long pendingFrom = -1;
  private long pendingTo = -1;
  private long from = -1;
  private long to = -1;

  RangeSelector(@Nullable EventFilter base) {
    this.base = base;
  }

  /**
   * Uptimes in nanoseconds; a negative start picks no range.
   */
  void select(long fromNs, long toNs) {
    pendingFrom = Math.min(fromNs, toNs);
    pendingTo = Math.max(fromNs, toNs);
  }

  long getPendingFrom() {
    return pendingFrom;
  }

  long getPendingTo() {
    return pendingTo;
  }

  /**
   * Filters by the pending range from now on, and tells the listeners.
   */
  public void applySelection() {
    if (from == pendingFrom && to == pendingTo) {
      return;
    }
    from = pendingFrom;
    to = pendingTo;
    for (Runnable listener : listeners) {
      listener.run();
    }
  }

  void addListener(@NotNull Runnable listener) {
    listeners.add(listener);
  }

  @Override
  public boolean accepts(@NotNull EventTable table, int row) {
    if (base != null && !base.accepts(table, row)) {
      return false;
    }
    Column start = table.startTimeColumn;
    if (from < 0 || start == null) {
      return true;
    }
    long time = start.getLong(row);
    return time >= from && time <= to;
  }

  @Override
  public int countRows(@NotNull EventTable table) {
    return base == null && from < 0 ? table.getRowCount() : super.countRows(table);
  }
}
