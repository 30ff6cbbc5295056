/*
 * Groups a set's objects by the reachability the heap snapshot records for each id; the base
 * constructor sums count and shallow size per reachability.
 */
package com.alvero.help.views.summary;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.g.allocation.Reachability;
import com.alvero.method.sets.ObjectBitSet;

/**
 * Per reachability.
 */
public final class ObjectSetBreakdown extends ObjectSetAggregate<Reachability> {
  public ObjectSetBreakdown(@NotNull ObjectBitSet objects) {
    super(objects);
  }

  @NotNull
  @Override
  protected Reachability keyOf(@NotNull HeapSnapshot heap, int id) {
    return heap.getReachability(id);
  }
}
