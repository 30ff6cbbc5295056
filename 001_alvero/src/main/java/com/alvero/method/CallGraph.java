package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.deobfuscation.Deobfuscation;
import com.alvero.g.allocation.AllocationHelper;
import com.alvero.method.bits.Ancestry;
import com.alvero.method.sets.BitSetFactory;
import com.alvero.protocol.generated.ThreadProfilingRecordProto;

import java.util.ArrayList;
import java.util.List;

/**
 * A session's call graph: its frames, the (thread, frame) pairs with CPU data, its threads,
 * exceptions and thread states.
 */
public final class CallGraph {
  @NotNull private final ProfilingSession session;
  @NotNull private final TfiTable tfiTable = new TfiTable();
  @NotNull private final TfiIndex tfiIndex = new TfiIndex(tfiTable);
  @NotNull private final CpuTimeTable cpuTimes = new CpuTimeTable();
  @NotNull private final ThreadRegistry threadRegistry = new ThreadRegistry();
  @NotNull private final ThreadTable threads = new ThreadTable();
  @NotNull private final ExceptionTable exceptions;
  @NotNull private final DeadlockTable deadlocks = new DeadlockTable();
  @NotNull private final CallRecords records = new CallRecords();
  @NotNull private final ArrayList<ThreadProfilingRecordProto> threadRecords = new ArrayList<>();
  @NotNull private final CpuProfileInfo cpuSettings = new CpuProfileInfo();
  @NotNull private final BitSetFactory bitSetFactory = new BitSetFactory();
  private volatile long uptimeNs;
  private AllocationCounters allocationCounters;

  CallGraph(@NotNull ProfilingSession session) {
    this.session = session;
    this.exceptions = new ExceptionTable(session.getStrings(), session.getConstantPool());
  }

  @NotNull
  public FrameTable getFrameTable() {
    return session.getFrameTable();
  }

  public int getFrameCount() {
    return getFrameTable().size();
  }

  @NotNull
  public BitSetFactory bitSetFactory() {
    return bitSetFactory;
  }

  /**
   * An empty set over the frames the table holds now.
   */
  @NotNull
  public Ancestry newAncestry() {
    return Ancestry.create(bitSetFactory, getFrameCount());
  }

  /**
   * True for a line frame, which holds what its parent's method spent in that line.
   */
  public boolean isSelfFrame(int frame) {
    MethodInfo method = getFrameTable().findFrameInfo(frame);
    return method != null && method.own;
  }

  /**
   * True when the frame's method is also called above it.
   */
  public boolean isRecursive(int frame) {
    return isRecursive(frame, null);
  }

  /**
   * True when the frame's method is also called above it, among the callers in within (all callers
   * when null); the walk stops at the first caller outside it.
   */
  public boolean isRecursive(int frame, @Nullable Ancestry within) {
    FrameTable frames = getFrameTable();
    MethodInfo method = frames.findFrameInfo(frame);
    if (method == null) return false;
    for (int caller = frames.parentOf(frame); caller >= 0 && (within == null || within.contains(caller));
         caller = frames.parentOf(caller)) {
      if (method.equals(frames.findFrameInfo(caller))) return true;
    }
    return false;
  }

  /**
   * True when the frame's method is hidden by the method filter.
   */
  public boolean isFiltered(int frame) {
    MethodInfo method = getFrameTable().findFrameInfo(frame);
    return method != null && method.isEnabled();
  }

  /**
   * The session's string with the id; empty for 0.
   */
  @NotNull
  public String getString(int id) {
    return session.getStrings().getString(id);
  }

  /**
   * Restores obfuscated names of the snapshot: the deobfuscation it was loaded with.
   */
  @NotNull
  public Deobfuscation getNameResolver() {
    return session.getConstantPool().getNameResolver();
  }

  @NotNull
  public TfiTable getTfiTable() {
    return tfiTable;
  }

  @NotNull
  public TfiIndex getTfiIndex() {
    return tfiIndex;
  }

  /**
   * The tfi of the pair, added if new; the thread then counts as sampled.
   */
  public int getNodeId(int thread, int frame) {
    threadRegistry.registerSampled(thread);
    return tfiIndex.getTfi(thread, frame, true);
  }

  public int getThread(int tfi) {
    return PackedTfi.getThread(tfiTable.getPacked(tfi));
  }

  public int getFrame(int tfi) {
    return PackedTfi.getFrame(tfiTable.getPacked(tfi));
  }

  @NotNull
  public CpuTimeTable getCpuTimes() {
    return cpuTimes;
  }

  @NotNull
  public CpuProfileInfo getCpuSettings() {
    return cpuSettings;
  }

  @NotNull
  public ThreadRegistry getThreadRegistry() {
    return threadRegistry;
  }

  @NotNull
  public ThreadTable getThreads() {
    return threads;
  }

  @NotNull
  public ExceptionTable getExceptions() {
    return exceptions;
  }

  @NotNull
  public DeadlockTable getDeadlocks() {
    return deadlocks;
  }

  /**
   * The monitor waits.
   */
  @NotNull
  public CallRecords getRecords() {
    return records;
  }

  /**
   * True when the CPU data counts invocations, not only samples.
   */
  public boolean hasInvocationCounts() {
    return ProfilingModes.countsInvocations(session.getCpuProfilingMode());
  }

  public void addThreadRecord(@NotNull ThreadProfilingRecordProto record) {
    synchronized (threadRecords) {
      threadRecords.add(record);
    }
  }

  @NotNull
  public List<ThreadProfilingRecordProto> getThreadRecords() {
    synchronized (threadRecords) {
      return new ArrayList<>(threadRecords);
    }
  }

  @NotNull
  public ProfilingSession getSession() {
    return session;
  }

  /**
   * The allocations of the objects of the session's memory snapshot, by allocation frame.
   */
  @NotNull
  public synchronized AllocationCounters getAllocationCounters() {
    if (allocationCounters == null) {
      allocationCounters = new AllocationCounters();
      if (session.hasSnapshot()) AllocationHelper.accumulate(session.getSnapshot().getAllObjectsSet(), true, allocationCounters);
    }
    return allocationCounters;
  }

  /**
   * How long the profiled JVM had run when the data ends, in seconds.
   */
  public long getDuration() {
    return uptimeNs / 1_000_000_000L;
  }

  /**
   * How long the profiled JVM had run when the data ends.
   */
  public long getUptimeNs() {
    return uptimeNs;
  }

  public void setUptimeNs(long uptimeNs) {
    this.uptimeNs = uptimeNs;
  }
}
