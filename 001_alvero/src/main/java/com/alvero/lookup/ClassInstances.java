package com.alvero.lookup;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.method.sets.ObjectBitSet;

public final class ClassInstances {
  private ClassInstances() {
  }

  /**
   * The objects of the set whose class has the name, whichever class loader loaded it.
   */
  @NotNull
  public static ObjectBitSet findByName(@NotNull ObjectBitSet objects, @NotNull String className) {
    HeapSnapshot heap = objects.getMemPart();
    ObjectBitSet result = heap.newObjectSet();
    for (BitSetIterator it = objects.iterator(); it.hasNext(); ) {
      int id = it.next();
      if (heap.getClassOf(id).getName().equals(className)) result.mark(id);
    }
    return result;
  }
}
