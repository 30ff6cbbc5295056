/*
 * Toolbar panel for a live profiling session. The constructor builds one action bar from items
 * that each take this panel for the session, app model and main frame. Attaching to a window
 * subscribes to session events on the EDT, listens for controller state and attaches the profiler
 * control. Detaching undoes these in reverse, disposes the snapshot watcher and frees the
 * connection's port. Each event may open a newly reported snapshot and show one-time warnings, and
 * termination of the controller starts a short search for a snapshot of this application to open.
 */
package com.alvero.ae.profiling;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.contract.Assertions;
import com.alvero.annotations.Tracked;
import com.alvero.app.AppResources;
import com.alvero.method.AppModel;
import com.alvero.model.MemoryInfo;
import com.alvero.method.ProfilingSession;
import com.alvero.remote.forwarding.ConnectionHandle;
import com.alvero.rx.Disposables;
import com.alvero.rx.Schedulers;
import com.alvero.session.ControllerListener;
import com.alvero.session.ControllerState;
import com.alvero.session.ProfilerSession;
import com.alvero.session.SessionState;
import com.alvero.help.Anchor;
import com.alvero.help.ClipboardUtil;
import com.alvero.help.FillMode;
import com.alvero.help.GridConstraints;
import com.alvero.help.SettingEntry;
import com.alvero.help.SettingKeys;
import com.alvero.help.Spacing;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.action.ActionToolbar;
import com.alvero.ui.format.CountFormat;
import com.alvero.ui.common.control.ProfilerControl;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.ui.notification.Notification;
import com.alvero.ui.notification.Severity;
import com.alvero.ae.snapshots.SnapshotEntry;
import com.alvero.ae.snapshots.SnapshotManager;
import com.alvero.ae.grouping.SnapshotWatcher;
import com.alvero.util.CollectionUtils;
import com.alvero.util.Comparisons;
import com.alvero.util.FileUtils;
import com.alvero.util.HostHolder;
import com.alvero.util.Properties;
import com.alvero.util.concurrent.UncheckedClose;

import io.reactivex.rxjava3.disposables.Disposable;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class ConnectPanel extends JPanel {
  @NotNull private final ProfilerControl profilerControl;

  @NotNull private final ProfilerSession session;
  @NotNull private final AppModel appModel;

  @Nullable private Disposable subscription;

  @NotNull private final StateListener stateListener = new StateListener();
  @NotNull private final AppResources mainFrame;

  /**
   * Snapshot paths already opened from events, so each path is opened at most once while the panel
   * exists.
   */
  @NotNull private final HashSet<String> seenPaths = new HashSet<>();
  /**
   * This flag and the next limit each warning to one showing per panel.
   */
  private boolean internalErrorShown;
  private boolean heapWarningShown;

  @NotNull private final SnapshotWatcher snapshotWatcher;

  @Tracked
  public ConnectPanel(
      @NotNull AppResources mainFrame, @NotNull AppModel appModel, @NotNull ProfilerControl profilerControl) {
    super(new GridBagLayout());
    // Must be built on the EDT; requireNonNull below throws if the app model has no live session.
    Assertions.checkEdt();
    this.mainFrame = mainFrame;
    this.appModel = appModel;
    this.profilerControl = profilerControl;
    session = Objects.requireNonNull(appModel.getLiveSession());

    add(buildToolbar(), new GridConstraints(
        0, 0, 1, 1, 1, 0, Anchor.WEST, FillMode.NONE,
        new Insets(Spacing.scaleLine(0.25), Spacing.scaleLine(0.25), Spacing.scaleLine(0.25), Spacing.scaleLine(0.25))));

    snapshotWatcher = new SnapshotWatcher(mainFrame, session, this, appModel.observeSessions());
    ContextRegistry.addBindings(this, List.of(
        new SettingEntry(SettingKeys.CONNECT, "Connecting to profiled applications"),
        new SettingEntry(SettingKeys.PERFORMANCE_PROBLEMS, "Solution of performance problems")));
  }

  /** Returns main frame */
  @NotNull
  public AppResources getMainFrame() {
    return mainFrame;
  }

  @NotNull
  public AppModel getAppModel() {
    return appModel;
  }

  @NotNull
  public SessionState getState() {
    // An idle session reports NOT_CONNECTED whatever state it last held.
    return session.isIdle() ? SessionState.NOT_CONNECTED : session.getState();
  }

  @NotNull
  private ActionToolbar buildToolbar() {
    // Monitor items are offered only when the session supports monitors, and the download action
    // only for a non-local session; left-out items appear as null slots in the array.
    boolean supportsMonitors = session.supportsMonitors();
    ActionItem[] items = CollectionUtils.withoutNulls(new AbstractPopupItem[]{
        new CapturePerformanceSnapshotAction(this),
        new CpuProfiling(this),
        new ResetCpuTab(this),
        new ThreadProfiling(this),
        new ResetThreadTab(this),
        new MemorySnapshotAction(this),
        new AllocationItem(this),
        null,
        new ResetAllocationTab(this),
        new AdvanceGenerationAction(this),
        new ForceGcAction(this),
        supportsMonitors ? new MonitorProfiling(this) : null,
        supportsMonitors ? new ResetMonitorTab(this) : null,
        new ExceptionProfiling(this),
        new ResetExceptionTab(this),
        new TriggerActionsPanel(this),
        new TelemetryProfiling(this),
        new ResetTelemetryTab(this),
        new ThreadDumpAction(this),
        new RefreshTab(this),
        !session.isLocal() ? new DownloadSnapshotsAction(this) : null});
    return new ActionToolbar(new ActionGroup(items), 0);
  }

  @Tracked
  private void onProfilerEvent(@NotNull ProfilingSession event) {
    // Runs on the EDT because addNotify observes events on it; the three checks are independent
    // and each guards itself.
    Assertions.checkEdt();
    recordSnapshotPath(event);
    showInternalErrorWarning();
    warnOn32BitJvm(event);
  }

  /** Returns profiler session */
  @NotNull
  public ProfilerSession getSession() {
    return session;
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // The subscription is kept so removeNotify can dispose it; each event is delivered on the EDT.
    subscription = appModel
        .observeSessions()
        .observeOn(Schedulers.edt())
        .subscribe(this::onProfilerEvent);
    session.addListener(stateListener);
    profilerControl.attach();
  }

  @Override
  public void removeNotify() {
    // Tears down in reverse order of addNotify before the snapshot watcher, created in the
    // constructor, is disposed.
    profilerControl.detach();
    session.removeListener(stateListener);
    Disposables.dispose(subscription);
    snapshotWatcher.dispose();

    ConnectionHandle connection = session.connection;
    if (connection != null) {
      // Release the port used by this connection
      connection.releasePort(session.getEndpoint().getPort());
    }
    super.removeNotify();
  }

  @NotNull
  public AppModel getAppModelOrThrow() {
    return appModel;
  }

  @NotNull
  public ProfilerControl getProfilerControl() {
    return profilerControl;
  }

  private void recordSnapshotPath(@NotNull ProfilingSession event) {
    HostHolder pathHolder = new HostHolder();
    // A record qualifies when its flags share any bit with 0x1020; its path is handed to the
    // holder for opening.
    event.getSnapshotRecords().forEach((index, proto) -> {
      if ((proto.getSnapshotFlags() & 0x1020L) != 0L) {
        pathHolder.set(proto.getPath());
      }
    });

    String path = pathHolder.get();
    // HashSet.add returns false for a path seen before, so a snapshot reported by several events
    // opens only once.
    if (path != null && seenPaths.add(path)) {
      SnapshotOpener.open(mainFrame, path, appModel);
    }
  }

  private void showInternalErrorWarning() {
    if (internalErrorShown) return;

    boolean hasErrors = session.getState().hasInternalError();
    if (!hasErrors) return;

    // Set before the notification so later events skip the check even if the error stays.
    internalErrorShown = true;
    Notification n = new Notification(Severity.DANGER);
    n.setMessage("<b>An internal error has occurred in profiled application</b>.\n"
        + "Find detail in log files located in user home directory.");
    mainFrame.getNotifier().show(n);
  }

  private void warnOn32BitJvm(@NotNull ProfilingSession event) {
    if (heapWarningShown) return;
    // Only a JVM reporting bitness exactly "32" is checked; a missing property also returns here.
    if (!"32".equals(event.getProperties().getProperty(Properties.JVM_BITNESS))) return;

    MemoryInfo info = event.getCounterDefinitions();
    int poolIndex = info.indexOf("alvero.memory.heap.total");
    // No heap total counter in the definitions means there is no limit to compare, so no warning.
    if (poolIndex < 0) return;

    // Example: a 1.5 GB limit warns, a 512 MB limit does not, and a limit of exactly 1 GB warns
    // since only smaller values return.
    long maxSize = info.getDefinition(poolIndex).getMemoryPool().getMaxSize();
    // 1 GB
    if (maxSize < 1073741824L) return;

    heapWarningShown = true;
    Notification n = new Notification(Severity.WARNING);
    n.setTitle("32-bit JVM Stability Issue Warning");
    n.setMessage(
        "This 32-bit JVM is configured with the heap size limit " + CountFormat.formatSize(maxSize)
            + ".\n\n"
            + "Stability issues and even the JVM crash are possible if the combined\n"
            + "memory footprint of the JVM and the profiler agent reaches the 32-bit\n"
            + "process memory limit.\n\n"
            + "To reduce the probability that this ever happens, limit the heap size\n"
            + "to 1 GB or less while profiling.\n\n"
            + "<b>To solve the problem altogether use a 64-bit JVM</b>.");
    mainFrame.getNotifier().show(n);
  }

  private void saveSnapshotWhenReady() {
    ClipboardUtil.installClipboardActions(this);
    // Only for an application up less than 10,000 ms, that is ten seconds; longer-running ones
    // skip the search.
    if (appModel.getLifecycle().getUptimeMillis() < 10_000L) {
      // Poll the snapshot directories a few times for a snapshot of this application
      UncheckedClose.runInBackground(() -> {
        SnapshotManager manager = mainFrame.getSnapshotManager();
        // At most five rescans with a 2,000 ms pause after each miss, about ten seconds in all; a
        // snapshot whose flags share a bit with 0x20 and whose GUID matches this agent's is opened
        // on the EDT and the loop ends.
        for (int i = 0; i < 5; i++) {
          manager.rescanSnapshotDirs();
          for (SnapshotEntry entry : manager.getSnapshotEntries()) {
            long flags = entry.snapshot.header.getSnapshotFlags();
            if ((flags & 0x20L) != 0L
                && entry.snapshot.header.getGuid().equals(session.getAgentInfo().getGuid())) {
              SwingUtilities.invokeLater(
                  () -> SnapshotOpener.open(mainFrame, FileUtils.getPath(entry.file), appModel));
              return;
            }
          }

          Comparisons.sleepQuietly(2000L);
        }
      });
    }
  }

  private final class StateListener implements ControllerListener {
    @Override
    public void controllerStateChanged(@NotNull ControllerState newState) {
      // Only termination triggers the search, and it is handed to the EDT through invokeLater.
      if (newState == ControllerState.TERMINATED) {
        SwingUtilities.invokeLater(ConnectPanel.this::saveSnapshotWhenReady);
      }
    }
  }
}
