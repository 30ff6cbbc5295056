package com.alvero.g.allocation;

import com.alvero.annotations.NotNull;
import com.alvero.method.heap.ClassHierarchy;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.method.sets.ObjectBitSet;

import java.util.ArrayList;
import java.util.List;

public final class SetOps {
  private SetOps() {
  }

  /**
   * The classes with the name of the given one, it among them.
   */
  @NotNull
  public static List<Integer> findClasses(@NotNull HeapSnapshot heap, int classId) {
    String name = heap.getClassInfo(classId).getName();
    ArrayList<Integer> classes = new ArrayList<>();
    for (int id : heap.getRootClassIds()) {
      if (heap.getClassInfo(id).getName().equals(name)) classes.add(id);
    }
    return classes;
  }

  /**
   * The objects of the set whose class is the given one, or with {@code withSubclasses} a class
   * that extends it. The result is a new set.
   */
  @NotNull
  public static ObjectBitSet selectInstances(@NotNull ObjectBitSet objects, boolean withSubclasses, int classId) {
    HeapSnapshot heap = objects.getMemPart();
    try (ObjectBitSet classes = withSubclasses ? ClassHierarchy.withSubclasses(heap, classId) : heap.newObjectSet()) {
      classes.mark(classId);
      ObjectBitSet result = heap.newObjectSet();
      for (BitSetIterator it = objects.iterator(); it.hasNext(); ) {
        int id = it.next();
        if (classes.contains(heap.getClassId(id))) result.mark(id);
      }
      return result;
    }
  }
}
