package com.alvero.method;

import collections.primitive.IntBitSet;

import com.alvero.annotations.NotNull;

/**
 * The events of the model with the given record numbers, whatever their tables.
 */
public final class EventSetFilter extends EventFilter {
  @NotNull private final IntBitSet recordIds;

  public EventSetFilter(@NotNull AppModel model, @NotNull IntBitSet recordIds) {
    this.recordIds = recordIds;
  }

  @Override
  public boolean accepts(@NotNull EventTable table, int row) {
    return recordIds.contains(table.getRowNumber(row));
  }
}
