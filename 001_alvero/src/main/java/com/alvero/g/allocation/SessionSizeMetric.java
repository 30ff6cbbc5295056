/*
 * Sums shallow sizes of allocated objects per frame for a profiling-session view, filled through
 * update. The name is always "Size"; only the description follows the allocation mode read from
 * the session at construction. ownColumn builds a session column for sizes recorded directly in a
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
 * Accumulates shallow sizes of allocated objects.
 */
public final class SessionSizeMetric extends AbstractAllocationMetric {
  public SessionSizeMetric(@NotNull ProfilingSession ps) {
    super(new LongList(), new IntKeyMap<LongArray>());
    mode = AllocationMode.forSession(ps);
  }

  public static String sizeLabel() {
    return "Size";
  }

  @Override
  public @NotNull String getName() {
    return sizeLabel();
  }

  @Override
  public boolean isAdditive() {
    return true;
  }

  public static @NotNull String descriptionOf(final AllocationMode mode) {
    switch (mode) {
      case ALVERO: return "Shallow size of objects for which allocations were recorded";
      case JFR: return "Allocated memory size. Measured as total size of all objects allocated between the samples.";
    }
    throw new MatchException(null, null);
  }

  @Override
  public @NotNull String getDescription() {
    return descriptionOf(mode);
  }

  /**
   * Used only to pick the description text.
   */
  @NotNull private final AllocationMode mode;

  public @NotNull SessionWeightCalculator ownColumn() {
    // The title is "Size (Own)" in either mode.
    return new SessionWeightCalculator(this, getName() + " (Own)", "Shallow size of objects for which allocations were recorded directly in the selected method (not in subcalls!)");
  }
}
