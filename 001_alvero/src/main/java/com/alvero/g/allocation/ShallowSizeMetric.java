/*
 * Sums shallow sizes of allocated objects per frame for a model-based view, with the data coming
 * in through update. The name is always "Size", and the description follows the mode fixed at
 * construction from the model. The model is kept only so ownColumn can build a WeightCalculator
 * for sizes recorded directly in a frame.
 */
package com.alvero.g.allocation;

import collections.primitive.IntKeyMap;
import collections.primitive.LongList;

import com.alvero.annotations.NotNull;
import com.alvero.method.AppModel;
import com.alvero.method.WeightCalculator;
import com.alvero.util.LongArray;

/**
 * Accumulates object shallow allocations sizes.
 */
public final class ShallowSizeMetric extends AbstractAllocationMetric {

  @NotNull private final AppModel context;

  public ShallowSizeMetric(@NotNull AppModel context) {
    super(new LongList(), new IntKeyMap<LongArray>());
    this.context = context;
    mode = AllocationMode.forTree(context);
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
   * Read only by getDescription.
   */
  @NotNull private final AllocationMode mode;

  public @NotNull WeightCalculator ownColumn() {
    // The title is "Size (Own)" in either mode, and the description text is the same for both.
    return new WeightCalculator(context, this,
        getName() + " (Own)", "Shallow size of objects for which allocations were recorded directly in the selected method (not in subcalls!)");
  }
}
