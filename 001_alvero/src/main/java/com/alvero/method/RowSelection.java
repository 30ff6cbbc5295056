package com.alvero.method;

import collections.primitive.IntBitSet;

import com.alvero.annotations.NotNull;

/**
 * Rows picked one by one in a table of the model.
 */
public final class RowSelection extends EventFilter {
  @NotNull private final IntBitSet rows = new IntBitSet();

  public RowSelection(@NotNull AppModel model, boolean includeCallSites) {
  }

  public void addRow(int row) {
    rows.add(row);
  }

  @Override
  public boolean accepts(@NotNull EventTable table, int row) {
    return rows.contains(row);
  }
}
