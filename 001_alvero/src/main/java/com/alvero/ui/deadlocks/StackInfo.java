package com.alvero.ui.deadlocks;

import com.alvero.ae.threaddump.ThreadDumpElement;
import com.alvero.annotations.NotNull;

import java.util.List;

/**
 * The stack of a deadlocked thread as the lines shown under its row.
 */
final class StackInfo {
  @NotNull final List<ThreadDumpElement> lines;

  StackInfo(@NotNull List<ThreadDumpElement> lines) {
    this.lines = lines;
  }
}
