/*
 * Copies each listed snapshot from the agent of a live session into a local file through
 * SnapshotOpener, then rescans the snapshot directories and opens every file that arrived. A
 * SnapshotException stops the loop at the failing snapshot and shows its message. Files downloaded
 * before the failure are still opened.
 */
package com.alvero.ae.snapshots;

import com.alvero.ae.profiling.SnapshotOpener;
import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.method.SnapshotLoadOptions;
import com.alvero.protocol.generated.ProtoDownloadableSnapshot;
import com.alvero.session.ProfilerSession;
import com.alvero.util.MessageDialogs;
import com.alvero.util.SnapshotException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies snapshots from a remote agent into the local snapshot directory and opens them.
 */
public final class SnapshotDownloader {
  @NotNull private final AppResources resources;

  public SnapshotDownloader(@NotNull AppResources resources) {
    this.resources = resources;
  }

  public void download(@NotNull ProfilerSession session, @NotNull List<? extends ProtoDownloadableSnapshot> snapshots,
                       @NotNull SnapshotLoadOptions options) {
    // One opener serves both steps, the download and the later opening, with the same session and
    // load options.
    SnapshotOpener opener = new SnapshotOpener(resources, session, options);
    List<File> files = new ArrayList<>();
    try {
      for (ProtoDownloadableSnapshot snapshot : snapshots) {
        files.add(opener.download(snapshot.getSnapshotPath()));
      }
    } catch (SnapshotException e) {
      MessageDialogs.showError(e.getMessage());
    }
    // The rescan comes before opening, so the snapshot lists include the new files whenever they
    // lie in a scanned directory.
    resources.getSnapshotManager().rescanSnapshotDirs();
    files.forEach(opener::open);
  }
}
