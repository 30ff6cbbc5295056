package com.alvero.snapshot;

/**
 * Bits of a snapshot header's snapshot_flags that tell what the snapshot holds, beside the dumper
 * flag (0x1) that SnapshotHeader reads.
 */
public final class SnapshotFlags {
  /**
   * The snapshot holds recorded allocations of its objects.
   */
  public static final long ALLOCATIONS = 0x2L;

  private SnapshotFlags() {
  }

  public static boolean hasAllocations(long flags) {
    return (flags & ALLOCATIONS) != 0;
  }
}
