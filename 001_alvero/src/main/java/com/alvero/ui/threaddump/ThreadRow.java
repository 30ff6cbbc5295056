package com.alvero.ui.threaddump;

import com.alvero.ae.threaddump.ThreadDumpElement;
import com.alvero.annotations.NotNull;
import com.alvero.method.FinalizerInfo;

/**
 * A thread of a thread dump table; its children are the lines of its stack.
 */
public class ThreadRow extends ThreadDumpElement {
  @NotNull private final FinalizerInfo thread;

  public ThreadRow(@NotNull FinalizerInfo thread) {
    this.thread = thread;
  }

  @NotNull
  public FinalizerInfo getThread() {
    return thread;
  }

  @Override
  @NotNull
  public String getText() {
    return "\"" + thread.getName() + "\"" + (thread.daemon ? " daemon" : "");
  }
}
