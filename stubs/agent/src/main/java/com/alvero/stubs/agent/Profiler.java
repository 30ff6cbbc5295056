/*
 * Part of the profiling agent stand-in (see Agent): its state and its answers. CPU, thread,
 * allocation, exception and monitor data come from one JFR recording whose events follow the
 * profiling modes (tracing and call counting are served by sampling more often); a reset drops a
 * kind's earlier events from what is sent. Telemetry comes from the MXBeans, sampled each second.
 * Memory snapshots are heap dumps by HotSpotDiagnosticMXBean into the snapshot folder, which also
 * receives the dump the JVM writes when it runs out of memory. Triggers are kept as text. Thread
 * dumps come from the ThreadMXBean.
 */
package com.alvero.stubs.agent;

import com.alvero.annotations.NotNull;
import com.alvero.protocol.generated.AgentRequest;
import com.alvero.protocol.generated.AgentResponse;
import com.alvero.protocol.generated.AgentSnapshotProto;
import com.alvero.protocol.generated.AgentStateProto;
import com.alvero.protocol.generated.AllocationProfilingMode;
import com.alvero.protocol.generated.AllocationProfilingSettings;
import com.alvero.protocol.generated.CallCounterProto;
import com.alvero.protocol.generated.CounterDefinitionRecordProto;
import com.alvero.protocol.generated.CounterProto;
import com.alvero.protocol.generated.CounterRecordProto;
import com.alvero.protocol.generated.CpuProfilingMode;
import com.alvero.protocol.generated.ExceptionProfilingMode;
import com.alvero.protocol.generated.GetAgentInfoResponse;
import com.alvero.protocol.generated.GetProgressResponse;
import com.alvero.protocol.generated.MemoryPoolCounterProto;
import com.alvero.protocol.generated.MemoryPoolDefinitionProto;
import com.alvero.protocol.generated.MonitorProfilingMode;
import com.alvero.protocol.generated.ProfilingKind;
import com.alvero.protocol.generated.ProfilingModeTableProto;
import com.alvero.protocol.generated.ProtoDownloadableSnapshot;
import com.alvero.protocol.generated.TelemetryMode;
import com.alvero.protocol.generated.ThreadProfilingMode;
import com.google.protobuf.ByteString;
import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jdk.jfr.Recording;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingFile;

final class Profiler {
  private static final long MEMORY_SNAPSHOT_FLAGS = 0x11;
  private static final long ON_EXIT_OR_OOM_FLAG = 0x20;
  private static final List<String> INFO_EVENTS = List.of("jdk.JVMInformation", "jdk.InitialSystemProperty",
      "jdk.InitialEnvironmentVariable", "jdk.OSInformation", "jdk.CPUInformation", "jdk.GCConfiguration", "jdk.GCHeapConfiguration");
  private static final Map<ProfilingKind, List<String>> EVENTS = new EnumMap<>(Map.of(
      ProfilingKind.KIND_CPU, List.of("jdk.ExecutionSample"),
      ProfilingKind.KIND_THREADS, List.of("jdk.ThreadStart", "jdk.ThreadEnd", "jdk.ThreadSleep", "jdk.ThreadPark"),
      ProfilingKind.KIND_ALLOCATIONS, List.of("jdk.ObjectAllocationInNewTLAB", "jdk.ObjectAllocationOutsideTLAB", "jdk.ObjectAllocationSample"),
      ProfilingKind.KIND_EXCEPTIONS, List.of("jdk.JavaExceptionThrow", "jdk.JavaErrorThrow", "jdk.ExceptionStatistics"),
      ProfilingKind.KIND_MONITORS, List.of("jdk.JavaMonitorEnter", "jdk.JavaMonitorWait")));

  @NotNull private final File snapshotDir;
  @NotNull private final GetAgentInfoResponse info;
  @NotNull private final HotSpotDiagnosticMXBean diagnostic = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
  @NotNull private final Recording recording = new Recording();
  @NotNull private final EnumMap<ProfilingKind, Instant> resetTimes = new EnumMap<>(ProfilingKind.class);
  /** Since when the allocation samples are sent (true) or dropped (false). */
  @NotNull private final TreeMap<Instant, Boolean> samplingSince = new TreeMap<>(Map.of(Instant.MIN, false));
  @NotNull private final LinkedHashMap<String, CounterProto.Builder> counters = new LinkedHashMap<>();
  @NotNull private final ArrayList<AgentSnapshotProto> snapshots = new ArrayList<>();
  @NotNull private ProfilingModeTableProto modes;
  @NotNull private TelemetryMode telemetryMode = TelemetryMode.TELEMETRY_MODE_ON;
  @NotNull private AllocationProfilingSettings allocationSettings = AllocationProfilingSettings.getDefaultInstance();
  @NotNull private String cpuSettings = "";
  @NotNull private String triggers = "";
  private int generation;
  private boolean internalError;
  @NotNull private volatile GetProgressResponse progress = GetProgressResponse.getDefaultInstance();

  Profiler(@NotNull File snapshotDir, boolean sampling) {
    this.snapshotDir = snapshotDir;
    snapshotDir.mkdirs();
    String command = System.getProperty("sun.java.command", "").split(" ")[0];
    String appName = command.endsWith(".jar") ? new File(command).getName().replaceFirst("\\.jar$", "") : command.substring(command.lastIndexOf('.') + 1);
    String guid = UUID.randomUUID().toString();
    info = GetAgentInfoResponse.newBuilder()
        .setAppName(appName.isEmpty() ? "Java" : appName)
        .setPlatform(System.getProperty("os.name").toLowerCase().replace(' ', '-') + "-" + System.getProperty("os.arch"))
        .setGuid(guid)
        .setSessionSearchId(guid)
        .setSnapshotNameFormat("{app_name}-{datetime}")
        .setPid((int) ProcessHandle.current().pid())
        .setHostId(hostName())
        .setSnapshotDir(snapshotDir.getAbsolutePath())
        .build();
    if (diagnostic.getVMOption("HeapDumpPath").getValue().isEmpty()) {
      diagnostic.setVMOption("HeapDumpPath", snapshotDir.getAbsolutePath());
      diagnostic.setVMOption("HeapDumpOnOutOfMemoryError", "true");
    }
    modes = ProfilingModeTableProto.newBuilder()
        .setCpuMode(sampling ? CpuProfilingMode.CPU_MODE_SAMPLING : CpuProfilingMode.CPU_MODE_OFF)
        .setThreadMode(ThreadProfilingMode.THREAD_MODE_FULL)
        .setExceptionMode(ExceptionProfilingMode.EXCEPTION_MODE_ON)
        .build();
    for (String event : INFO_EVENTS) {
      recording.enable(event).with("period", "beginChunk");
    }
    applyModes();
    recording.start();
    Executors.newSingleThreadScheduledExecutor(runnable -> {
      Thread thread = new Thread(runnable, "AlveRo agent telemetry");
      thread.setDaemon(true);
      return thread;
    }).scheduleAtFixedRate(this::sampleTelemetry, 0, 1, TimeUnit.SECONDS);
  }

  @NotNull
  private static String hostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (IOException e) {
      return "localhost";
    }
  }

  @NotNull
  AgentResponse handle(@NotNull AgentRequest request) throws IOException {
    AgentResponse.Builder response = AgentResponse.newBuilder();
    switch (request.getCommand()) {
      case GET_AGENT_INFO -> response.setAgentInfo(info);
      case GET_STATE -> response.setState(getState());
      case GET_PROGRESS -> response.setProgress(progress);
      case GET_DATA -> response.setRecording(ByteString.copyFrom(getRecording())).addAllCounter(getCounters()).setState(getState());
      case SET_MODE -> response.setState(setMode(request));
      case RESET -> response.setState(reset(request.getKind()));
      case FORCE_GC -> System.gc();
      case ADVANCE_GENERATION -> advanceGeneration();
      case CAPTURE_MEMORY_SNAPSHOT -> response.setSnapshotPath(captureMemorySnapshot(request));
      case GET_DOWNLOADABLE_SNAPSHOTS -> response.addAllDownloadableSnapshot(getDownloadableSnapshots());
      case DOWNLOAD_SNAPSHOT -> response.setSnapshotContent(ByteString.copyFrom(readSnapshot(request.getSnapshotPath())));
      case GET_TRIGGERS -> response.setTriggers(getTriggers());
      case SET_TRIGGERS -> setTriggers(request.getText());
      case GET_THREAD_DUMP -> response.setThreadDump(getThreadDump());
      default -> throw new IllegalArgumentException("Unknown command " + request.getCommandValue());
    }
    return response.build();
  }

  /**
   * A request that fails on bad input or a file is answered with the error; any other failure is
   * also an internal error of the agent, which its state reports from then on.
   */
  @NotNull
  synchronized AgentResponse failed(@NotNull Exception e) {
    if (!(e instanceof IOException || e instanceof IllegalArgumentException)) {
      internalError = true;
      e.printStackTrace();
    }
    return AgentResponse.newBuilder().setError(e.getMessage() != null ? e.getMessage() : e.toString()).build();
  }

  @NotNull
  private synchronized AgentStateProto getState() {
    File oomSnapshot = new File(snapshotDir, "java_pid" + info.getPid() + ".hprof");
    if (oomSnapshot.isFile() && snapshots.stream().noneMatch(s -> s.getPath().equals(oomSnapshot.getAbsolutePath()))) {
      snapshots.add(AgentSnapshotProto.newBuilder().setPath(oomSnapshot.getAbsolutePath()).setSnapshotFlags(MEMORY_SNAPSHOT_FLAGS | ON_EXIT_OR_OOM_FLAG).build());
    }
    return AgentStateProto.newBuilder()
        .setModes(modes)
        .setTelemetryMode(telemetryMode)
        .setAllocationSettings(allocationSettings)
        .setCpuSettings(cpuSettings)
        .setInternalError(internalError)
        .setUptimeMs(ManagementFactory.getRuntimeMXBean().getUptime())
        .setGeneration(generation)
        .setMonitorsSupported(true)
        .setOomSnapshot(Boolean.parseBoolean(diagnostic.getVMOption("HeapDumpOnOutOfMemoryError").getValue()))
        .addAllSnapshot(snapshots)
        .build();
  }

  @NotNull
  private synchronized AgentStateProto setMode(@NotNull AgentRequest request) {
    ProfilingModeTableProto.Builder builder = modes.toBuilder();
    ProfilingModeTableProto requested = request.getModes();
    switch (request.getKind()) {
      case KIND_CPU -> {
        builder.setCpuMode(requested.getCpuMode());
        cpuSettings = request.getText();
      }
      case KIND_THREADS -> builder.setThreadMode(requested.getThreadMode());
      case KIND_ALLOCATIONS -> {
        builder.setAllocMode(requested.getAllocMode());
        allocationSettings = request.getAllocationSettings();
      }
      case KIND_EXCEPTIONS -> builder.setExceptionMode(requested.getExceptionMode());
      case KIND_MONITORS -> builder.setMonitorMode(requested.getMonitorMode());
      case KIND_TELEMETRY -> telemetryMode = request.getTelemetryMode();
      default -> throw new IllegalArgumentException("Unknown profiling kind " + request.getKindValue());
    }
    modes = builder.build();
    applyModes();
    return getState();
  }

  private void applyModes() {
    for (List<String> events : EVENTS.values()) {
      events.forEach(recording::disable);
    }
    CpuProfilingMode cpu = modes.getCpuMode();
    if (cpu != CpuProfilingMode.CPU_MODE_OFF) {
      boolean exact = cpu == CpuProfilingMode.CPU_MODE_TRACING || cpu == CpuProfilingMode.CPU_MODE_CALL_COUNTING;
      recording.enable("jdk.ExecutionSample").withPeriod(Duration.ofMillis(getCpuPeriod(exact ? 10 : 20)));
    }
    if (modes.getThreadMode() != ThreadProfilingMode.THREAD_MODE_OFF) {
      for (String event : EVENTS.get(ProfilingKind.KIND_THREADS)) {
        if (modes.getThreadMode() == ThreadProfilingMode.THREAD_MODE_FULL) {
          recording.enable(event).withThreshold(Duration.ofMillis(10)).withStackTrace();
        } else {
          recording.enable(event).withThreshold(Duration.ofMillis(10)).withoutStackTrace();
        }
      }
    }
    AllocationProfilingMode allocation = modes.getAllocMode();
    if (allocation == AllocationProfilingMode.ALLOC_MODE_EXACT_STACKS) {
      recording.enable("jdk.ObjectAllocationInNewTLAB").withStackTrace();
      recording.enable("jdk.ObjectAllocationOutsideTLAB").withStackTrace();
    }
    // The samples are recorded in every mode, so that a thread's sample weighs only what it
    // allocated since its last one; outside the sampling modes they are dropped from what is sent.
    boolean sampling = allocation == AllocationProfilingMode.ALLOC_MODE_HEAP_SAMPLING || allocation == AllocationProfilingMode.ALLOC_MODE_OBJECT_COUNTING;
    samplingSince.put(Instant.now(), sampling);
    recording.enable("jdk.ObjectAllocationSample").with("stackTrace", String.valueOf(allocation != AllocationProfilingMode.ALLOC_MODE_OBJECT_COUNTING));
    if (modes.getExceptionMode() == ExceptionProfilingMode.EXCEPTION_MODE_ON) {
      recording.enable("jdk.JavaExceptionThrow").withStackTrace().with("throttle", "300/s");
      recording.enable("jdk.JavaErrorThrow").withStackTrace();
      recording.enable("jdk.ExceptionStatistics").withPeriod(Duration.ofSeconds(1));
    }
    if (modes.getMonitorMode() == MonitorProfilingMode.MONITOR_MODE_ON) {
      for (String event : EVENTS.get(ProfilingKind.KIND_MONITORS)) {
        recording.enable(event).withThreshold(Duration.ofMillis(10)).withStackTrace();
      }
    }
  }

  /**
   * The period_ms of the CPU settings, or the default where they name none.
   */
  private long getCpuPeriod(long defaultMs) {
    for (String line : cpuSettings.split("\n")) {
      String[] pair = line.split("=", 2);
      if (pair.length == 2 && pair[0].trim().equals("period_ms") && pair[1].trim().matches("\\d{1,6}")) {
        return Math.max(1, Long.parseLong(pair[1].trim()));
      }
    }
    return defaultMs;
  }

  @NotNull
  private synchronized AgentStateProto reset(@NotNull ProfilingKind kind) {
    if (kind == ProfilingKind.KIND_TELEMETRY) {
      counters.clear();
    } else if (EVENTS.containsKey(kind)) {
      resetTimes.put(kind, Instant.now());
    } else {
      throw new IllegalArgumentException("Unknown profiling kind " + kind);
    }
    return getState();
  }

  /**
   * The recording so far, without the events of a kind from before its last reset.
   */
  private byte @NotNull [] getRecording() throws IOException {
    Path dump = Files.createTempFile("alvero-agent", ".jfr");
    Path kept = Files.createTempFile("alvero-agent", ".jfr");
    try {
      recording.dump(dump);
      Map<ProfilingKind, Instant> resets;
      TreeMap<Instant, Boolean> sampling;
      synchronized (this) {
        resets = new EnumMap<>(resetTimes);
        sampling = new TreeMap<>(samplingSince);
      }
      try (RecordingFile file = new RecordingFile(dump)) {
        file.write(kept, event -> !isBeforeReset(event, resets) && !isSampleOutsideSampling(event, sampling));
      }
      return Files.readAllBytes(kept);
    } finally {
      Files.deleteIfExists(dump);
      Files.deleteIfExists(kept);
    }
  }

  private static boolean isBeforeReset(@NotNull RecordedEvent event, @NotNull Map<ProfilingKind, Instant> resets) {
    for (Map.Entry<ProfilingKind, Instant> reset : resets.entrySet()) {
      if (EVENTS.get(reset.getKey()).contains(event.getEventType().getName())) {
        return event.getStartTime().isBefore(reset.getValue());
      }
    }
    return false;
  }

  private static boolean isSampleOutsideSampling(@NotNull RecordedEvent event, @NotNull TreeMap<Instant, Boolean> sampling) {
    return event.getEventType().getName().equals("jdk.ObjectAllocationSample") && !sampling.floorEntry(event.getStartTime()).getValue();
  }

  private void sampleTelemetry() {
    synchronized (this) {
      if (telemetryMode != TelemetryMode.TELEMETRY_MODE_ON) {
        return;
      }
    }
    long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
    addPool("alvero.memory.heap.total", uptime, ManagementFactory.getMemoryMXBean().getHeapMemoryUsage());
    addPool("alvero.memory.non.heap.total", uptime, ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage());
    long gcCount = 0;
    long gcTimeMs = 0;
    for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
      gcCount += Math.max(0, gc.getCollectionCount());
      gcTimeMs += Math.max(0, gc.getCollectionTime());
    }
    addValue("alvero.gc.total.count", uptime, gcCount);
    addValue("alvero.gc.total.ns", uptime, gcTimeMs * 1_000_000);
    // The Summary of a live session reads the collections from this call counter.
    addCalls("alvero.gc.total", uptime, gcCount, gcTimeMs * 1_000_000);
    if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean os) {
      addValue("alvero.cpu.process.total.ns", uptime, os.getProcessCpuTime());
    }
    ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    addValue("alvero.threads.live.total.count", uptime, threads.getThreadCount());
    addValue("alvero.threads.live.daemon.count", uptime, threads.getDaemonThreadCount());
    addValue("alvero.threads.started.count", uptime, threads.getTotalStartedThreadCount());
    ClassLoadingMXBean classes = ManagementFactory.getClassLoadingMXBean();
    addValue("alvero.classes.loaded.count", uptime, classes.getLoadedClassCount());
    addValue("alvero.classes.unloaded.count", uptime, classes.getUnloadedClassCount());
  }

  private synchronized void addValue(@NotNull String name, long uptimeMs, long value) {
    counters.computeIfAbsent(name, n -> CounterProto.newBuilder().setDefinition(CounterDefinitionRecordProto.newBuilder().setName(n)))
        .addRecord(CounterRecordProto.newBuilder().setUptimeMs(uptimeMs).setAbsoluteValueCounter(value));
  }

  private synchronized void addCalls(@NotNull String name, long uptimeMs, long count, long sumDurationNs) {
    counters.computeIfAbsent(name, n -> CounterProto.newBuilder().setDefinition(CounterDefinitionRecordProto.newBuilder().setName(n)))
        .addRecord(CounterRecordProto.newBuilder().setUptimeMs(uptimeMs)
            .setCallCounter(CallCounterProto.newBuilder().setCount(count).setSumDuration(sumDurationNs)));
  }

  private synchronized void addPool(@NotNull String name, long uptimeMs, @NotNull MemoryUsage usage) {
    counters.computeIfAbsent(name, n -> CounterProto.newBuilder().setDefinition(CounterDefinitionRecordProto.newBuilder().setName(n)
            .setMemoryPool(MemoryPoolDefinitionProto.newBuilder().setMaxSize(usage.getMax() >= 0 ? usage.getMax() : usage.getCommitted()))))
        .addRecord(CounterRecordProto.newBuilder().setUptimeMs(uptimeMs)
            .setMemoryPoolCounter(MemoryPoolCounterProto.newBuilder().setUsed(usage.getUsed()).setCommitted(usage.getCommitted())));
  }

  @NotNull
  private synchronized List<CounterProto> getCounters() {
    return counters.values().stream().map(CounterProto.Builder::build).toList();
  }

  private synchronized void advanceGeneration() {
    generation++;
  }

  @NotNull
  private String captureMemorySnapshot(@NotNull AgentRequest request) throws IOException {
    File dir = request.getSnapshotDir().isEmpty() ? snapshotDir : new File(request.getSnapshotDir());
    LocalDateTime now = LocalDateTime.now();
    String date = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    String time = now.format(DateTimeFormatter.ofPattern("HH-mm-ss"));
    String name = (request.getSnapshotName().isEmpty() ? info.getSnapshotNameFormat() : request.getSnapshotName())
        .replace("{app_name}", info.getAppName())
        .replace("{datetime}", date + "-" + time)
        .replace("{date}", date)
        .replace("{time}", time)
        .replace("{pid}", Integer.toString(info.getPid()))
        .replace("{host}", info.getHostId());
    File file = new File(dir, name.endsWith(".hprof") ? name : name + ".hprof");
    for (int i = 2; file.exists(); i++) {
      file = new File(dir, name.replaceFirst("\\.hprof$", "") + "-" + i + ".hprof");
    }
    dir.mkdirs();
    progress = GetProgressResponse.newBuilder().setMessage("Capturing memory snapshot...").build();
    try {
      diagnostic.dumpHeap(file.getAbsolutePath(), true);
    } finally {
      progress = GetProgressResponse.getDefaultInstance();
    }
    synchronized (this) {
      snapshots.add(AgentSnapshotProto.newBuilder().setPath(file.getAbsolutePath()).setSnapshotFlags(request.getSnapshotFlags()).build());
    }
    return file.getAbsolutePath();
  }

  @NotNull
  private List<ProtoDownloadableSnapshot> getDownloadableSnapshots() {
    File[] files = snapshotDir.listFiles(file -> file.isFile() && file.getName().matches(".*\\.(hprof|jfr|snapshot)"));
    List<ProtoDownloadableSnapshot> result = new ArrayList<>();
    for (File file : files != null ? files : new File[0]) {
      result.add(ProtoDownloadableSnapshot.newBuilder()
          .setSnapshotPath(file.getAbsolutePath())
          .setSnapshotDigest((file.getName() + ":" + file.length()).hashCode() & Integer.MAX_VALUE)
          .setLastModifiedMs(file.lastModified())
          .setSnapshotFileSize(file.length())
          .build());
    }
    return result;
  }

  private byte @NotNull [] readSnapshot(@NotNull String path) throws IOException {
    File file = new File(path).getCanonicalFile();
    if (!snapshotDir.getCanonicalFile().equals(file.getParentFile()) || !file.isFile()) {
      throw new IllegalArgumentException("Not a snapshot of this agent: " + path);
    }
    return Files.readAllBytes(file.toPath());
  }

  @NotNull
  private static String getThreadDump() {
    StringBuilder dump = new StringBuilder("Full thread dump ").append(System.getProperty("java.vm.name"))
        .append(" (").append(System.getProperty("java.vm.version")).append("):\n");
    for (ThreadInfo thread : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
      dump.append("\n\"").append(thread.getThreadName()).append("\" #").append(thread.getThreadId())
          .append(thread.isDaemon() ? " daemon" : "").append('\n')
          .append("   java.lang.Thread.State: ").append(thread.getThreadState()).append('\n');
      StackTraceElement[] stack = thread.getStackTrace();
      for (int i = 0; i < stack.length; i++) {
        dump.append("\tat ").append(stack[i]).append('\n');
        if (i == 0 && thread.getLockInfo() != null) {
          dump.append("\t- waiting on <").append(thread.getLockInfo()).append(">\n");
        }
        for (MonitorInfo monitor : thread.getLockedMonitors()) {
          if (monitor.getLockedStackDepth() == i) {
            dump.append("\t- locked <").append(monitor).append(">\n");
          }
        }
      }
    }
    return dump.toString();
  }

  @NotNull
  private synchronized String getTriggers() {
    return triggers;
  }

  private synchronized void setTriggers(@NotNull String triggers) {
    this.triggers = triggers;
  }
}
