/*
 * Aggregates a profiling session's monitor wait records into per-frame wait-count and wait-time
 * totals, optionally split by thread. Totals are published into two measures plus a combined one.
 * Each record that passes the filters adds its count and time to its frame and to every ancestor,
 * so a frame's total includes its callees. fillTrees rebuilds the arrays from scratch on each call
 * and can run repeatedly on new sessions. getDataSets returns the measure objects that UI models
 * hold and see refreshed.
 */
package com.alvero.ae.monitor;

import collections.primitive.IntKeyMap;
import com.alvero.util.LongArray;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.AllocationCounters;
import com.alvero.method.CallGraph;
import com.alvero.method.CallRecords;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.FrameTable;
import com.alvero.method.Measure;
import com.alvero.method.ProfilingSession;
import com.alvero.method.bits.Ancestry;
import com.alvero.types.ClassRef;

public final class MonitorTreeBuilder {

  /**
   * Package-private so FlameGraphView can read waitTimeData directly as its frame weight.
   */
  @NotNull
  final WaitCountTree waitCountData;
  @NotNull
  final WaitTimeTree waitTimeData;
  @NotNull
  final CombinedTree combinedData;

  @Nullable
  private final ClassRef threadFilter;

  @Nullable
  private final FinalizerInfo monitorFilter;

  @Nullable
  private final Ancestry nodeCallback;

  private final boolean perThread;

  public MonitorTreeBuilder(
      @Nullable ClassRef threadFilter,
      @Nullable FinalizerInfo monitorFilter,
      boolean perThread,
      @Nullable Ancestry nodeCallback) {
    this.threadFilter = threadFilter;
    this.monitorFilter = monitorFilter;
    this.perThread = perThread;
    this.nodeCallback = nodeCallback;

    waitCountData = new WaitCountTree();
    waitTimeData = new WaitTimeTree();
    // The combined measure is built over the time and count measures. getDataSets lists it first,
    // then time, then count.
    combinedData = new CombinedTree(waitTimeData, waitCountData);
  }

  @NotNull
  public ProfilingSession fillTrees(@NotNull ProfilingSession profile) {
    CallGraph graph = profile.getCallGraph();
    CallRecords records = graph.getRecords();

    LongArray waitCounts = new LongArray();
    LongArray waitTimes = new LongArray();
    // Keyed by thread id, each entry holding a per-frame array; both stay empty when perThread is
    // false.
    IntKeyMap perThreadCounts = new IntKeyMap();
    IntKeyMap perThreadTimes = new IntKeyMap();

    FrameTable frames = graph.getFrameTable();

    int frameCount = graph.getFrameCount();

    // Zero-filled across the whole frame range, so frames without waits report 0.
    waitCounts.fill(0, frameCount, 0L);
    waitTimes.fill(0, frameCount, 0L);

    records.forEach(
        (idx, record) -> {
          int nodeId = record.nodeId;
          long waitTime = record.waitTime;
          long waitCount = record.waitCount;

          // Records with no waits and records on node 0 are skipped before any filter.
          if (waitCount == 0) return;
          if (nodeId == 0) return;
          if (threadFilter != null && !threadFilter.equals(record.monitorClass)) return;
          // With a monitor filter set, only records owned by that id and not waited on by that
          // same thread count.
          if (monitorFilter != null
              && (monitorFilter.id != record.ownerThreadId
                  || monitorFilter.id == record.threadId)) return;

          if (nodeCallback != null) {
            // Marks only the record's own node, before the walk up its ancestors.
            nodeCallback.mark(nodeId);
          }

          // With perThread false the per-thread arrays are null; they are used only inside the
          // perThread checks.
          int threadId = perThread ? record.threadId : 0;
          LongArray threadCounts = perThread ? AllocationCounters.getOrCreate(perThreadCounts, threadId) : null;
          LongArray threadTimes = perThread ? AllocationCounters.getOrCreate(perThreadTimes, threadId) : null;

          // The walk stops when parentOf returns -1. Example: node 7 with parent 3, whose parent
          // is -1, plus count 2 and time 500, adds 2 and 500 to frames 7 and 3.
          int frameId = nodeId;

          // Add the values to the node and all of its ancestors
          while (frameId != -1) {
            if (perThread) {
              threadCounts.add(frameId, waitCount);
              threadTimes.add(frameId, waitTime);
            }

            waitCounts.add(frameId, waitCount);
            waitTimes.add(frameId, waitTime);

            frameId = frames.parentOf(frameId);
          }
        });

    // Passes the new arrays and thread maps to the measures that UI models already hold.
    waitCountData.update(waitCounts, perThreadCounts);
    waitTimeData.update(waitTimes, perThreadTimes);

    // Returns its input so it can serve directly as a map step on a session stream.
    return profile;
  }

  @NotNull
  public Measure[] getDataSets() {
    // A new array on each call, but always the same three measure objects.
    return new Measure[]{combinedData, waitTimeData, waitCountData};
  }
}
