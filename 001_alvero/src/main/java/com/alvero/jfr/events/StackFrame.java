/*
 * Copies what stack encoding needs from a JMC frame: its method, line number (0 when absent),
 * whether its type is one of six recognized kinds, and a flag value chosen by frame type that is
 * passed along with the method when method ids are looked up.
 */
package com.alvero.jfr.events;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.util.ObjectUtils;

import org.openjdk.jmc.common.IMCFrame;
import org.openjdk.jmc.common.IMCMethod;

class StackFrame {
  @Nullable private final IMCMethod method;
  private final boolean isKnownFrame;
  private final int lineNumber;
  private final int frameFlags;

  public StackFrame(@NotNull IMCFrame frame) {
    this.method = frame.getMethod();
    this.lineNumber = ObjectUtils.notNullOr(frame.getFrameLineNumber(), 0);
    final IMCFrame.Type frameType = frame.getType();
    // Any other frame type, or a null type, leaves the frame unknown, and StackTraceEncoder skips
    // it.
    this.isKnownFrame =
        frameType == IMCFrame.Type.KERNEL
            || frameType == IMCFrame.Type.NATIVE
            || frameType == IMCFrame.Type.CPP
            || frameType == IMCFrame.Type.INLINED
            || frameType == IMCFrame.Type.INTERPRETED
            || frameType == IMCFrame.Type.JIT_COMPILED;

    if (frameType == IMCFrame.Type.NATIVE) {
      this.frameFlags = 2048;
    } else if (frameType == IMCFrame.Type.KERNEL || frameType == IMCFrame.Type.CPP) {
      this.frameFlags = 2050;
    } else {
      this.frameFlags = 0;
    }
  }

  @Nullable
  public IMCMethod getMethod() {
    return method;
  }

  public int getLineNumber() {
    return lineNumber;
  }

  public boolean isKnownFrame() {
    return isKnownFrame;
  }

  public int getFrameFlags() {
    return frameFlags;
  }
}
