/*
 * Turns a session's recorded exception counts into the values of one ExceptionCountMetric,
 * optionally limited to one throwing class, split per thread, or marking matched frames in an
 * Ancestry. applyCallTree adds each record's count to its frame and to every ancestor frame, then
 * pushes the totals into callTree. It returns the same session, so it can sit in a map step of a
 * session stream.
 */
package com.alvero.ui.exceptions;

import com.alvero.util.LongArray;
import collections.primitive.IntKeyMap;
import primitives.maps.IntLongMap;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.AllocationCounters;
import com.alvero.method.CallGraph;
import com.alvero.method.ExceptionTable;
import com.alvero.method.FrameTable;
import com.alvero.method.ProfilingSession;
import com.alvero.method.bits.Ancestry;
import com.alvero.types.ClassRef;

public final class ExceptionCallTreeBuilder {
  public final @NotNull ExceptionCountMetric callTree;
  private final @Nullable ClassRef filterClass;
  private final @Nullable Ancestry filterNode;
  private final boolean perThread;

  public ExceptionCallTreeBuilder(@Nullable ClassRef filterClass, boolean perThread, @Nullable Ancestry filterNode) {
    this.filterClass = filterClass;
    this.perThread = perThread;
    this.filterNode = filterNode;
    callTree = new ExceptionCountMetric();
  }

  public @NotNull ProfilingSession applyCallTree(@NotNull ProfilingSession snapshot) {
    CallGraph cg = snapshot.getCallGraph();
    ExceptionTable exceptions = cg.getExceptions();
    FrameTable frames = cg.getFrameTable();

    IntLongMap selfValues = new IntLongMap();
    IntKeyMap<LongArray> dummyMap = new IntKeyMap<>();
    selfValues.fill(0, cg.getFrameCount(), 0);

    exceptions.forEach((i, e) -> {
      int frame = e.frame;
      if (frame == 0) return;

      if (filterClass != null && !filterClass.equals(e.location)) return;

      // Only the frame where the exception was recorded is marked, not its ancestors.
      if (filterNode != null) filterNode.mark(frame);

      long count = e.count;
      // When not per thread, every record uses thread 0 and no per-thread array is fetched.
      int threadId = perThread ? e.thread : 0;
      LongArray threadTimes = perThread ? AllocationCounters.getOrCreate(dummyMap, threadId) : null;

      // Adds the count to the frame and to each of its ancestors
      int f = frame;
      // Walks parent links until parentOf returns -1; e.g. a count of 3 at frame 7 whose parent is
      // 2, with 2 having parent -1, adds 3 to both 7 and 2.
      for (; ((f != -1)); f = frames.parentOf(f)) {
        if (perThread) threadTimes.add(f, count);
        selfValues.add(f, count);
      }
    });

    callTree.update(selfValues, dummyMap);
    return snapshot;
  }
}
