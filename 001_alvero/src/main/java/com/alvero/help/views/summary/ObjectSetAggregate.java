package com.alvero.help.views.summary;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.method.sets.ObjectBitSet;

import java.util.LinkedHashMap;

/**
 * Object counts and shallow sizes of a set, per key.
 */
public abstract class ObjectSetAggregate<T> {
  /**
   * Per key: the object count and the shallow size.
   */
  @NotNull
  public final LinkedHashMap<T, long[]> totals = new LinkedHashMap<>();

  protected ObjectSetAggregate(@NotNull ObjectBitSet objects) {
    HeapSnapshot heap = objects.getMemPart();
    for (BitSetIterator it = objects.iterator(); it.hasNext(); ) {
      int id = it.next();
      long[] total = totals.computeIfAbsent(keyOf(heap, id), key -> new long[2]);
      total[0]++;
      total[1] += heap.getShallowSize(id);
    }
  }

  @NotNull
  protected abstract T keyOf(@NotNull HeapSnapshot heap, int id);
}
