package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

/**
 * Which rows of event tables a view shows.
 */
public abstract class EventFilter {
  public abstract boolean accepts(@NotNull EventTable table, int row);

  public int countRows(@NotNull EventTable table) {
    int count = 0;
    for (IndexIterator it = table.rows(this); it.hasNext(); it.nextIndex()) {
      count++;
    }
    return count;
  }

  /**
   * A table is shown when it has a row the filter accepts; every table is shown without a filter.
   */
  public static boolean accepts(@NotNull EventTable table, @Nullable EventFilter filter) {
    return filter == null || table.rows(filter).hasNext();
  }
}
