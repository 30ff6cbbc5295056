/*
 * Combines two profiling snapshots into one new AppModel whose session holds the union of their
 * call trees. merge copies the first snapshot's frames and methods at their own indices. It then
 * walks the second snapshot's frames, registering each method in the merged table and attaching
 * each frame under its translated parent, using the caller-supplied remap object to translate
 * second-snapshot frame indices. CPU times of both snapshots are folded into one thread, profiling
 * modes are reduced to what both snapshots share, and marked frames carry over only when both
 * snapshots have them.
 */
package com.alvero.ae.calltree;

import a.a.ab;
import a.a.ag;
import a.a.ba;
import a.a.bp;

import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.help.data.function.FrameConsumer;
import com.alvero.method.AppModel;
import com.alvero.method.CallCountMap;
import com.alvero.method.CpuTimeTable;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.FrameRecord;
import com.alvero.method.FrameStore;
import com.alvero.method.FrameTable;
import com.alvero.method.MethodInfo;
import com.alvero.method.MethodRecord;
import com.alvero.method.MethodTable;
import com.alvero.method.PackedTfi;
import com.alvero.method.ProfilingModes;
import com.alvero.method.ProfilingSession;
import com.alvero.method.bits.Ancestry;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.method.cpu.TimeAccumulator;
import com.alvero.protocol.generated.AllocationProfilingMode;
import com.alvero.protocol.generated.CpuProfilingMode;
import com.alvero.protocol.generated.ExceptionProfilingMode;
import com.alvero.protocol.generated.MonitorProfilingMode;
import com.alvero.protocol.generated.ProfilingModeTableProto;
import com.alvero.ui.FilterManager;
import com.alvero.util.ResultHolder;

import java.util.function.IntUnaryOperator;

/**
 * Holds only static helpers, so each call builds its result from its arguments alone.
 */
public final class ProfileMerger {

  /**
   * Works in a fixed order: modes, then first-snapshot frames and methods, then second-snapshot
   * methods and frames, then CPU times and marks. The first snapshot must be in place first so its
   * method ids and frame indices stay unchanged. The merged model takes its config from appModel1.
   */
  @NotNull
  public static AppModel merge(
      @NotNull FilterManager ui,
      @NotNull AppModel appModel1,
      @NotNull AppModel appModel2,
      @NotNull ab remap,
      @NotNull ResultHolder<MeasureDelta> callCountsHolder) {
    ProfilingSession session1 = appModel1.getSession();
    ProfilingSession session2 = appModel2.getSession();
    AppModel merged = new AppModel(ui, appModel1.getConfig());
    ProfilingSession result = merged.getSession();
    FrameTable resultFrameTable = result.getFrameTable();
    FrameStore resultStore = result.getFrameStore();

    // A single finalizer entry with id 1 stands for all threads, and addCpuTimes likewise puts
    // every thread's times under thread 1 of the merged call graph.
    FinalizerInfo allFinalizers = new FinalizerInfo(1, "<All threads>", "", true, 0L, false, 0L, 0L);
    result.getFinalizers().put(allFinalizers.id, allFinalizers);

    CpuProfilingMode resultCpuMode = mergeCpuMode(session1.getCpuProfilingMode(), session2.getCpuProfilingMode());
    AllocationProfilingMode resultAllocMode =
        mergeAllocationMode(session1.getAllocMode(), session2.getAllocMode());
    ExceptionProfilingMode resultExceptionMode =
        mergeExceptionMode(session1.getExceptionMode(), session2.getExceptionMode());
    MonitorProfilingMode resultMonitorMode =
        mergeMonitorMode(session1.getMonitorMode(), session2.getMonitorMode());

    result
        .getModeTable()
        .setModes(
            ProfilingModeTableProto.newBuilder()
                .setCpuMode(resultCpuMode)
                .setAllocMode(resultAllocMode)
                .setExceptionMode(resultExceptionMode)
                .setMonitorMode(resultMonitorMode)
                .build());

    Ancestry markedFrames1 = session1.getTimeAccumulator().markedFrames;
    Ancestry markedFrames2 = session2.getTimeAccumulator().markedFrames;
    // When either snapshot lacks marks, no frame is marked and the merged model ends up with an
    // empty mark set.
    boolean markedLines = markedFrames1 != null && markedFrames2 != null;
    // Sizes the temporary mark set to every frame of both snapshots plus one; for example, 10 and
    // 7 frames give 18.
    int totalFrameCount = session1.getFrameCount() + session2.getFrameCount() + 1;
    // The temporary set is closed when the try block ends, which is why its marks are copied into
    // a fresh ancestry of the result before returning.
    try (Ancestry markedFrames = Ancestry.create(appModel1.getCapacity(), totalFrameCount)) {
      // First-snapshot frames keep their own indices in the merged table, which is why their CPU
      // times are later added with the identity mapping.
      session1
          .getFrameTable()
          .forEach((frame, entry) -> resultFrameTable.putFrame(frame, entry.getKey()));
      session1.getFrameStore().forEach((FrameConsumer<FrameRecord>) resultStore::add);
      if (markedLines) {
        session1
            .getCallGraph().getTfiTable()
            .forEach(
                (f, c) -> {
                  // Only frames reached through a call-graph node are candidates for marking; a
                  // marked frame with no node is dropped.
                  int frame = PackedTfi.getFrame(c);
                  if (markedFrames1.contains(frame)) {
                    markedFrames.mark(frame);
                  }
                });
      }

      if (resultCpuMode == CpuProfilingMode.CPU_MODE_CALL_COUNTING) {
        CallCountMap callCountMap1 = getCallCounts(session1);
        CallCountMap callCountMap2 = getCallCounts(session2);
        callCountsHolder.set(new MeasureDelta(callCountMap1, callCountMap2));
        // Each method in the first snapshot's counts is entered with count 1, not with its
        // measured count; the real counts of both sides travel in the MeasureDelta.
        callCountMap1.forEach((m, c) -> result.getCallCountMap().add(m, 1L));
      }

      bp<MethodInfo> resultMethods = new bp<>();
      session1
          .getMethodTable()
          .forEach(
              (f, m) -> {
                // The first snapshot's method ids are reused, and a merged id that differs from
                // the source id fails the assertion. For example, a method already registered
                // under another id would fail here.
                int resultId = registerMethod(result, resultMethods, m, true);
                if (resultId != f) {
                  Assertions.fail();
                }
              });
      if (resultCpuMode == CpuProfilingMode.CPU_MODE_CALL_COUNTING) {
        MeasureDelta callCounts = callCountsHolder.get();
        callCounts
            .getNewTable()
            .forEach(
                (id, c) -> {
                  // Methods from the second snapshot's table get freshly allocated ids unless the
                  // same MethodInfo was already registered. The pair of merged id and source id is
                  // recorded in the delta.
                  int resultId = registerMethod(result, resultMethods, session2.getMethod(id), false);
                  result.getCallCountMap().add(resultId, 1L);
                  callCounts.addMapping(resultId, id);
                });
      }
      // The cache is initialised from the merged store before any mergeFrame call uses it.
      ba cache = new ba();
      resultStore.init(cache);
      int iframe = 1;
      int frameCount2 = session2.getFrameCount();
      FrameTable frameTable2 = session2.getFrameTable();
      // Attach every frame of the second snapshot to the merged tree and remember where it went
      while (iframe < frameCount2) {
        // The parent's merged index is read through remap.cP, so a parent must already be mapped
        // when its child is reached. Starting at 1 leaves frame 0 to whatever remap already holds.
        final int resultId =
            registerMethod(result, resultMethods, session2.getFrameMethod(iframe), false);
        int resultParent = remap.cP(frameTable2.parentOf(iframe));
        final int resultDetails = session2.getLineNumber(iframe);
        remap.aV(
            iframe,
            resultFrameTable.findOrAddChild(
                resultParent, resultStore.mergeFrame(cache, resultId, resultDetails)));
        iframe++;
      }
      // Marks are looked up by the second snapshot's own frame index but set at the translated
      // merged index.
      if (markedLines) {
        session2
            .getCallGraph().getTfiTable()
            .forEach(
                (f, c) -> {
                  int frame2 = PackedTfi.getFrame(c);
                  int frame3 = remap.cP(frame2);
                  if (markedFrames2.contains(frame2)) {
                    markedFrames.mark(frame3);
                  }
                });
      }
      // Both snapshots add onto the same table, so the merged time and count of a shared frame are
      // the sums of both sides.
      addCpuTimes(session1, result, frame -> frame);
      addCpuTimes(session2, result, remap::cP);
      // This runs only after both snapshots' times are in the merged table.
      result.calculateTimes();
      TimeAccumulator timeAccumulator = result.getTimeAccumulator();
      timeAccumulator.markedFrames = result.newAncestry();

      // Copies each mark from the temporary set into the result's own ancestry before the
      // temporary set is closed.
      BitSetIterator markedFrameIter = markedFrames.iterator();
      while (markedFrameIter.hasNext()) {
        timeAccumulator.markedFrames.mark(markedFrameIter.next());
      }
      return merged;
    }
  }

  /**
   * Adds the CPU times and counts of every thread of the session to the merged frames of the one
   * thread of the result.
   */
  private static void addCpuTimes(
      @NotNull ProfilingSession session, @NotNull ProfilingSession result, @NotNull IntUnaryOperator frameMap) {
    CpuTimeTable times = session.getCpuTimeTable();
    CpuTimeTable resultTimes = result.getCpuTimeTable();
    session.getCallGraph().getTfiTable().forEach((tfi, packed) -> {
      // Every source thread is looked up as thread 1, so several threads reaching the same merged
      // frame add onto one node.
      int resultTfi = result.getCallGraph().getNodeId(1, frameMap.applyAsInt(PackedTfi.getFrame(packed)));
      // Adds onto whatever is already stored, so the result accumulates across threads and across
      // both calls of this method.
      resultTimes.setTimes(resultTfi, resultTimes.getTime(resultTfi) + times.getTime(tfi),
          resultTimes.getCount(resultTfi) + times.getCount(tfi));
    });
  }

  @NotNull
  private static CpuProfilingMode mergeCpuMode(
      @NotNull CpuProfilingMode cpuMode1, @NotNull CpuProfilingMode cpuMode2) {
    // Equal modes are kept; otherwise the result is call counting if both modes count calls, or
    // sampling if both sample. Any other mix gives off, so sampling against call counting yields
    // CPU_MODE_OFF.
    return cpuMode1 == cpuMode2
        ? cpuMode1
        : ProfilingModes.isCallCounting(cpuMode1) && ProfilingModes.isCallCounting(cpuMode2)
            ? CpuProfilingMode.CPU_MODE_CALL_COUNTING
            : ProfilingModes.isSampling(cpuMode1) && ProfilingModes.isSampling(cpuMode2)
                ? CpuProfilingMode.CPU_MODE_SAMPLING
                : CpuProfilingMode.CPU_MODE_OFF;
  }

  @NotNull
  private static AllocationProfilingMode mergeAllocationMode(
      @NotNull AllocationProfilingMode mode1, @NotNull AllocationProfilingMode mode2) {
    // A differing allocation mode cannot be represented for both snapshots, so the merged mode is
    // off; the exception and monitor modes below follow the same rule.
    return mode1 == mode2 ? mode1 : AllocationProfilingMode.ALLOC_MODE_OFF;
  }

  @NotNull
  private static ExceptionProfilingMode mergeExceptionMode(
      @NotNull ExceptionProfilingMode mode1, @NotNull ExceptionProfilingMode mode2) {
    return mode1 == mode2 ? mode1 : ExceptionProfilingMode.EXCEPTION_MODE_OFF;
  }

  @NotNull
  private static MonitorProfilingMode mergeMonitorMode(
      @NotNull MonitorProfilingMode mode1, @NotNull MonitorProfilingMode mode2) {
    return mode1 == mode2 ? mode1 : MonitorProfilingMode.MONITOR_MODE_OFF;
  }

  /** Returns the merged id of the method, adding it to the merged method table when first seen. */
  private static int registerMethod(
      @NotNull ProfilingSession resultSession,
      @NotNull bp<MethodInfo> resultMethods,
      @NotNull MethodInfo method,
      boolean canReuseIds) {
    // A positive lookup result counts as an already registered method and is returned unchanged;
    // zero or a negative value means the method is new.
    int result = resultMethods.bA(method);
    if (result > 0) {
      return result;
    }
    MethodTable methodTable = resultSession.getMethodTable();
    // Reusing the source id keeps first-snapshot ids stable, while the second snapshot draws new
    // indices to avoid collisions.
    int id = canReuseIds ? method.getMethodId() : methodTable.allocateMethodIndex();
    methodTable.addMethodRecord(
        id,
        new MethodRecord(
            resultSession.getStringId(method.getName()),
            resultSession.getStringId(method.getSignature().getText()),
            resultSession.getStringId(method.getDeclaringClass().getClassName()),
            resultSession.getStringId(method.getReturnType().getClassName()),
            resultSession.getValueStringId(method.getSourceName()),
            0));
    resultMethods.d(method, id);
    return id;
  }

  @NotNull
  private static CallCountMap getCallCounts(@NotNull ProfilingSession session) {
    // A snapshot that already has call counts is used as is.
    if (!session.getCallCountMap().isEmpty()) {
      return session.getCallCountMap();
    }
    ag methodCountMap = new ag();
    TimeAccumulator timeAccumulator = session.getTimeAccumulator();
    int frameCount = session.getFrameCount();
    // Otherwise counts are derived per frame, starting at frame 1 so that frame 0 contributes
    // nothing, and are keyed by the frame's method id.
    for (int iframe = 1; iframe < frameCount; iframe++) {
      MethodInfo method = session.getFrameMethod(iframe);
      long callCount = timeAccumulator.getFrameCount(iframe);
      methodCountMap.m(method.getMethodId(), callCount);
    }
    CallCountMap result = new CallCountMap(methodCountMap.size());
    methodCountMap.b(
        (m, c) -> {
          result.add(m, c);
          return true;
        });
    return result;
  }
}
