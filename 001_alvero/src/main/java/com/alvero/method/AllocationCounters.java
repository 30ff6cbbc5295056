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

import java.util.HashMap;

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

  /**
   * The allocated objects by class name: how many, and the bytes they stand for.
   */
  @NotNull
  public final HashMap<String, long[]> perClass = new HashMap<>();

  public void addClass(@NotNull String className, long count, long size) {
    long[] totals = perClass.computeIfAbsent(className, name -> new long[2]);
    totals[0] += count;
    totals[1] += size;
  }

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
