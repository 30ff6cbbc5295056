package com.alvero.g.allocation;

import com.alvero.annotations.NotNull;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.method.sets.ObjectBitSet;

public final class SetOps {
  private SetOps() {
  }

  /**
   * The objects of the set whose class is the given one, or with {@code withSubclasses} a class
   * that extends it. The result is a new set.
   */
  @NotNull
  public static ObjectBitSet selectInstances(@NotNull ObjectBitSet objects, boolean withSubclasses, int classId) {
    HeapSnapshot heap = objects.getMemPart();
    try (ObjectBitSet classes = heap.newObjectSet()) {
      classes.mark(classId);
      if (withSubclasses) {
        for (int id : heap.getRootClassIds()) {
          for (int c = id; c != 0 && !classes.contains(id); c = heap.getClassInfo(c).getSuperclassId()) {
            if (c == classId) classes.mark(id);
          }
        }
      }
      ObjectBitSet result = heap.newObjectSet();
      for (BitSetIterator it = objects.iterator(); it.hasNext(); ) {
        int id = it.next();
        if (classes.contains(heap.getClassId(id))) result.mark(id);
      }
      return result;
    }
  }
}
