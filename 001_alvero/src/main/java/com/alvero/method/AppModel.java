package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.contract.Assertions;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.g.allocation.HprofReader;
import com.alvero.g.allocation.SnapshotFormat;
import com.alvero.jfr.events.JfrLoader;
import com.alvero.license.LicenseState;
import com.alvero.licensing.License;
import com.alvero.method.sets.BitSetFactory;
import com.alvero.method.snapshot.reader.SnapshotFileReader;
import com.alvero.model.ConstantPool;
import com.alvero.protocol.generated.AllocationProfilingMode;
import com.alvero.protocol.generated.CpuProfilingMode;
import com.alvero.protocol.generated.GetAgentInfoResponse;
import com.alvero.protocol.generated.SnapshotHeaderProto;
import com.alvero.session.ProfilerSession;
import com.alvero.session.SessionState;
import com.alvero.ui.FilterManager;
import com.alvero.ui.MethodFilter;
import com.alvero.util.SnapshotException;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.io.File;

/**
 * One opened snapshot, or one live connection, with the profiling session views read. A snapshot
 * is loaded when the model is built.
 */
public final class AppModel {
  public enum Mode {
    SNAPSHOT,
    LIVE
  }

  @NotNull private final Mode mode;
  @Nullable private final File file;
  @NotNull private final SnapshotHeader header;
  @NotNull private final SnapshotLoadOptions options;
  @NotNull private final FilterManager filterManager;
  @Nullable private final ProfilerSession liveSession;
  @NotNull private volatile ProfilingSession session;
  @NotNull private final BehaviorSubject<ProfilingSession> sessions;

  /**
   * Loads the snapshot file. A file of no known format, or one that cannot be read, throws
   * {@link SnapshotException}; problems that leave the data usable go to warnings.
   */
  public AppModel(@NotNull FilterManager filterManager, @NotNull File file, @NotNull LoadWarnings warnings,
                  @NotNull SnapshotLoadOptions options) {
    this.mode = Mode.SNAPSHOT;
    this.file = file;
    this.options = options.withMappingLogRead(warnings);
    this.filterManager = filterManager;
    this.liveSession = null;
    this.header = SnapshotHeader.open(file);
    header.validate();
    this.session = createSession();
    if (header.format == SnapshotFormat.JFR) {
      session.setJfr();
      JfrLoader.load(file, session);
      session.calculateTimes();
      if (!session.getCallGraph().getCpuTimes().hasData()) {
        warnings.addWarning("The recording holds no CPU samples");
      }
    } else if (header.format == SnapshotFormat.HPROF_VANILLA) {
      if (!hasNoHeap()) session.setSnapshot(HprofReader.load(file, session, this.options, getCapacity()));
    } else if (isCpuOnly()) {
      SnapshotFileReader.read(file, session);
      session.calculateTimes();
    } else {
      throw new SnapshotException("Snapshots in the format " + header.format + " cannot be opened yet");
    }
    this.sessions = BehaviorSubject.createDefault(session);
  }

  /**
   * Loads the snapshot file with the default options, under the licence state it is opened with.
   */
  public AppModel(@NotNull FilterManager filterManager, @NotNull File file, @NotNull LicenseState licenseState) {
    this(filterManager, file, new LoadWarnings(), SnapshotLoadOptions.defaults());
  }

  /**
   * An empty snapshot of the project's own format, without a file, for data built in the program
   * such as a merge of two snapshots.
   */
  public AppModel(@NotNull FilterManager filterManager, @NotNull SnapshotLoadOptions options) {
    this.mode = Mode.SNAPSHOT;
    this.file = null;
    this.options = options;
    this.filterManager = filterManager;
    this.liveSession = null;
    this.header = new SnapshotHeader(SnapshotHeaderProto.getDefaultInstance());
    this.session = createSession();
    this.sessions = BehaviorSubject.createDefault(session);
  }

  /**
   * A live model of the agent behind the session, which has passed the licence check. It starts
   * with an empty session; the agent's data comes with {@link #update}.
   */
  public AppModel(@NotNull FilterManager filterManager, @Nullable File file, @NotNull LoadWarnings warnings,
                  @NotNull ProfilerSession liveSession, @NotNull SnapshotLoadOptions options, @Nullable License license) {
    this.mode = Mode.LIVE;
    this.file = file;
    this.options = options;
    this.filterManager = filterManager;
    this.liveSession = liveSession;
    GetAgentInfoResponse info = liveSession.getAgentInfo();
    this.header = new SnapshotHeader(SnapshotHeaderProto.newBuilder().setPlatform(info.getPlatform()).setGuid(info.getGuid())
        .setSessionSearchId(info.getSessionSearchId()).setAppName(info.getAppName()).build());
    this.session = createSession();
    this.sessions = BehaviorSubject.createDefault(session);
  }

  /**
   * The options the snapshot was loaded with.
   */
  @NotNull
  public SnapshotLoadOptions getConfig() {
    return options;
  }

  /**
   * An empty session with the model's filters and names, to read data into.
   */
  @NotNull
  public ProfilingSession createSession() {
    return new ProfilingSession(filterManager.getFilters(), new ConstantPool(options.settings));
  }

  /**
   * Makes the session the live model's current one and emits it.
   */
  public void update(@NotNull ProfilingSession session) {
    this.session = session;
    sessions.onNext(session);
  }

  /**
   * The state of the live agent; a snapshot is never connected.
   */
  @NotNull
  public SessionState getState() {
    return liveSession != null ? liveSession.getState() : SessionState.NOT_CONNECTED;
  }

  /**
   * The connection to the agent of a live model; null for a snapshot.
   */
  @Nullable
  public ProfilerSession getLiveSession() {
    return liveSession;
  }

  /**
   * The live connection, which knows the profiled application's uptime.
   */
  @NotNull
  public ProfilerSession getLifecycle() {
    if (liveSession == null) Assertions.fail();
    return liveSession;
  }

  /**
   * Ends the session stream; the model is closed.
   */
  public void dispose() {
    sessions.onComplete();
  }

  /**
   * What the model's frame sets are made with.
   */
  @NotNull
  public BitSetFactory getCapacity() {
    return session.getCallGraph().bitSetFactory();
  }

  /**
   * The objects of a memory snapshot, null if the model has none.
   */
  @Nullable
  public HeapSnapshot findHeap() {
    return session.hasSnapshot() ? session.getSnapshot() : null;
  }

  @NotNull
  public HeapSnapshot getHeapSnapshot() {
    return session.getSnapshot();
  }

  @NotNull
  public Mode getMode() {
    return mode;
  }

  /**
   * Null for a live model.
   */
  @Nullable
  public File getSnapshotFile() {
    return file;
  }

  @Nullable
  public String getFilePath() {
    return file != null ? file.getPath() : null;
  }

  @NotNull
  public SnapshotHeader getSnapshotHeader() {
    return header;
  }

  /**
   * The snapshot_flags of the snapshot's header.
   */
  public long getFlags() {
    return header.getSnapshotFlags();
  }

  /**
   * The current session: a snapshot's data, or the latest state of a live connection.
   */
  /**
   * The method filter the model's sessions are read with.
   */
  @NotNull
  public MethodFilter getObjectFilter() {
    return filterManager.getFilters();
  }

  @NotNull
  public ProfilingSession getSession() {
    return session;
  }

  /**
   * The first session; a snapshot has only one.
   */
  @NotNull
  public ProfilingSession getFirstSession() {
    return session;
  }

  /**
   * Emits the current session at once and every later one.
   */
  @NotNull
  public Observable<ProfilingSession> observeSessions() {
    return sessions;
  }

  // === FORMAT ===
  public boolean isJfr() {
    return header.format == SnapshotFormat.JFR;
  }

  public boolean isHprof() {
    return header.format == SnapshotFormat.HPROF_VANILLA;
  }

  public boolean isPortableHeapDump() {
    return header.format == SnapshotFormat.PHD;
  }

  /**
   * True for files the JVM wrote rather than the profiler: JFR recordings and heap dumps.
   */
  public boolean isExternalSnapshot() {
    return isJfr() || isHprof() || isPortableHeapDump();
  }

  /**
   * True for a snapshot written from a heap dump rather than by the agent, so it tells nothing of
   * the agent.
   */
  public boolean isImportedSnapshot() {
    return header.hasDumperFlag();
  }

  /**
   * A recording describes one system, so its description is read once.
   */
  public boolean hasFixedSystemInfo() {
    return isJfr();
  }

  /**
   * A portable heap dump holds only objects.
   */
  public boolean isMemoryOnly() {
    return isPortableHeapDump();
  }

  /**
   * A heap dump holds objects and thread stacks, but no profiling data.
   */
  public boolean isLimitedSnapshot() {
    return isHprof();
  }

  /**
   * A snapshot of the project's own format without a heap part holds only profiling data.
   */
  public boolean isCpuOnly() {
    return header.format == SnapshotFormat.HPROF_ALVERO && !header.hasDumperFlag();
  }

  public boolean hasNoHeap() {
    return isJfr() || isCpuOnly() || options.hasOption(SnapshotLoadOptions.LoadOption.IGNORE_MEM_PART);
  }

  @Nullable
  public String getPlatform() {
    return header.getPlatform();
  }

  // === PROFILING MODES ===
  public boolean isSampling() {
    return ProfilingModes.isSampling(session.getCpuProfilingMode());
  }

  /**
   * True when CPU times are estimated from periodic samples of a recording.
   */
  public boolean isStatistical() {
    return isJfr() && session.getCpuProfilingMode() != CpuProfilingMode.CPU_MODE_OFF;
  }

  @NotNull
  public AllocationProfilingMode getAllocationProfilingMode() {
    return session.getAllocMode();
  }
}
