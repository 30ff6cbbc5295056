package com.alvero.util;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.DominatorInput;
import com.alvero.method.RecentSnapshots;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes snapshot files with their sidecars and drops them from the recent snapshots.
 */
public final class FileDeleter {
  private FileDeleter() {
  }

  /**
   * Unless silent, asks first. Returns false when the user declines; a file that cannot be
   * deleted is named in a SnapshotException once the others are gone.
   */
  public static boolean delete(@NotNull RecentSnapshots recentSnapshots, boolean silent, @NotNull List<File> files) {
    if (files.isEmpty()) {
      return false;
    }
    if (!silent) {
      String what = files.size() == 1 ? "the snapshot file\n" + files.getFirst().getPath() : files.size() + " snapshot files";
      if (MessageDialogs.show("Delete " + what + "?", "Delete Snapshots", new String[]{"Delete", "Cancel"}, 0) != 0) {
        return false;
      }
    }
    ArrayList<File> failed = new ArrayList<>();
    for (File file : files) {
      if (!file.delete() && file.exists()) {
        failed.add(file);
      }
      DominatorInput.sidecar(file).delete();
    }
    recentSnapshots.removeSnapshots(files);
    if (!failed.isEmpty()) {
      throw new SnapshotException("Cannot delete " + failed.getFirst().getPath());
    }
    return true;
  }
}
