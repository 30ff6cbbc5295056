package com.alvero.method;

import collections.primitive.IntKeyMap;
import collections.primitive.LongList;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.g.allocation.AllocationHelper;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.types.ClassRef;
import com.alvero.util.LongArray;

/**
 * Object counts and shallow sizes by allocation frame, over all threads and per thread id; a frame
 * counts the objects allocated in it and below it.
 */
public final class AllocationCounters {
  @NotNull
  public final LongList counts = new LongList();
  @NotNull
  public final LongList sizes = new LongList();
  @NotNull
  public final IntKeyMap<LongArray> perThreadCounts = new IntKeyMap<>();
  @NotNull
  public final IntKeyMap<LongArray> perThreadSizes = new IntKeyMap<>();

  @NotNull
  public static LongArray getOrCreate(@NotNull IntKeyMap<LongArray> perThread, int thread) {
    LongArray values = perThread.get(thread);
    if (values == null) {
      values = new LongArray();
      perThread.put(thread, values);
    }
    return values;
  }

  /**
   * Counts the objects of the class in the session's memory snapshot.
   */
  public void compute(@NotNull CallGraph graph, @Nullable ClassRef type, boolean perThread) {
    ProfilingSession session = graph.getSession();
    if (!session.hasSnapshot()) return;
    HeapSnapshot heap = session.getSnapshot();
    try (ObjectBitSet objects = heap.newObjectSet()) {
      AllocationHelper.markMatching(heap, type, null, null, objects);
      AllocationHelper.accumulate(objects, perThread, this);
    }
  }
}
