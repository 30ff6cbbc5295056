package com.alvero.ae.profiling;

import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.contract.Assertions;
import com.alvero.help.AppDirs;
import com.alvero.help.ProgressTask;
import com.alvero.method.AppModel;
import com.alvero.method.SnapshotLoadOptions;
import com.alvero.session.ProfilerSession;
import com.alvero.util.FileUtils;
import com.alvero.util.MessageDialogs;
import com.alvero.util.SnapshotException;
import com.alvero.util.TextUtils;

import java.io.File;

/**
 * Opens the snapshots of a live session in new tabs: a file on this machine as it is, a file on
 * the agent's machine once it is copied into the local snapshot directory.
 */
public final class SnapshotOpener {
  @NotNull private final AppResources resources;
  @NotNull private final ProfilerSession session;
  @NotNull private final SnapshotLoadOptions options;

  public SnapshotOpener(@NotNull AppResources resources, @NotNull ProfilerSession session, @NotNull SnapshotLoadOptions options) {
    this.resources = resources;
    this.session = session;
    this.options = options;
  }

  /**
   * Opens a snapshot that the agent of the live model reports, by its path on the agent's machine.
   */
  public static void open(@NotNull AppResources resources, @NotNull String path, @NotNull AppModel model) {
    ProfilerSession session = model.getLiveSession();
    if (session == null) Assertions.fail();
    SnapshotOpener opener = new SnapshotOpener(resources, session, model.getConfig());
    if (session.isLocal()) {
      opener.open(new File(path));
    } else {
      opener.openRemote(path);
    }
  }

  public void open(@NotNull File file) {
    try {
      new ProgressTask("Opening " + file.getName() + "...", 0, monitor -> {
        monitor.setIndeterminate(true);
        resources.getRecentSnapshots().open(file, options, null);
      });
    } catch (SnapshotException e) {
      MessageDialogs.showError(e.getMessage());
    }
  }

  public void openRemote(@NotNull String path) {
    File file;
    try {
      file = download(path);
    } catch (SnapshotException e) {
      MessageDialogs.showError(e.getMessage());
      return;
    }
    open(file);
  }

  /**
   * Copies the agent's snapshot into the local snapshot directory, under its own name or, when
   * that is taken, with a number added.
   */
  @NotNull
  public File download(@NotNull String path) {
    String name = TextUtils.lastSegment(path, "/\\");
    File dir = AppDirs.getDefaultSnapshotDir();
    FileUtils.createDirectories(dir);
    File file = new File(dir, name);
    for (int i = 2; file.exists(); i++) {
      file = new File(dir, FileUtils.getNameWithoutExtension(name) + "-" + i + FileUtils.getExtension(name));
    }
    File target = file;
    new ProgressTask("Downloading " + name + "...", 0, monitor -> {
      monitor.setIndeterminate(true);
      session.downloadSnapshot(path, target);
    });
    return target;
  }
}
