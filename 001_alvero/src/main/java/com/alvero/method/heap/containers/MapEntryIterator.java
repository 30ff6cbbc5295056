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
  @NotNull
  private final int[] tables;
  private int table;
  private int slot = 1;
  private int entry;

  /**
   * Over the entries of the hash tables one after the other; a table 0 has none.
   */
  MapEntryIterator(@NotNull HeapSnapshot heap, @NotNull MapType type, @NotNull int... tables) {
    this.heap = heap;
    this.type = type;
    this.tables = tables;
  }

  public boolean hasNext() {
    if (entry != 0) entry = ContainerType.field(heap, entry, type.nextField);
    while (entry == 0 && table < tables.length) {
      int current = tables[table];
      if (current != 0 && slot < heap.getRefCount(current)) {
        entry = heap.getReference(current, slot++);
      } else {
        table++;
        slot = 1;
      }
    }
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
