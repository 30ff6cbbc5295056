package com.alvero.jfr.events;

import com.alvero.annotations.NotNull;
import com.alvero.method.AllocationCounters;
import com.alvero.method.FrameTable;
import com.alvero.method.ProfilingSession;
import com.alvero.protocol.generated.AllocationProfilingMode;
import com.alvero.protocol.generated.ProfilingModeTableProto;

import org.openjdk.jmc.common.IMCThread;
import org.openjdk.jmc.common.IMCType;

/**
 * Adds the allocation samples to the call graph's allocation counters: each sample counts once and
 * weighs the bytes it stands for, in its object's class, and in its frame and every frame above,
 * over all threads and in its thread. In a recording without heap samples, the allocations in a
 * new TLAB (weighing the TLAB) and outside a TLAB (weighing the object) are the samples; beside
 * heap samples they would count the same allocations again.
 */
final class AllocationHandler implements EventHandler {
  @NotNull private final ProfilingSession session;
  @NotNull private final EventContext eventContext;
  private final boolean heapSampled;
  @NotNull private AllocationProfilingMode mode = AllocationProfilingMode.ALLOC_MODE_OFF;

  AllocationHandler(@NotNull ProfilingSession session, @NotNull EventContext eventContext, boolean heapSampled) {
    this.session = session;
    this.eventContext = eventContext;
    this.heapSampled = heapSampled;
  }

  @Override
  public void handleEvent(@NotNull JfrEvent event) {
    String eventType = event.getType().getIdentifier();
    boolean sample = eventType.equals("jdk.ObjectAllocationSample");
    if (!eventType.startsWith("jdk.ObjectAllocation") || heapSampled && !sample) {
      return;
    }
    long weight = EventValues.number(event, sample ? "weight" : eventType.equals("jdk.ObjectAllocationInNewTLAB") ? "tlabSize" : "allocationSize");
    AllocationCounters counters = session.getCallGraph().getAllocationCounters();
    if (EventValues.get(event, "objectClass") instanceof IMCType type) {
      counters.addClass(session.getCallGraph().getNameResolver().resolve(type.getFullName()), 1, weight);
    }
    IMCThread eventThread = event.getEventThread();
    int frameId = eventContext.getStackTraceEncoder().getStackTraceId(event);
    if (eventThread == null || frameId == 0) {
      return;
    }
    int threadId = eventContext.getThreadIds().getThreadId(eventThread);
    FrameTable frames = session.getFrameTable();
    for (int frame = frameId; frame != -1; frame = frames.parentOf(frame)) {
      counters.counts.increment(frame);
      counters.sizes.add(frame, weight);
      AllocationCounters.getOrCreate(counters.perThreadCounts, threadId).increment(frame);
      AllocationCounters.getOrCreate(counters.perThreadSizes, threadId).add(frame, weight);
    }
    mode = sample ? AllocationProfilingMode.ALLOC_MODE_HEAP_SAMPLING : AllocationProfilingMode.ALLOC_MODE_EXACT_STACKS;
  }

  @Override
  public void flush() {
    eventContext.mergeProfilingMode(ProfilingModeTableProto.newBuilder().setAllocMode(mode));
  }
}
