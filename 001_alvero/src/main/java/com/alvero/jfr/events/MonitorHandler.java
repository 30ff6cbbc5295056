/*
 * Folds each Java monitor enter and wait event into running totals keyed by stack, thread, owner
 * and monitor class, and adds a thread-state record for the event at once. handleEvent only
 * accumulates. flush turns the totals into call-graph monitor records, writes the collected thread
 * states into the call graph and marks monitor profiling as on. Stack and thread numbers come from
 * the shared EventContext, so a thread or stack gets the same number here as in other handlers
 * that use that context.
 */
package com.alvero.jfr.events;

import com.alvero.annotations.NotNull;
import com.alvero.method.CallRecords;
import com.alvero.method.ProfilingSession;
import com.alvero.method.ThreadRecordTable;
import com.alvero.protocol.generated.MonitorProfilingMode;
import com.alvero.protocol.generated.ProfilingModeTableProto;
import com.alvero.protocol.generated.ThreadProfilingRecordProto;
import com.alvero.types.ClassRef;

import java.util.HashMap;
import java.util.Map;

import org.openjdk.jmc.common.IMCThread;
import org.openjdk.jmc.common.IMCType;
import org.openjdk.jmc.common.unit.UnitLookup;

/**
 * Sums monitor enter and wait events per (stack, thread, owner, monitor class) into the call
 * graph's monitor records, and writes a blocked or waiting thread-state record for each event.
 */
final class MonitorHandler implements EventHandler {
  @NotNull private final ProfilingSession session;
  @NotNull private final EventContext eventContext;
  @NotNull private final ThreadRecordTable threadRecords = new ThreadRecordTable();
  /**
   * Per key, index 0 holds the summed "duration" values and index 1 the number of events, so two
   * enters with durations 5 and 7 on one key leave {12, 2]. WaitKey is a record, so it compares by
   * all four fields.
   */
  @NotNull private final HashMap<WaitKey, long[]> waits = new HashMap<>();

  MonitorHandler(@NotNull ProfilingSession session, @NotNull EventContext eventContext) {
    this.session = session;
    this.eventContext = eventContext;
  }

  @Override
  public void handleEvent(@NotNull JfrEvent event) {
    String type = event.getType().getIdentifier();
    boolean enter = type.equals("jdk.JavaMonitorEnter");
    if (!enter && !type.equals("jdk.JavaMonitorWait")) {
      return;
    }
    IMCThread eventThread = event.getEventThread();
    if (eventThread == null) {
      return;
    }
    int frameId = eventContext.getStackTraceEncoder().getStackTraceId(event);
    int threadId = eventContext.getThreadIds().getThreadId(eventThread);
    // The owner of an entered monitor is the thread that held it before; of a waited one, the
    // thread that notified it.
    Object owner = EventValues.get(event, enter ? "previousOwner" : "notifier");
    // Without an owning thread the id is 0, the same number ThreadIds gives for no thread.
    int ownerId = owner instanceof IMCThread ? eventContext.getThreadIds().getThreadId((IMCThread) owner) : 0;
    Object monitorClass = EventValues.get(event, "monitorClass");
    // An empty name marks an unknown class, and flush turns it into a null class reference.
    String className = monitorClass instanceof IMCType ? ((IMCType) monitorClass).getFullName() : "";
    long[] sums = waits.computeIfAbsent(new WaitKey(frameId, threadId, ownerId, className), key -> new long[2]);
    sums[0] += EventValues.number(event, "duration");
    sums[1]++;

    ThreadProfilingRecordProto.Builder record = threadRecords.newRecord();
    record.setUptimeTs(eventContext.getUptime(event).clampedLongValueIn(UnitLookup.MILLISECOND));
    record.setAbsTs(event.getStartTime().clampedLongValueIn(UnitLookup.EPOCH_MS));
    record.addThreadStateBuilder()
        .setThread(threadId)
        .setFrame(frameId)
        .setState(enter ? ThreadRecordTable.STATE_BLOCKED : ThreadRecordTable.STATE_WAITING);
  }

  @Override
  public void flush() {
    // Every handled event adds to both waits and threadRecords, so an empty map means there are no
    // thread states to write either.
    if (waits.isEmpty()) {
      return;
    }
    CallRecords records = session.getCallGraph().getRecords();
    for (Map.Entry<WaitKey, long[]> wait : waits.entrySet()) {
      WaitKey key = wait.getKey();
      ClassRef monitorClass = key.className.isEmpty() ? null : ClassRef.of(session.getConstantPool(), key.className);
      records.add(new CallRecords.Record(key.frame, key.thread, key.owner, monitorClass, wait.getValue()[0], wait.getValue()[1]));
    }
    threadRecords.writeTo(session.getCallGraph());
    eventContext.mergeProfilingMode(ProfilingModeTableProto.newBuilder().setMonitorMode(MonitorProfilingMode.MONITOR_MODE_ON));
  }

  private record WaitKey(int frame, int thread, int owner, @NotNull String className) {
  }
}
