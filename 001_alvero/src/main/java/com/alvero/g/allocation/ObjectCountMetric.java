/*
 * Counts allocated objects per call-tree frame for a model-based view; the per-frame data and the
 * total are pushed in from outside through update and the public count field. Its name and
 * description depend on the allocation mode fixed at construction. ownColumn wraps the metric into
 * a column for values recorded directly in a frame.
 */
package com.alvero.g.allocation;

import collections.primitive.IntKeyMap;
import collections.primitive.LongList;

import com.alvero.annotations.NotNull;
import com.alvero.method.AppModel;
import com.alvero.method.WeightCalculator;
import com.alvero.util.LongArray;

/**
 * Holds sizeof counters per call tree node (frameId, sizeof).
 */
public final class ObjectCountMetric extends AbstractAllocationMetric {
  @NotNull private final AllocationMode mode;
  @NotNull private final AppModel context;
  /** Total number of allocations */
  public long count = -1;

  public ObjectCountMetric(@NotNull AppModel context) {
    super(new LongList(), new IntKeyMap<LongArray>());
    this.context = context;
    mode = AllocationMode.forTree(context);
  }

  @Override
  public long getTotal() {
    // Returns count as last assigned, or -1 if nothing has set it yet.
    return count;
  }

  public static @NotNull String nameOf(final AllocationMode mode) {
    switch (mode) {
      // Both constants return here, so the throw below is reached only if the enum gains a
      // constant this switch lacks.
      case ALVERO: return "Objects";
      case JFR: return "Samples";
    };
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
    };
    throw new MatchException(null, null);
  }
  @Override
  public @NotNull String getDescription() {
    return descriptionOf(mode);
  }

  public @NotNull WeightCalculator ownColumn() {
    return new WeightCalculator(context, this,
        getName() + " (Own)", "Number of objects for which allocations were recorded directly in the selected method (not in its subcalls!)");
  }
}
