package com.alvero.ae.grouping;

import com.alvero.ae.snapshots.SnapshotManager;
import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.method.ProfilingSession;
import com.alvero.protocol.generated.AgentSnapshotProto;
import com.alvero.session.ProfilerSession;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.HashSet;

import javax.swing.JComponent;

/**
 * While a live session's panel shows, keeps the snapshot list up to date with the snapshots that a
 * local agent reports: the folder of each new one joins the snapshot directories, which are then
 * scanned again.
 */
public final class SnapshotWatcher {
  @NotNull private final HashSet<String> known = new HashSet<>();
  @NotNull private final Disposable subscription;

  public SnapshotWatcher(@NotNull AppResources resources, @NotNull ProfilerSession session, @NotNull JComponent panel,
                         @NotNull Observable<ProfilingSession> sessions) {
    SnapshotManager manager = resources.getSnapshotManager();
    subscription = session.isLocal()
        ? sessions.observeOn(Schedulers.single()).subscribe(update -> addSnapshots(manager, update))
        : Disposable.empty();
  }

  private void addSnapshots(@NotNull SnapshotManager manager, @NotNull ProfilingSession update) {
    boolean added = false;
    for (AgentSnapshotProto snapshot : update.getSnapshotRecords().values()) {
      if (known.add(snapshot.getPath())) {
        manager.addParentSnapshotDir(new File(snapshot.getPath()));
        added = true;
      }
    }
    if (added) {
      manager.rescanSnapshotDirs();
    }
  }

  public void dispose() {
    subscription.dispose();
  }
}
