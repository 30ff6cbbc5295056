/*
 * Maps a JDK collection class to a strategy that lists the object ids an instance holds in a heap
 * snapshot. of picks the strategy from the class name and, for ConcurrentHashMap, from whether the
 * class declares a segments field. Each strategy's elements reads reference fields through field,
 * which resolves a field name to a reference slot of the object. Map strategies walk entries with
 * MapEntryIterator and collect the values through values; the set strategy takes the keys of its
 * backing map.
 */
package com.alvero.method.heap.containers;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.g.allocation.ClassInfo;
import com.alvero.g.allocation.HeapSnapshot;

import java.util.Arrays;

/**
 * How instances of a JDK collection class hold their elements.
 */
public abstract class ContainerType {
  /**
   * @param fieldNames the instance fields the class declares
   */
  @Nullable
  public static ContainerType of(@NotNull String className, @NotNull String[] fieldNames) {
    // Checked before the switch so that a ConcurrentHashMap class with a segments field gets the
    // chunked strategy; without that field the switch's layout with a val field applies.
    if (className.equals("java.util.concurrent.ConcurrentHashMap") && Arrays.asList(fieldNames).contains("segments")) {
      return new ChunkedMapType();
    }
    switch (className) {
      case "java.util.HashMap":
      case "java.util.Hashtable":
        return new MapType("table", "key", "value", "next");
      case "java.util.concurrent.ConcurrentHashMap":
        return new MapType("table", "key", "val", "next");
      case "java.util.WeakHashMap":
        return new MapType("table", "referent", "value", "next");
      case "java.util.HashSet":
        return new SetType();
      case "java.util.ArrayList":
      case "java.util.Vector":
        return new ListType();
      default:
        return null;
    }
  }

  @NotNull
  public abstract ElementIterator elements(@NotNull HeapSnapshot heap, int id);

  /**
   * The value of the reference field of the object, 0 if it has no such field.
   */
  static int field(@NotNull HeapSnapshot heap, int id, @NotNull String name) {
    if (id == 0) return 0;
    int index = heap.getClassOf(id).getInstanceFieldIndex(name);
    // Reference slots start at 1, so instance field index 0 is read from slot 1.
    return index < 0 ? 0 : heap.getReference(id, 1 + index);
  }

  /**
   * The values of the map entries.
   */
  @NotNull
  static ElementIterator values(@NotNull MapEntryIterator entries) {
    int[] values = new int[16];
    int count = 0;
    while (entries.hasNext()) {
      // The array doubles when full: 16, then 32, then 64.
      if (count == values.length) values = Arrays.copyOf(values, count * 2);
      values[count++] = entries.next();
    }
    return new ElementIterator(values, count);
  }

  private static final class SetType extends ContainerType {
    @NotNull
    @Override
    public ElementIterator elements(@NotNull HeapSnapshot heap, int id) {
      int map = field(heap, id, "map");
      ContainerType type = map != 0 ? heap.getClassOf(map).getContainerType() : null;
      // A set whose map field is 0, or whose map is not a MapType, yields an empty iterator.
      if (!(type instanceof MapType)) return new ElementIterator(new int[0], 0);
      return ((MapType) type).keys(heap, map);
    }
  }

  private static final class ListType extends ContainerType {
    @NotNull
    @Override
    public ElementIterator elements(@NotNull HeapSnapshot heap, int id) {
      int data = field(heap, id, "elementData");
      ClassInfo info = heap.getClassOf(id);
      int sizeField = info.findFieldIndex("size");
      // Vector keeps its count in elementCount rather than in size.
      if (sizeField < 0) sizeField = info.findFieldIndex("elementCount");
      int size = sizeField >= 0 ? (int) heap.readFieldValue(id, sizeField) : 0;
      // The size is clamped to the array's slots minus one, and a negative result becomes 0; e.g.
      // size 3 with an array of 11 slots reads slots 1 to 3.
      int[] elements = new int[data != 0 ? Math.max(0, Math.min(size, heap.getRefCount(data) - 1)) : 0];
      for (int i = 0; i < elements.length; i++) elements[i] = heap.getReference(data, 1 + i);
      return new ElementIterator(elements, elements.length);
    }
  }
}
