package com.alvero.jfr.events;

import com.alvero.annotations.NotNull;
import com.alvero.method.ProfilingSession;
import com.alvero.protocol.generated.ProfilingModeTableProto;

import org.openjdk.jmc.common.unit.IQuantity;

/**
 * What the handlers of one recording share: the stack encoder, the thread numbering, the method
 * ids and the JVM's start time that uptimes are measured from.
 */
final class EventContext {
  @NotNull private final ProfilingSession session;
  @NotNull private final ConstantPool constantPool;
  @NotNull private final StackTraceEncoder stackTraceEncoder;
  @NotNull private final ThreadIds threadIds;
  @NotNull private final IQuantity jvmStartTime;

  EventContext(@NotNull ProfilingSession session, @NotNull IQuantity jvmStartTime) {
    this.session = session;
    this.constantPool = new ConstantPool(session);
    this.stackTraceEncoder = new StackTraceEncoder(session, constantPool);
    this.threadIds = new ThreadIds(session.getFinalizers());
    this.jvmStartTime = jvmStartTime;
  }

  @NotNull
  public ConstantPool getConstantPool() {
    return constantPool;
  }

  @NotNull
  public StackTraceEncoder getStackTraceEncoder() {
    return stackTraceEncoder;
  }

  @NotNull
  public ThreadIds getThreadIds() {
    return threadIds;
  }

  /**
   * The time from the JVM's start to the event's start.
   */
  @NotNull
  public IQuantity getUptime(@NotNull JfrEvent event) {
    return event.getStartTime().subtract(jvmStartTime);
  }

  public void mergeProfilingMode(@NotNull ProfilingModeTableProto.Builder modes) {
    session.getModeTable().merge(modes);
  }
}
