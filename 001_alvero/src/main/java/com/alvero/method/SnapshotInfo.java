package com.alvero.method;

import com.alvero.annotations.NotNull;

/**
 * What a heap snapshot needs to know about the session it belongs to.
 */
public interface SnapshotInfo {
  boolean isHprof();

  boolean isPortableHeapDump();

  /**
   * True for a file the JVM wrote rather than the profiler.
   */
  boolean isExternalFormat();

  @NotNull
  GenerationTable getGenerationTable();

  @NotNull
  FrameTable getFrameTable();

  /**
   * The threads, by id.
   */
  @NotNull
  ThreadTable getFinalizers();

  /**
   * When the snapshot was taken, in ms since the epoch.
   */
  long getSnapshotTime();

  @NotNull
  PropertyTable getProperties();

  @NotNull
  CallGraph getCallGraph();
}
