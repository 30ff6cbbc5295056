package com.alvero.method.heap.containers;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.HeapSnapshot;

/**
 * A map made of chunks that are each a hash table of entry objects: the segments of a JDK 7
 * ConcurrentHashMap.
 */
public final class ChunkedMapType extends ContainerType {
  @NotNull
  private final MapType segment = new MapType("table", "key", "value", "next");

  ChunkedMapType() {
  }

  @NotNull
  public MapEntryIterator entries(@NotNull HeapSnapshot heap, int id) {
    int[] chunks = chunks(heap, id);
    int[] tables = new int[chunks.length];
    for (int i = 0; i < chunks.length; i++) tables[i] = field(heap, chunks[i], segment.tableField);
    return new MapEntryIterator(heap, segment, tables);
  }

  /**
   * The chunks the map has created.
   */
  @NotNull
  static int[] chunks(@NotNull HeapSnapshot heap, int id) {
    int array = field(heap, id, "segments");
    int count = 0;
    int[] chunks = new int[array != 0 ? Math.max(0, heap.getRefCount(array) - 1) : 0];
    for (int slot = 1; slot <= chunks.length; slot++) {
      int chunk = heap.getReference(array, slot);
      if (chunk != 0) chunks[count++] = chunk;
    }
    return java.util.Arrays.copyOf(chunks, count);
  }

  @NotNull
  @Override
  public ElementIterator elements(@NotNull HeapSnapshot heap, int id) {
    return values(entries(heap, id));
  }
}
