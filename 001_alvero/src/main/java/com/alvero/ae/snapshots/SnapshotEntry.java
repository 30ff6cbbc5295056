package com.alvero.ae.snapshots;

import com.alvero.annotations.NotNull;
import com.alvero.method.SnapshotHeader;

import java.io.File;

/**
 * A snapshot file found in a snapshot directory, with its header.
 */
public final class SnapshotEntry implements SnapshotItem {
  @NotNull static final SnapshotEntry[] EMPTY = new SnapshotEntry[0];

  @NotNull public File file;
  @NotNull public final SnapshotHeader snapshot;
  public final long timestamp;
  /**
   * The digest a remote agent gives the same snapshot: of the file's name and size, not negative.
   */
  public final int priority;

  public SnapshotEntry(@NotNull File file, @NotNull SnapshotHeader snapshot) {
    this.file = file;
    this.snapshot = snapshot;
    this.timestamp = SnapshotHeader.creationTimeOf(file, snapshot);
    this.priority = (file.getName() + ":" + file.length()).hashCode() & Integer.MAX_VALUE;
  }

  @NotNull
  public String getFileName() {
    return file.getName();
  }

  @NotNull
  public String getAnnotation() {
    return snapshot.header.getAnnotation();
  }
}
