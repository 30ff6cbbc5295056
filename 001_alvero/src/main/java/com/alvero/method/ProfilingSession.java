package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.contract.Assertions;
import com.alvero.ae.calltree.CallMarker;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.help.Scope;
import com.alvero.method.bits.Ancestry;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.method.cpu.TimeAccumulator;
import com.alvero.model.ConstantPool;
import com.alvero.model.MemoryInfo;
import com.alvero.protocol.generated.AgentSnapshotProto;
import com.alvero.protocol.generated.AllocationProfilingMode;
import com.alvero.protocol.generated.CounterDefinitionRecordProto;
import com.alvero.protocol.generated.CounterRecordProto;
import com.alvero.protocol.generated.CpuProfilingMode;
import com.alvero.protocol.generated.ExceptionProfilingMode;
import com.alvero.protocol.generated.MonitorProfilingMode;
import com.alvero.ui.MethodFilter;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The profiling data of one snapshot, or one state of a live session: strings, methods, frames,
 * the call graph with its CPU, thread and exception data, event tables, telemetry counters and the
 * JVM's properties.
 */
public final class ProfilingSession {
  @NotNull private final StringResolver strings = new StringResolver();
  @NotNull private final ConstantPool constantPool;
  @NotNull private final MethodTable methodTable;
  @NotNull private final FrameStore frameStore = new FrameStore();
  @NotNull private final FrameTable frameTable;
  @NotNull private final CallGraph callGraph;
  @NotNull private final EventStore eventStore = new EventStore(strings);
  @NotNull private final ModeTable modeTable = new ModeTable();
  @NotNull private final PropertyTable properties = new PropertyTable();
  @NotNull private final MemoryInfo counterDefinitions = new MemoryInfo();
  @NotNull private final ArrayList<CounterTimeline> counterTimelines = new ArrayList<>();
  @NotNull private final CallCountMap callCountMap = new CallCountMap(0);
  @NotNull private final TreeMap<Integer, AgentSnapshotProto> snapshotRecords = new TreeMap<>();
  @Nullable private TimeAccumulator timeAccumulator;
  @Nullable private HeapSnapshot snapshot;
  private boolean jfr;

  public ProfilingSession(@NotNull MethodFilter methodFilter, @NotNull ConstantPool constantPool) {
    this.constantPool = constantPool;
    this.methodTable = new MethodTable(strings, methodFilter, constantPool);
    this.frameTable = new FrameTable(frameStore, methodTable);
    this.callGraph = new CallGraph(this);
  }

  // === STRINGS AND METHODS ===
  @NotNull
  public StringResolver getStrings() {
    return strings;
  }

  @NotNull
  public ConstantPool getConstantPool() {
    return constantPool;
  }

  /**
   * The id of the string, added if new.
   */
  public int getStringId(@NotNull String s) {
    return strings.getId(s);
  }

  /**
   * As {@link #getStringId}, with 0 for null.
   */
  public int getValueStringId(@Nullable String s) {
    return strings.getId(s);
  }

  @NotNull
  public MethodTable getMethodTable() {
    return methodTable;
  }

  /**
   * The method with the id.
   */
  @NotNull
  public MethodInfo getMethod(int methodId) {
    return methodTable.getMethod(methodId);
  }

  // === FRAMES ===
  @NotNull
  public FrameStore getFrameStore() {
    return frameStore;
  }

  @NotNull
  public FrameTable getFrameTable() {
    return frameTable;
  }

  public int getFrameCount() {
    return frameTable.size();
  }

  /**
   * The method a frame calls.
   */
  @NotNull
  public MethodInfo getFrameMethod(int frame) {
    return frameTable.getFrameInfo(frame);
  }

  /**
   * Null for the root and ids past the table.
   */
  @Nullable
  public MethodInfo findFrameInfo(int frame) {
    return frameTable.findFrameInfo(frame);
  }

  /**
   * The id of the method a frame calls.
   */
  public int getMethodIndex(int frame) {
    return frameTable.getRecord(frame).method;
  }

  /**
   * The line the frame's record holds: where its caller called it, or for a line frame the line
   * it marks. 0 when unknown.
   */
  public int getLineNumber(int frame) {
    return frameTable.getLine(frame);
  }

  /**
   * The frame of the method call a stack ends in: a line frame's parent, any other frame itself.
   */
  public int getCallFrame(int stack) {
    MethodInfo method = frameTable.findFrameInfo(stack);
    return method != null && method.own ? frameTable.parentOf(stack) : stack;
  }

  // === CALL GRAPH ===
  @NotNull
  public CallGraph getCallGraph() {
    return callGraph;
  }

  @NotNull
  public CpuTimeTable getCpuTimeTable() {
    return callGraph.getCpuTimes();
  }

  @NotNull
  public ExceptionTable getExceptionTable() {
    return callGraph.getExceptions();
  }

  @NotNull
  public ThreadTable getFinalizers() {
    return callGraph.getThreads();
  }

  /**
   * An empty set over the frames the table holds now.
   */
  @NotNull
  public Ancestry newAncestry() {
    return callGraph.newAncestry();
  }

  /**
   * Works out the per-frame and per-thread times from the CPU data as it is now, and the frame
   * range of each method.
   */
  public void calculateTimes() {
    frameTable.spanMethodFrames();
    TimeAccumulator accumulator = new TimeAccumulator(callGraph, callGraph.getCpuSettings(), null);
    accumulator.calculateTimes();
    synchronized (this) {
      timeAccumulator = accumulator;
    }
  }

  /**
   * The times of the last {@link #calculateTimes}, which runs first if it never did.
   */
  @NotNull
  public TimeAccumulator getTimeAccumulator() {
    synchronized (this) {
      if (timeAccumulator != null) {
        return timeAccumulator;
      }
    }
    calculateTimes();
    synchronized (this) {
      return timeAccumulator;
    }
  }

  /**
   * The frames whose method the method filter hides, and the line frames of those methods.
   */
  @NotNull
  public Ancestry newFilteredAncestry() {
    Ancestry result = callGraph.newAncestry();
    FrameTable frames = getFrameTable();
    for (int frame = 1; frame < result.getCapacity(); frame++) {
      if (callGraph.isFiltered(frame) || callGraph.isSelfFrame(frame) && result.contains(frames.parentOf(frame))) {
        result.mark(frame);
      }
    }
    return result;
  }

  /**
   * The frames a method list adds up: every frame but the root.
   */
  @NotNull
  public BitSetIterator getFrames(@NotNull Scope scope, @Nullable CallMarker marker) {
    Ancestry frames = callGraph.newAncestry();
    for (int frame = 1; frame < frames.getCapacity(); frame++) {
      frames.mark(frame);
    }
    return frames.iterator();
  }

  @NotNull
  public FrameDominators dominators() {
    return new FrameDominators(this);
  }

  @NotNull
  public FrameLineCache getFrameLineCache() {
    return new FrameLineCache(this);
  }

  /**
   * Invocation counts by method, which call counting records.
   */
  @NotNull
  public CallCountMap getCallCountMap() {
    return callCountMap;
  }

  /**
   * How often call counting saw the method invoked.
   */
  public long getInvocationCount(@NotNull MethodInfo method) {
    return callCountMap.get(method.getMethodId());
  }

  public boolean hasInvocationCounts() {
    return callGraph.hasInvocationCounts();
  }

  /**
   * True when the CPU data holds counts, such as how many samples hit a frame.
   */
  public boolean hasSampleCounts() {
    return getCpuTimeTable().hasCounts();
  }

  public long getUptimeNs() {
    return callGraph.getUptimeNs();
  }

  // === MODES ===
  @NotNull
  public ModeTable getModeTable() {
    return modeTable;
  }

  @NotNull
  public CpuProfilingMode getCpuProfilingMode() {
    return modeTable.getModes().getCpuMode();
  }

  @NotNull
  public AllocationProfilingMode getAllocMode() {
    return modeTable.getModes().getAllocMode();
  }

  @NotNull
  public ExceptionProfilingMode getExceptionMode() {
    return modeTable.getModes().getExceptionMode();
  }

  @NotNull
  public MonitorProfilingMode getMonitorMode() {
    return modeTable.getModes().getMonitorMode();
  }

  // === EVENTS, TELEMETRY, PROPERTIES ===
  @NotNull
  public EventStore getEventStore() {
    return eventStore;
  }

  @NotNull
  public MemoryInfo getCounterDefinitions() {
    return counterDefinitions;
  }

  /**
   * Defines a counter and returns its index, the index of its timeline.
   */
  public int addCounter(@NotNull CounterDefinitionRecordProto definition) {
    synchronized (counterTimelines) {
      counterTimelines.add(new CounterTimeline());
      return counterDefinitions.add(definition);
    }
  }

  @NotNull
  public CounterTimeline getCounterTimeline(int counterIndex) {
    synchronized (counterTimelines) {
      return counterTimelines.get(counterIndex);
    }
  }

  public void addCounterRecord(int counterIndex, @NotNull CounterRecordProto record) {
    getCounterTimeline(counterIndex).add(record);
  }

  @NotNull
  public PropertyTable getProperties() {
    return properties;
  }

  /**
   * The snapshots a live session's agent wrote, by index.
   */
  @NotNull
  public TreeMap<Integer, AgentSnapshotProto> getSnapshotRecords() {
    return snapshotRecords;
  }

  /**
   * True for a session read from a JFR recording.
   */
  public boolean isJfr() {
    return jfr;
  }

  public void setJfr() {
    jfr = true;
  }

  // === HEAP ===
  public boolean hasSnapshot() {
    return snapshot != null;
  }

  /**
   * The objects of a memory snapshot; only when {@link #hasSnapshot()}.
   */
  @NotNull
  public HeapSnapshot getSnapshot() {
    if (snapshot == null) Assertions.fail();
    return snapshot;
  }

  public void setSnapshot(@NotNull HeapSnapshot snapshot) {
    this.snapshot = snapshot;
  }
}
