package com.alvero.ae.snapshots;

import com.alvero.annotations.NotNull;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The directories snapshots are looked for in.
 */
public final class SnapshotManager {
  @NotNull private final LinkedHashSet<File> snapshotDirs = new LinkedHashSet<>();

  /**
   * Adds the directory of an opened snapshot.
   */
  public synchronized void addParentSnapshotDir(@NotNull File snapshot) {
    File dir = snapshot.getAbsoluteFile().getParentFile();
    if (dir != null) {
      snapshotDirs.add(dir);
    }
  }

  @NotNull
  public synchronized List<File> getSnapshotDirs() {
    return new ArrayList<>(snapshotDirs);
  }
}
