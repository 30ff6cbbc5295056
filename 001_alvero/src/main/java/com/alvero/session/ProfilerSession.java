package com.alvero.session;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.client.transport.errors.AbortedException;
import com.alvero.jfr.events.JfrLoader;
import com.alvero.method.ProfilingSession;
import com.alvero.protocol.generated.AgentRequest;
import com.alvero.protocol.generated.AgentResponse;
import com.alvero.protocol.generated.AgentSnapshotProto;
import com.alvero.protocol.generated.AllocationProfilingMode;
import com.alvero.protocol.generated.AllocationProfilingSettings;
import com.alvero.protocol.generated.CounterProto;
import com.alvero.protocol.generated.CpuProfilingMode;
import com.alvero.protocol.generated.ExceptionProfilingMode;
import com.alvero.protocol.generated.GetAgentInfoResponse;
import com.alvero.protocol.generated.GetProgressResponse;
import com.alvero.protocol.generated.MonitorProfilingMode;
import com.alvero.protocol.generated.ProfilingKind;
import com.alvero.protocol.generated.ProfilingModeTableProto;
import com.alvero.protocol.generated.ProtoDownloadableSnapshot;
import com.alvero.protocol.generated.TelemetryMode;
import com.alvero.protocol.generated.ThreadProfilingMode;
import com.alvero.remote.PortEndpoint;
import com.alvero.remote.forwarding.ConnectionHandle;
import com.alvero.status.FeatureStatus;
import com.alvero.util.SnapshotException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A connection to the profiling agent in a running JVM, over TCP with the requests and responses
 * of alvero.proto: what the agent told about itself, its last known state, the profiling commands,
 * and its data read into a ProfilingSession. A request that finds the agent gone ends the
 * connection: the state becomes TERMINATED and the request is aborted.
 */
public final class ProfilerSession {
  /**
   * Download the agent's snapshots even when the same files are found locally.
   */
  public static boolean ignoreLocalSnapshots;

  @NotNull public final ConnectionHandle connection;
  @NotNull private final PortEndpoint endpoint;
  @NotNull private final GetAgentInfoResponse agentInfo;
  private final boolean local;
  @NotNull private final CopyOnWriteArrayList<ControllerListener> listeners = new CopyOnWriteArrayList<>();
  @NotNull private volatile SessionState state;
  @NotNull private volatile ControllerState controllerState = ControllerState.CONNECTED;

  /**
   * Connects to the agent listening at the endpoint and reads its description and state.
   */
  public ProfilerSession(@NotNull PortEndpoint endpoint) {
    this.endpoint = endpoint;
    String host = endpoint.getAddress().host;
    connection = new ConnectionHandle(host);
    try {
      agentInfo = connection.send(getPort(), request(AgentRequest.Command.GET_AGENT_INFO).build()).getAgentInfo();
      InetAddress address = InetAddress.getByName(host);
      local = address.isLoopbackAddress() || address.isAnyLocalAddress() || NetworkInterface.getByInetAddress(address) != null;
    } catch (IOException e) {
      connection.releasePort(getPort());
      throw new SnapshotException("Cannot connect to the profiler agent at " + endpoint.getAddress() + ": " + e.getMessage(), e);
    }
    try {
      state = new SessionState(call(request(AgentRequest.Command.GET_STATE)).getState(), true);
    } catch (RuntimeException e) {
      connection.releasePort(getPort());
      throw e;
    }
  }

  @NotNull
  public GetAgentInfoResponse getAgentInfo() {
    return agentInfo;
  }

  /**
   * The agent's settings for the snapshots it names: getSnapshotNameFormat.
   */
  @NotNull
  public GetAgentInfoResponse getSnapshotSettings() {
    return agentInfo;
  }

  @NotNull
  public PortEndpoint getEndpoint() {
    return endpoint;
  }

  public int getPort() {
    return endpoint.getPort();
  }

  /**
   * True when the agent runs on this machine, so that its snapshot files can be opened directly.
   */
  public boolean isLocal() {
    return local;
  }

  /**
   * True once the agent no longer answers.
   */
  public boolean isIdle() {
    return controllerState == ControllerState.TERMINATED;
  }

  @NotNull
  public SessionState getState() {
    return isIdle() ? SessionState.NOT_CONNECTED : state;
  }

  /**
   * The profiled JVM's uptime when the agent last told its state.
   */
  public long getUptimeMillis() {
    return state.getProto().getUptimeMs();
  }

  public boolean supportsMonitors() {
    return state.getProto().getMonitorsSupported();
  }

  @NotNull
  public AllocationProfilingSettings getAllocationSettings() {
    return state.getProto().getAllocationSettings();
  }

  @NotNull
  public FeatureStatus getOomSnapshotStatus() {
    refresh();
    return state.getProto().getOomSnapshot() ? FeatureStatus.ON : FeatureStatus.OFF;
  }

  public void addListener(@NotNull ControllerListener listener) {
    listeners.add(listener);
  }

  public void removeListener(@NotNull ControllerListener listener) {
    listeners.remove(listener);
  }

  /**
   * Reads the agent's state again.
   */
  public void refresh() {
    state = new SessionState(call(request(AgentRequest.Command.GET_STATE)).getState(), true);
  }

  @NotNull
  public GetProgressResponse getProgress() {
    return call(request(AgentRequest.Command.GET_PROGRESS)).getProgress();
  }

  /**
   * Reads the agent's profiling data into the session: its recording through the loader of JFR
   * snapshots, then the telemetry counters, the profiling modes that are on (besides those the
   * recording has data of) and the snapshots it wrote.
   */
  public void readData(@NotNull ProfilingSession session) {
    SessionState sent = state;
    AgentResponse response = call(request(AgentRequest.Command.GET_DATA));
    File recording = null;
    try {
      recording = File.createTempFile("alvero-live", ".jfr");
      Files.write(recording.toPath(), response.getRecording().toByteArray());
      JfrLoader.load(recording, session);
    } catch (IOException e) {
      throw new SnapshotException("Cannot keep the agent's recording: " + e.getMessage(), e);
    } finally {
      if (recording != null) {
        recording.delete();
      }
    }
    for (CounterProto counter : response.getCounterList()) {
      int index = session.addCounter(counter.getDefinition());
      counter.getRecordList().forEach(record -> session.addCounterRecord(index, record));
    }
    synchronized (this) {
      // A state that an action stored after the request was sent is newer than the response's.
      if (state == sent) {
        state = new SessionState(response.getState(), true);
      }
    }
    session.getModeTable().merge(response.getState().getModes().toBuilder());
    List<AgentSnapshotProto> snapshots = response.getState().getSnapshotList();
    for (int i = 0; i < snapshots.size(); i++) {
      session.getSnapshotRecords().put(i, snapshots.get(i));
    }
    session.setJfr();
    session.calculateTimes();
  }

  public void setCpuProfiling(@NotNull CpuProfilingMode mode, @Nullable String settings) {
    setMode(ProfilingKind.KIND_CPU, request(AgentRequest.Command.SET_MODE)
        .setModes(ProfilingModeTableProto.newBuilder().setCpuMode(mode)).setText(settings != null ? settings : ""));
  }

  public void setThreadProfiling(@NotNull ThreadProfilingMode mode) {
    setMode(ProfilingKind.KIND_THREADS, request(AgentRequest.Command.SET_MODE)
        .setModes(ProfilingModeTableProto.newBuilder().setThreadMode(mode)));
  }

  public void setAllocationProfiling(@NotNull AllocationProfilingMode mode, @NotNull AllocationProfilingSettings settings) {
    setMode(ProfilingKind.KIND_ALLOCATIONS, request(AgentRequest.Command.SET_MODE)
        .setModes(ProfilingModeTableProto.newBuilder().setAllocMode(mode)).setAllocationSettings(settings));
  }

  public void setExceptionProfiling(@NotNull ExceptionProfilingMode mode) {
    setMode(ProfilingKind.KIND_EXCEPTIONS, request(AgentRequest.Command.SET_MODE)
        .setModes(ProfilingModeTableProto.newBuilder().setExceptionMode(mode)));
  }

  public void setMonitorProfiling(@NotNull MonitorProfilingMode mode) {
    setMode(ProfilingKind.KIND_MONITORS, request(AgentRequest.Command.SET_MODE)
        .setModes(ProfilingModeTableProto.newBuilder().setMonitorMode(mode)));
  }

  public void setTelemetry(@NotNull TelemetryMode mode) {
    setMode(ProfilingKind.KIND_TELEMETRY, request(AgentRequest.Command.SET_MODE).setTelemetryMode(mode));
  }

  public void resetCpuProfiling() {
    reset(ProfilingKind.KIND_CPU);
  }

  public void resetThreadProfiling() {
    reset(ProfilingKind.KIND_THREADS);
  }

  public void resetAllocationProfiling() {
    reset(ProfilingKind.KIND_ALLOCATIONS);
  }

  public void resetExceptionProfiling() {
    reset(ProfilingKind.KIND_EXCEPTIONS);
  }

  public void resetMonitorProfiling() {
    reset(ProfilingKind.KIND_MONITORS);
  }

  public void resetTelemetry() {
    reset(ProfilingKind.KIND_TELEMETRY);
  }

  public void forceGc() {
    call(request(AgentRequest.Command.FORCE_GC));
  }

  public void advanceGeneration(@NotNull String description) {
    call(request(AgentRequest.Command.ADVANCE_GENERATION).setText(description));
  }

  /**
   * Has the agent write a memory snapshot into the folder ("" for its own) under the name ("" for
   * its default) and returns the snapshot's path on the agent's machine.
   */
  @NotNull
  public String captureMemorySnapshot(long flags, @NotNull String dir, @NotNull String name) {
    return call(request(AgentRequest.Command.CAPTURE_MEMORY_SNAPSHOT)
        .setSnapshotFlags(flags).setSnapshotDir(dir).setSnapshotName(name)).getSnapshotPath();
  }

  @NotNull
  public List<ProtoDownloadableSnapshot> getDownloadableSnapshots() {
    return call(request(AgentRequest.Command.GET_DOWNLOADABLE_SNAPSHOTS)).getDownloadableSnapshotList();
  }

  /**
   * Copies one of getDownloadableSnapshots to the file.
   */
  public void downloadSnapshot(@NotNull String path, @NotNull File target) {
    byte[] content = call(request(AgentRequest.Command.DOWNLOAD_SNAPSHOT).setSnapshotPath(path)).getSnapshotContent().toByteArray();
    try {
      Files.write(target.toPath(), content);
    } catch (IOException e) {
      throw new SnapshotException("Cannot write " + target.getAbsolutePath() + ": " + e.getMessage(), e);
    }
  }

  @NotNull
  public String getTriggers() {
    return call(request(AgentRequest.Command.GET_TRIGGERS)).getTriggers();
  }

  public void setTriggers(@NotNull String triggers, boolean persistent) {
    call(request(AgentRequest.Command.SET_TRIGGERS).setText(triggers).setPersistent(persistent));
  }

  /**
   * The stacks and states of the profiled JVM's threads now, as text.
   */
  @NotNull
  public String getThreadDump() {
    return call(request(AgentRequest.Command.GET_THREAD_DUMP)).getThreadDump();
  }

  private void setMode(@NotNull ProfilingKind kind, @NotNull AgentRequest.Builder request) {
    store(call(request.setKind(kind)));
  }

  private void reset(@NotNull ProfilingKind kind) {
    store(call(request(AgentRequest.Command.RESET).setKind(kind)));
  }

  private synchronized void store(@NotNull AgentResponse response) {
    state = new SessionState(response.getState(), true);
  }

  @NotNull
  private static AgentRequest.Builder request(@NotNull AgentRequest.Command command) {
    return AgentRequest.newBuilder().setCommand(command);
  }

  /**
   * Sends the request; the agent's refusal is a SnapshotException with its reason. An agent that
   * cannot be reached ends the connection, and the request is aborted.
   */
  @NotNull
  private AgentResponse call(@NotNull AgentRequest.Builder request) {
    if (isIdle()) {
      throw new AbortedException("The profiled application has terminated");
    }
    AgentResponse response;
    try {
      response = connection.send(getPort(), request.build());
    } catch (IOException e) {
      terminate();
      throw new AbortedException("The profiler agent at " + endpoint.getAddress() + " does not answer: " + e.getMessage());
    }
    if (!response.getError().isEmpty()) {
      throw new SnapshotException(response.getError());
    }
    return response;
  }

  private void terminate() {
    synchronized (this) {
      if (controllerState == ControllerState.TERMINATED) {
        return;
      }
      controllerState = ControllerState.TERMINATED;
    }
    for (ControllerListener listener : listeners) {
      listener.controllerStateChanged(ControllerState.TERMINATED);
    }
  }
}
