/*
 * Turns heap objects into allocation figures per call-graph frame. markMatching scans every object
 * id and marks those that pass the optional filters. accumulate walks each selected object's frame
 * chain up to the root, so a frame's figures include everything allocated below it. The totals go
 * into the AllocationCounters passed in and overwrite what it held.
 */
package com.alvero.g.allocation;

import collections.primitive.IntKeyMap;
import collections.primitive.LongList;

import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.method.AllocationCounters;
import com.alvero.method.CallGraph;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.FrameTable;
import com.alvero.method.bits.Ancestry;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.types.ClassRef;
import com.alvero.util.LongArray;

/**
 * Stuff used from different places to measure and display allocations.
 */
public final class AllocationHelper {
  /**
   * Adds all objects allocated in specified thread and stacktrace to the resulting set.
   */
  public static void markMatching(@NotNull HeapSnapshot hs,
                                  @Nullable2 ClassRef thread, @Nullable2 FinalizerInfo allTime,
                                  @Nullable2 Ancestry ancestry,
                                  ObjectBitSet into) {
    // Ids run from 1 to capacity minus 1, so id 0 is never marked.
    final int N = hs.getAllObjectsSet().getCapacity();
    for (int o = 1; o < N; o++) {
      final int fid = hs.getAllocatorThread(o);
      // Objects whose getAllocatorThread value is 0 have no recorded allocation and are skipped,
      // and a null filter argument turns that filter off.
      if (fid == 0) continue;
      if (thread != null && !thread.equals(hs.getClassOf(o).getClassRef())) continue;
      if (ancestry != null && !ancestry.contains(hs.getAllocatorFrameOrParent(o))) continue;
      if (allTime != null && allTime.id != fid) continue;
      into.mark(o);
    }
  }

  /**
   * Computes accumulated sizeof per frameId.
   *
   * @param objects objects
   */
  public static void accumulate(@NotNull ObjectBitSet objects, boolean profilePerThread, @NotNull AllocationCounters r) {
    final HeapSnapshot hs = objects.getMemPart();
    final CallGraph cg = hs.getHeapInfo();
    final FrameTable ft = cg.getFrameTable();
    final int frameCount = cg.getFrameCount();

    final LongList count = r.counts;
    final LongList size = r.sizes;
    final IntKeyMap<LongArray> perThreadCount = r.perThreadCounts;
    final IntKeyMap<LongArray> perThreadSize = r.perThreadSizes;

    // The overall lists and the per-thread maps are reset, so each call starts from zero.
    count.fill(0, frameCount, 0);
    size.fill(0, frameCount, 0);
    perThreadCount.clear();
    perThreadSize.clear();

    for (BitSetIterator i = objects.iterator(); i.hasNext(); ) {
      final int obj = i.next();
      final int fid = hs.getAllocatorThread(obj);
      if (fid == 0) continue;

      // With per-thread profiling on, the arrays for this fid are fetched or created once per
      // object, before the frame walk.
      final LongArray pfCount = profilePerThread ? AllocationCounters.getOrCreate(perThreadCount, fid) : null;
      final LongArray pfSize = profilePerThread ? AllocationCounters.getOrCreate(perThreadSize, fid) : null;

      final long csize = hs.getShallowSize(obj);
      // A 24-byte object allocated in frame 5, whose parents are 2 then 0, adds 1 to the count and
      // 24 to the size of frames 5, 2 and 0; the walk ends when parentOf returns -1.
      for (int findex = hs.getAllocatorFrameOrParent(obj); findex != -1;
           findex = ft.parentOf(findex)) {
        count.increment(findex);
        size.add(findex, csize);
        if (profilePerThread) {
          pfCount.increment(findex);
          pfSize.add(findex, csize);
        }
      }
    }
  }
}
