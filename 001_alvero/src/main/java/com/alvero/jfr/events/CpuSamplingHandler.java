/*
 * Turns CPU sample events into call-graph time and per-sample thread records. handleEvent keeps
 * only execution and native method samples, credits one millisecond to the sampled stack's node,
 * makes sure each caller has a node, tracks the time window and queues a running-state record.
 * flush writes the window into the CPU time table, merges the sampling and full-thread modes into
 * the shared event context, and moves the queued records into the call graph.
 */
package com.alvero.jfr.events;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.CallGraph;
import com.alvero.method.FrameTable;
import com.alvero.method.CpuTimeTable;
import com.alvero.method.ProfilingSession;
import com.alvero.method.ThreadRecordTable;
import com.alvero.protocol.generated.CpuProfilingMode;
import com.alvero.protocol.generated.CpuProfilingTableProto;
import com.alvero.protocol.generated.ProfilingModeTableProto;
import com.alvero.protocol.generated.ThreadProfilingMode;
import com.alvero.protocol.generated.ThreadProfilingRecordProto;

import java.util.concurrent.TimeUnit;

import org.openjdk.jmc.common.IMCThread;
import org.openjdk.jmc.common.unit.IQuantity;
import org.openjdk.jmc.common.unit.UnitLookup;

final class CpuSamplingHandler implements EventHandler {
  @NotNull private final ProfilingSession session;
  @NotNull private final EventContext eventContext;
  @NotNull private final ThreadRecordTable threadRecords;
  /**
   * Stays null until a sample passes every filter; flush checks it to decide whether anything was
   * recorded.
   */
  @Nullable private IQuantity firstTime;
  /**
   * Uptime of the most recently handled sample in arrival order, not necessarily the largest one
   * seen.
   */
  @Nullable private IQuantity lastTime;

  public CpuSamplingHandler(@NotNull ProfilingSession session, @NotNull EventContext eventContext) {
    this.threadRecords = new ThreadRecordTable();
    this.session = session;
    this.eventContext = eventContext;
  }

  @Override
  public void flush() {
    // With no accepted samples, nothing is written and no profiling mode is merged.
    if (firstTime == null || lastTime == null) {
      return;
    }

    CpuTimeTable cpuTimeTable = session.getCpuTimeTable();
    cpuTimeTable.setProfilingTable(
        CpuProfilingTableProto.newBuilder()
            .setCpuProfilingStartNs(firstTime.clampedLongValueIn(UnitLookup.NANOSECOND))
            .setCpuProfilingEndNs(lastTime.clampedLongValueIn(UnitLookup.NANOSECOND))
            .build());
    eventContext.mergeProfilingMode(
        ProfilingModeTableProto.newBuilder()
            .setCpuMode(CpuProfilingMode.CPU_MODE_SAMPLING)
            .setThreadMode(ThreadProfilingMode.THREAD_MODE_FULL));

    CallGraph callGraph = session.getCallGraph();
    this.threadRecords.writeTo(callGraph);
  }

  @Override
  public void handleEvent(@NotNull JfrEvent event) {
    final String eventTypeStr = event.getType().getIdentifier();
    if (!"jdk.ExecutionSample".equals(eventTypeStr)
        && !"jdk.NativeMethodSample".equals(eventTypeStr)) {
      return;
    }

    final IMCThread eventThread = event.getEventThread();
    if (eventThread == null) {
      return;
    }

    final int frameId = eventContext.getStackTraceEncoder().getStackTraceId(event);
    // Stack id 0 means no usable stack, so the sample is dropped before touching any table or the
    // window.
    if (frameId == 0) {
      return;
    }

    final int threadId = eventContext.getThreadIds().getThreadId(eventThread);

    CallGraph callGraph = session.getCallGraph();
    CpuTimeTable cpuTimeTable = session.getCpuTimeTable();
    {
      int nodeId = callGraph.getNodeId(threadId, frameId);
      // Each sample counts as a fixed 1 ms, so a node hit three times ends at 3,000,000 ns.
      long sampleTimeNs =
          cpuTimeTable.getTime(nodeId) + TimeUnit.MILLISECONDS.toNanos(1);
      cpuTimeTable.setTimes(nodeId, sampleTimeNs, 0);
      // The callers get nodes too, which the times of their calls add up in.
      FrameTable frames = session.getFrameTable();
      // Returned ids are ignored; the calls only create nodes for this thread's ancestors of the
      // sampled frame, stopping once parentOf yields a negative id.
      for (int caller = frames.parentOf(frameId); caller >= 0; caller = frames.parentOf(caller)) {
        callGraph.getNodeId(threadId, caller);
      }
    }

    IQuantity eventTime = eventContext.getUptime(event);
    if (this.firstTime == null) {
      this.firstTime = eventTime;
    }
    this.lastTime = eventTime;

    ThreadProfilingRecordProto.Builder threadRecord = this.threadRecords.newRecord();
    threadRecord.setUptimeTs(eventTime.clampedLongValueIn(UnitLookup.MILLISECOND));
    threadRecord.setAbsTs(event.getStartTime().clampedLongValueIn(UnitLookup.EPOCH_MS));
    // One thread state per record, reusing the ids above and the same 1 ms CPU charge.
    threadRecord.addThreadStateBuilder()
        .setThread(threadId)
        .setFrame(frameId)
        .setThreadCpuTimeNs(TimeUnit.MILLISECONDS.toNanos(1))
        .setState(ThreadRecordTable.STATE_RUNNING);
  }
}
