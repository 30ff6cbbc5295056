package com.alvero.ae.snapshots;

import com.alvero.annotations.NotNull;
import com.alvero.help.AppDirs;
import com.alvero.method.SnapshotHeader;
import com.alvero.util.SnapshotException;

import java.io.File;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The directories snapshots are looked for in, and the snapshot files their last scan found.
 */
public final class SnapshotManager {
  @NotNull private final LinkedHashSet<File> snapshotDirs = new LinkedHashSet<>();
  @NotNull private List<SnapshotEntry> entries = List.of();

  /**
   * Adds the directory of an opened snapshot.
   */
  public synchronized void addParentSnapshotDir(@NotNull File snapshot) {
    File dir = snapshot.getAbsoluteFile().getParentFile();
    if (dir != null) {
      snapshotDirs.add(dir);
    }
  }

  /**
   * Adds a directory snapshots are written to, such as a local agent's.
   */
  public synchronized void addDirectory(@NotNull File dir) {
    snapshotDirs.add(dir.getAbsoluteFile());
  }

  /**
   * The directories scanned, the default one first when includeDefault is set.
   */
  @NotNull
  public synchronized String[] getSnapshotDirs(boolean includeDefault) {
    LinkedHashSet<File> dirs = new LinkedHashSet<>();
    if (includeDefault) {
      dirs.add(AppDirs.getDefaultSnapshotDir());
    }
    dirs.addAll(snapshotDirs);
    return dirs.stream().map(File::getPath).toArray(String[]::new);
  }

  /**
   * Scans the directories again: every file whose header is of a snapshot format counts.
   */
  public void rescanSnapshotDirs() {
    ArrayList<SnapshotEntry> found = new ArrayList<>();
    for (String dir : getSnapshotDirs(true)) {
      File[] files = new File(dir).listFiles(File::isFile);
      if (files == null) {
        continue;
      }
      for (File file : files) {
        try {
          found.add(new SnapshotEntry(file, SnapshotHeader.open(file)));
        } catch (SnapshotException | UncheckedIOException ignore) {
        }
      }
    }
    synchronized (this) {
      entries = found;
    }
  }

  /**
   * What the last scan found.
   */
  @NotNull
  public synchronized List<SnapshotEntry> getSnapshotEntries() {
    return entries;
  }
}
