package com.alvero.ae.threaddump;

import com.alvero.annotations.NotNull;

import java.util.List;

/**
 * A row of a thread dump table: a thread, or a line under it such as a stack frame.
 */
public abstract class ThreadDumpElement {
  @NotNull private List<ThreadDumpElement> children = List.of();

  /**
   * The row as a line of a text thread dump.
   */
  @NotNull
  public abstract String getText();

  @NotNull
  public List<ThreadDumpElement> getChildren() {
    return children;
  }

  public void setChildren(@NotNull List<ThreadDumpElement> children) {
    this.children = children;
  }

  @Override
  public String toString() {
    return getText();
  }
}
