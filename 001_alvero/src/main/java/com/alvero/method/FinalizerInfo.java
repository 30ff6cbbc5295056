package com.alvero.method;

import com.alvero.annotations.NotNull;

/**
 * A thread of the profiled application. Its id is the thread's index in the session's tables;
 * ids start at 1.
 */
public final class FinalizerInfo implements Comparable<FinalizerInfo> {
  public final int id;
  @NotNull private final String name;
  @NotNull public final String group;
  public final boolean daemon;
  public final long javaId;
  public final boolean virtual;
  public final long startNs;
  public final long endNs;

  public FinalizerInfo(int id, @NotNull String name, @NotNull String group, boolean daemon, long javaId,
                       boolean virtual, long startNs, long endNs) {
    this.id = id;
    this.name = name;
    this.group = group;
    this.daemon = daemon;
    this.javaId = javaId;
    this.virtual = virtual;
    this.startNs = startNs;
    this.endNs = endNs;
  }

  @NotNull
  public String getName() {
    return name;
  }

  /**
   * By name, then by id.
   */
  @Override
  public int compareTo(@NotNull FinalizerInfo other) {
    int c = name.compareToIgnoreCase(other.name);
    return c != 0 ? c : Integer.compare(id, other.id);
  }

  @Override
  public String toString() {
    return name;
  }
}
