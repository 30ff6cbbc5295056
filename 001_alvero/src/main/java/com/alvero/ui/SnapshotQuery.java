package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.ProfilingSession;
import com.alvero.method.bits.Ancestry;

/**
 * What a view computes its rows from: a session, and optionally only one thread and only the
 * frames of a set.
 */
public final class SnapshotQuery {
  @NotNull private final ProfilingSession snapshot;
  @Nullable private final FinalizerInfo threadFilter;
  @Nullable private final Ancestry nodeFilter;

  public SnapshotQuery(@NotNull ProfilingSession snapshot) {
    this(snapshot, null, null);
  }

  public SnapshotQuery(@NotNull ProfilingSession snapshot, @Nullable FinalizerInfo threadFilter, @Nullable Ancestry nodeFilter) {
    this.snapshot = snapshot;
    this.threadFilter = threadFilter;
    this.nodeFilter = nodeFilter;
  }

  @NotNull
  public ProfilingSession getSnapshot() {
    return snapshot;
  }

  /**
   * Null for all threads.
   */
  @Nullable
  public FinalizerInfo getThreadFilter() {
    return threadFilter;
  }

  /**
   * Null for all frames.
   */
  @Nullable
  public Ancestry getNodeFilter() {
    return nodeFilter;
  }
}
