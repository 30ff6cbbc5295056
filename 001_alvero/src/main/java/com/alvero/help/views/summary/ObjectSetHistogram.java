/*
 * Groups a set's objects by the class id the heap snapshot gives each object, so totals holds a
 * count and shallow size per class.
 */
package com.alvero.help.views.summary;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.method.sets.ObjectBitSet;

/**
 * Per class id.
 */
public final class ObjectSetHistogram extends ObjectSetAggregate<Integer> {
  public ObjectSetHistogram(@NotNull ObjectBitSet objects) {
    super(objects);
  }

  @NotNull
  @Override
  protected Integer keyOf(@NotNull HeapSnapshot heap, int id) {
    return heap.getClassId(id);
  }
}
