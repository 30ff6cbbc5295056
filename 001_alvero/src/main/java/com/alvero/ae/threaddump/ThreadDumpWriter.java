package com.alvero.ae.threaddump;

import com.alvero.annotations.NotNull;
import com.alvero.help.IconRegistry;

/**
 * Writes threads as the text of a thread dump: the thread's line, then its stack one frame a line,
 * and an empty line after each thread.
 */
public final class ThreadDumpWriter {
  @NotNull private final StringBuilder text = new StringBuilder();

  public ThreadDumpWriter(@NotNull IconRegistry icons) {
  }

  public void appendThread(@NotNull ThreadDumpElement thread) {
    text.append(thread.getText()).append('\n');
    for (ThreadDumpElement frame : thread.getChildren()) {
      text.append('\t').append(frame.getText()).append('\n');
    }
    text.append('\n');
  }

  @NotNull
  public String getText() {
    return text.toString();
  }
}
