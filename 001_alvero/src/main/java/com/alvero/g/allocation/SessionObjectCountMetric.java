/*
 * Counts allocated objects per frame for a profiling-session view; per-frame data arrives through
 * update and the total through the public count field. Its name and description follow the mode
 * fixed at construction. ownColumn builds a session column for values recorded directly in a
 * frame.
 */
package com.alvero.g.allocation;

import collections.primitive.IntKeyMap;
import collections.primitive.LongList;

import com.alvero.annotations.NotNull;
import com.alvero.method.ProfilingSession;
import com.alvero.method.SessionWeightCalculator;
import com.alvero.util.LongArray;

/**
 * Total number of sizeof measured during session.
 */
public final class SessionObjectCountMetric extends AbstractAllocationMetric {
  @NotNull private final AllocationMode mode;
  /**
   * Total number of allocations
   */
  public long count = -1;

  public SessionObjectCountMetric(@NotNull ProfilingSession ps) {
    super(new LongList(), new IntKeyMap<LongArray>());
    mode = AllocationMode.forSession(ps);
  }

  @Override
  public long getTotal() {
    // There is no session-free total here; totals come only from getSessionTotal.
    throw new UnsupportedOperationException();
  }

  @Override
  public long getSessionTotal(@NotNull ProfilingSession ps) {
    // Returns count whatever session is passed, and -1 until a caller sets it.
    return count;
  }

  public static @NotNull String nameOf(final AllocationMode mode) {
    switch (mode) {
      case ALVERO: return "Objects";
      case JFR: return "Samples";
    }
    throw new MatchException(null, null);
  }

  @Override
  public @NotNull String getName() {
    return nameOf(mode);
  }

  @Override
  public boolean isAdditive() {
    return true;
  }

  public static @NotNull String descriptionOf(final AllocationMode mode) {
    switch (mode) {
      case ALVERO: return "Number of objects for which allocations were recorded";
      case JFR: return "Number of object allocation samples";
    }
    throw new MatchException(null, null);
  }

  @Override
  public @NotNull String getDescription() {
    return descriptionOf(mode);
  }

  public @NotNull SessionWeightCalculator ownColumn() {
    // The column title is the current name plus " (Own)", for example "Samples (Own)" in JFR mode.
    return new SessionWeightCalculator(this, getName() + " (Own)", "Number of objects for which allocations were recorded directly in the selected method (not in its subcalls!)");
  }
}
