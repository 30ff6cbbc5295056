/*
 * Counts thrown exceptions and errors by exception class, thread and stack, and writes the totals
 * to the exception table. handleEvent keeps only throw events that have a thread, encodes the
 * stack, strips the exception's own constructor frames from its top, and bumps the counter for the
 * resulting key. flush writes one record per distinct key with its count, then merges an exception
 * mode into the shared context that is on only when the table has records.
 */
package com.alvero.jfr.events;

import com.alvero.annotations.NotNull;
import com.alvero.method.ExceptionTable;
import com.alvero.method.FrameStore;
import com.alvero.method.FrameTable;
import com.alvero.method.MethodInfo;
import com.alvero.method.ProfilingSession;
import com.alvero.protocol.generated.ExceptionProfilingMode;
import com.alvero.protocol.generated.ProfilingModeTableProto;
import com.alvero.util.Comparisons;
import com.alvero.util.IntCounter;
import com.alvero.util.ObjectUtils;

import java.util.HashMap;
import java.util.Map;

import org.openjdk.jmc.common.IMCThread;
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes;

class ExceptionHandler implements EventHandler {
  @NotNull private final ProfilingSession session;
  @NotNull private final EventContext eventContext;
  /**
   * Keyed by class string id, thread id and stack id; equal triples share one counter.
   */
  @NotNull private final HashMap<ExceptionKey, IntCounter> exceptionCounts;

  public ExceptionHandler(@NotNull ProfilingSession session, @NotNull EventContext eventContext) {
    this.exceptionCounts = new HashMap<ExceptionKey, IntCounter>();
    this.session = session;
    this.eventContext = eventContext;
  }

  @Override
  public void handleEvent(@NotNull JfrEvent event) {
    String eventTypeStr = event.getType().getIdentifier();
    if (!eventTypeStr.equals("jdk.JavaExceptionThrow")
        && !eventTypeStr.equals("jdk.JavaErrorThrow")) {
      return;
    }

    final IMCThread eventThread = event.getEventThread();
    if (eventThread == null) {
      return;
    }

    // Events lacking the thrown class name are grouped under one placeholder class.
    String exceptionClass =
        ObjectUtils.notNullOr(
            event.getAttributeValue(JdkAttributes.EXCEPTION_THROWNCLASS_NAME),
            "<Unknown class>");
    int frameId = eventContext.getStackTraceEncoder().getStackTraceId(event);
    frameId = skipConstructorFrames(exceptionClass, frameId);

    int threadId = eventContext.getThreadIds().getThreadId(eventThread);
    int classId = session.getStringId(exceptionClass);
    ExceptionKey key = new ExceptionKey(classId, threadId, frameId);
    exceptionCounts.computeIfAbsent(key, k -> new IntCounter()).increment();
  }

  @Override
  public void flush() {
    ExceptionTable table = session.getExceptionTable();
    // Rows are numbered from 0 in HashMap iteration order, not in the order events arrived.
    int row = 0;
    for (Map.Entry<ExceptionKey, IntCounter> e : exceptionCounts.entrySet()) {
      ExceptionKey key = e.getKey();
      table.putRecord(row++, key.classId, key.threadId, key.stackId, e.getValue().get());
    }

    ExceptionProfilingMode mode =
        session.getExceptionTable().hasRecords()
            ? ExceptionProfilingMode.EXCEPTION_MODE_ON
            : ExceptionProfilingMode.EXCEPTION_MODE_OFF;
    eventContext.mergeProfilingMode(ProfilingModeTableProto.newBuilder().setExceptionMode(mode));
  }

  /**
   * Removes the exception class's {@code <init>} frames from the top of the given stack and keeps
   * the line of the last removed frame as a line marker.
   */
  private int skipConstructorFrames(@NotNull String exceptionClass, int stackId) {
    // Stack id 0 stands for no stack and is passed through.
    if (stackId == 0) {
      return 0;
    }

    FrameTable frames = session.getFrameTable();
    FrameStore frameStore = session.getFrameStore();
    boolean skippingConstructor = false;
    int lastLineNumber = 0;
    ConstantPool constantPool = eventContext.getConstantPool();
    for (int frameId = session.getCallFrame(stackId);
        frameId > 0;
        frameId = frames.parentOf(frameId)) {
      MethodInfo method = session.getFrameMethod(frameId);
      if (method.getDeclaringClass().getClassName().equals(exceptionClass)
          && method.getName().equals("<init>")) {
        skippingConstructor = true;
        lastLineNumber = session.getLineNumber(frameId);
      } else if (skippingConstructor) {
        // Without a known line, the caller frame itself is returned with no line marker.
        if (lastLineNumber > 0) {
          int packedFile =
              frameStore.pack(
                  constantPool.sourceIndex, constantPool.getLineMethodId(), lastLineNumber);
          frameId = frames.findOrAddChild(frameId, packedFile);
        }
        return frameId;
      }
    }
    // Reached when no constructor frame was found or the walk hit the root while still skipping;
    // the original stack id is kept.
    return stackId;
  }

  /**
   * Value key for the count map; two keys match when all three ids are equal.
   */
  private static final class ExceptionKey {
    final int classId;
    final int threadId;
    final int stackId;

    public ExceptionKey(int classId, int threadId, int stackId) {
      this.classId = classId;
      this.threadId = threadId;
      this.stackId = stackId;
    }

    @Override
    public boolean equals(Object rawOther) {
      if (this == rawOther) {
        return true;
      }
      if (!(rawOther instanceof ExceptionKey)) {
        return false;
      }
      ExceptionKey other = (ExceptionKey) rawOther;
      return this.classId == other.classId
          && this.threadId == other.threadId
          && this.stackId == other.stackId;
    }

    @Override
    public int hashCode() {
      return Comparisons.hash(classId, threadId, stackId);
    }
  }
}
