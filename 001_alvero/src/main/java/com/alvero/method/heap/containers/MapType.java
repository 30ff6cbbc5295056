/*
 * Describes a chained hash map by the names of its table, key, value and next fields, which
 * MapEntryIterator uses to walk the table read from the map object. hasKeys and hasValues stop at
 * the first entry with a non-zero key or value. keys collects every key, zeros included, into a
 * growing array, and elements returns the values.
 */
package com.alvero.method.heap.containers;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.HeapSnapshot;

import java.util.Arrays;

/**
 * A hash table of entry objects chained through a next field.
 */
public final class MapType extends ContainerType {
  @NotNull
  final String tableField;
  @NotNull
  final String keyField;
  @NotNull
  final String valueField;
  @NotNull
  final String nextField;

  MapType(@NotNull String tableField, @NotNull String keyField, @NotNull String valueField, @NotNull String nextField) {
    this.tableField = tableField;
    this.keyField = keyField;
    this.valueField = valueField;
    this.nextField = nextField;
  }

  public boolean hasEntryObjects() {
    return true;
  }

  public boolean hasKeys(@NotNull HeapSnapshot heap, int id) {
    for (MapEntryIterator it = entries(heap, id); it.hasNext(); ) {
      if (it.nextKey() != 0) return true;
    }
    return false;
  }

  public boolean hasValues(@NotNull HeapSnapshot heap, int id) {
    for (MapEntryIterator it = entries(heap, id); it.hasNext(); ) {
      if (it.next() != 0) return true;
    }
    return false;
  }

  @NotNull
  public MapEntryIterator entries(@NotNull HeapSnapshot heap, int id) {
    // Only this one table is walked; a map whose table field is 0 yields no entries.
    return new MapEntryIterator(heap, this, field(heap, id, tableField));
  }

  @NotNull
  ElementIterator keys(@NotNull HeapSnapshot heap, int id) {
    int[] keys = new int[16];
    int count = 0;
    for (MapEntryIterator it = entries(heap, id); it.hasNext(); ) {
      if (count == keys.length) keys = Arrays.copyOf(keys, count * 2);
      keys[count++] = it.nextKey();
    }
    return new ElementIterator(keys, count);
  }

  @NotNull
  @Override
  public ElementIterator elements(@NotNull HeapSnapshot heap, int id) {
    return values(entries(heap, id));
  }
}
