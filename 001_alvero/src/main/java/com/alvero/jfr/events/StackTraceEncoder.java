/*
 * Converts an event's stack into one id in the shared frame table by inserting the path from the
 * root frame down to the top frame, reusing existing children. Each node packs a method id with
 * the line at which its caller called it; the top frame's own line, and an optional symbol, are
 * appended as extra child nodes.
 */
package com.alvero.jfr.events;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.FrameStore;
import com.alvero.method.FrameTable;
import com.alvero.method.MethodInfo;
import com.alvero.method.MethodTable;
import com.alvero.method.ProfilingSession;

import java.util.ArrayList;

import org.openjdk.jmc.common.IMCMethod;

class StackTraceEncoder {
  @NotNull private final ProfilingSession session;
  @NotNull private final ConstantPool symbols;

  public StackTraceEncoder(
      @NotNull ProfilingSession session, @NotNull ConstantPool symbols) {
    this.session = session;
    this.symbols = symbols;
  }

  public int getStackTraceId(@NotNull JfrEvent event) {
    return computeStackTraceId(event, null);
  }

  public int computeStackTraceId(
      @NotNull JfrEvent event, @Nullable String additionalSymbol) {
    ArrayList<? extends StackFrame> stackTrace = event.getFrames();
    if (stackTrace == null) {
      // 0 is the result for events with no stack or an empty one, and for a lone instrumentation
      // frame.
      return 0;
    }

    int parentFrameId = 0;
    if (stackTrace.isEmpty()) {
      return parentFrameId;
    }

    StackFrame prevFrame = null;
    MethodTable methods = session.getMethodTable();
    ConstantPool constants = symbols;
    int minFrameIdx = 0;

    StackFrame lastFrame = stackTrace.get(minFrameIdx);
    // A top frame in a jdk.jfr.internal.instrument. class is dropped from the path.
    if (lastFrame.isKnownFrame()) {
      IMCMethod method = lastFrame.getMethod();
      if (method != null) {
        int methodId = constants.getMethodId(method, lastFrame.getFrameFlags());
        MethodInfo methodInfo = methods.getMethod(methodId);
        if (methodInfo.getDeclaringClass()
            .getClassName()
            .startsWith("jdk.jfr.internal.instrument.")) {
          minFrameIdx = 1;
          if (stackTrace.size() == minFrameIdx) {
            return parentFrameId;
          }
        }
      }
    }

    FrameStore frames = session.getFrameStore();
    FrameTable frameTable = session.getFrameTable();
    for (int frameIdx = stackTrace.size() - 1; frameIdx >= minFrameIdx; frameIdx--) {
      StackFrame frame = stackTrace.get(frameIdx);
      if (!frame.isKnownFrame()) {
        prevFrame = null;
        continue;
      }
      IMCMethod method = frame.getMethod();
      if (method == null) {
        prevFrame = null;
        continue;
      }
      int methodId = constants.getMethodId(method, frame.getFrameFlags());
      int lineNumber = prevFrame == null ? 0 : prevFrame.getLineNumber();
      int packedFile = frames.pack(constants.sourceIndex, methodId, lineNumber);
      parentFrameId = frameTable.findOrAddChild(parentFrameId, packedFile);
      prevFrame = frame;
    }

    lastFrame = stackTrace.get(minFrameIdx);
    int topFrameLineNumber = lastFrame.getLineNumber();
    if (topFrameLineNumber > 0) {
      int packedFile =
          frames.pack(constants.sourceIndex, constants.getLineMethodId(), topFrameLineNumber);
      parentFrameId = frameTable.findOrAddChild(parentFrameId, packedFile);
    }

    if (additionalSymbol != null) {
      int symbolId = constants.getSymbolId(additionalSymbol);
      // The symbol becomes a leaf under the top frame, so stacks with different symbols get
      // different ids.
      parentFrameId = frameTable.findOrAddChild(parentFrameId, symbolId);
    }

    return parentFrameId;
  }
}
