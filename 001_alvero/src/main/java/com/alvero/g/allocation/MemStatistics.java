package com.alvero.g.allocation;

import com.alvero.annotations.NotNull;

/**
 * Object counts and shallow sizes of a snapshot: all objects and the strongly reachable ones.
 */
public final class MemStatistics {
  public final int objectCount;
  public final long totalSize;
  public final int strongCount;
  public final long strongSize;

  MemStatistics(@NotNull HeapSnapshot heap) {
    SizeCalculator sizes = heap.getRetainedSetComputer();
    objectCount = heap.getAllObjectsSet().count();
    totalSize = sizes.sizeOf(heap.getAllObjectsSet());
    strongCount = heap.getStrongReachable().count();
    strongSize = sizes.sizeOf(heap.getStrongReachable());
  }
}
