package com.alvero.method.heap.containers;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.HeapSnapshot;

/**
 * The chunks of the chunked maps of a heap snapshot.
 */
public final class ChunkedMaps {
  @NotNull
  private final HeapSnapshot heap;

  public ChunkedMaps(@NotNull HeapSnapshot heap) {
    this.heap = heap;
  }

  /**
   * How many chunks the map has created, 0 for an object that is no chunked map.
   */
  public int getChunkCount(int id) {
    return heap.getClassOf(id).getContainerType() instanceof ChunkedMapType ? ChunkedMapType.chunks(heap, id).length : 0;
  }
}
