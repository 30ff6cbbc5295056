package com.alvero.method.heap.containers;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.HeapSnapshot;

/**
 * A cursor over the entries of a map: {@link #hasNext()} moves to the next entry, and
 * {@link #nextKey()}, {@link #next()} and {@link #nextObject()} read the key, the value and the entry
 * object of the one it moved to.
 */
public final class MapEntryIterator {
  @NotNull
  private final HeapSnapshot heap;
  @NotNull
  private final MapType type;
  private final int table;
  private final int slots;
  private int slot = 1;
  private int entry;

  MapEntryIterator(@NotNull HeapSnapshot heap, @NotNull MapType type, int table) {
    this.heap = heap;
    this.type = type;
    this.table = table;
    slots = table != 0 ? heap.getRefCount(table) : 0;
  }

  public boolean hasNext() {
    if (entry != 0) entry = ContainerType.field(heap, entry, type.nextField);
    while (entry == 0 && slot < slots) entry = heap.getReference(table, slot++);
    return entry != 0;
  }

  public int nextKey() {
    return ContainerType.field(heap, entry, type.keyField);
  }

  public int next() {
    return ContainerType.field(heap, entry, type.valueField);
  }

  public int nextObject() {
    return entry;
  }
}
