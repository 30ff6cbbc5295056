package com.alvero.method.heap;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.method.sets.ObjectBitSet;

public final class ClassHierarchy {
  private ClassHierarchy() {
  }

  /**
   * The class objects of the class and of every class that extends it, directly or not.
   */
  @NotNull
  public static ObjectBitSet withSubclasses(@NotNull HeapSnapshot heap, int classId) {
    ObjectBitSet classes = heap.newObjectSet();
    classes.mark(classId);
    for (int id : heap.getRootClassIds()) {
      for (int c = id; c != 0 && !classes.contains(id); c = heap.getClassInfo(c).getSuperclassId()) {
        if (c == classId) classes.mark(id);
      }
    }
    return classes;
  }
}
