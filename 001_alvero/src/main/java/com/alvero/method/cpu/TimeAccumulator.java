/*
 * Turns the raw per-entry CPU times and counts of a call graph into corrected self values and
 * per-frame totals, where each entry is keyed by a thread and frame pair. calculateTimes must run
 * before the getters return anything but 0. It sizes the arrays through countTfis, which also
 * creates missing parent entries, copies the raw data, and orders entries by frame rank. It then
 * lifts each entry to at least its children's sums and subtracts marked subtrees from their
 * ancestors, repeating the lifting when a SecondaryTree is present. Finally it fills in root times
 * and counts, sums each entry into per-frame millisecond and count totals, and marks the frames
 * that received anything.
 */
package com.alvero.method.cpu;

import primitive.collections.IntList;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.AllocationMarker;
import com.alvero.method.CallGraph;
import com.alvero.method.CpuProfileInfo;
import com.alvero.method.CpuTimeTable;
import com.alvero.method.FrameTable;
import com.alvero.method.FrameVisitor;
import com.alvero.method.Frames;
import com.alvero.method.OverlapTable;
import com.alvero.method.PackedTfi;
import com.alvero.method.SecondaryTree;
import com.alvero.method.TfiIndex;
import com.alvero.method.TfiTable;
import com.alvero.method.ThreadRegistry;
import com.alvero.method.bits.Ancestry;
import com.alvero.util.CollectionUtils;
import com.alvero.util.Comparisons;
import com.alvero.util.Properties;
import com.alvero.util.logging.Log;

import java.util.ArrayList;
import java.util.Arrays;

public final class TimeAccumulator {
  @NotNull private final CallGraph snapshot;
  @NotNull private final TfiIndex frameIndex;
  @NotNull private final CpuProfileInfo profileInfo;

  @Nullable private final SecondaryTree secondaryTree;

  /**
   * Arrays indexed by entry; the self arrays hold times in the raw units of CpuTimeTable, which
   * calculateTimes divides by 1000 only for the per-frame totals.
   */
  private long[] selfCounts;
  private long[] selfTimes;
  /**
   * Running sums of child values per parent entry, used only by correctParentChildTimes and set to
   * null at the end of calculateTimes.
   */
  private long[] childTimeSums;
  private long[] childCountSums;

  /**
   * Frames, other than the root frame 0, that received a nonzero time or count in calculateTimes;
   * null until then.
   */
  @Nullable public Ancestry markedFrames;
  /**
   * Totals per frame summed across all threads and sized by the frame count; frameTimesMs adds
   * each entry's time divided by 1000 and truncated.
   */
  private long[] frameTimesMs;
  private long[] frameCounts;

  public TimeAccumulator(@NotNull CallGraph snapshot,
                         @NotNull CpuProfileInfo profileInfo,
                         @Nullable SecondaryTree secondaryTree)
  {
    this.snapshot = snapshot;
    this.profileInfo = profileInfo;
    this.frameIndex = snapshot.getTfiIndex();
    this.secondaryTree = secondaryTree;
  }

  /**
   * Returns without allocating anything when the CPU table has no data, which leaves every getter
   * returning 0.
   */
  public void calculateTimes() {
    CpuTimeTable profile = snapshot.getCpuTimes();
    if (!profile.hasData()) return;

    int size = countTfis();
    ThreadRegistry instrumentedMethodRegistry = snapshot.getThreadRegistry();
    int maxStaticCall = instrumentedMethodRegistry.getThreadCount();
    // Leaves spare slots beyond the largest entry index for entries that getTfi may create after
    // sizing, such as the root entries below. Example: 4 threads and a largest index of 99 give
    // 100 + 4 + 2000 = 2104 slots.
    int spareSize = maxStaticCall + 2000;
    size += spareSize;

    selfCounts = new long[size];
    selfTimes = new long[size];

    childTimeSums = new long[size];
    childCountSums = new long[size];

    int frameCount = snapshot.getFrameCount();
    FrameTable frameTable = snapshot.getFrameTable();

    markedFrames = snapshot.newAncestry();

    frameTimesMs = new long[frameCount];
    frameCounts = new long[frameCount];

    int allTimesCount = profile.size();
    // Raw rows whose index lies past the arrays are dropped.
    for (int tfi = 0; tfi < allTimesCount; tfi++) {
      if (tfi < selfTimes.length) {
        selfTimes[tfi] = profile.getTime(tfi);
        selfCounts[tfi] = profile.getCount(tfi);
      }
    }

    // The frame-rank order decides what correctParentChildTimes sees: an entry is lifted only by
    // the child sums added before it is reached.
    IntList tfis = sortedTfis();

    // The first pass lifts values before subtraction, using overlap data if there is any. The
    // shadowed pass repeats the lifting without overlap data once the marked subtrees have been
    // removed.
    correctParentChildTimes(tfis, false);
    subtractChildTimes(tfis);
    if (secondaryTree != null) {
      correctParentChildTimes(tfis, true);
    }

    boolean countersAvailable = snapshot.hasInvocationCounts();
    if (countersAvailable && !snapshot.getCpuSettings().isAccurate()) {
      // a node with time but no recorded invocations is counted at least once
      for (int tfi = 0; tfi < size; tfi++) {
        if (selfCounts[tfi] == 0 && selfTimes[tfi] > 0) {
          long selfCountReal;
          // Without a SecondaryTree the count becomes exactly 1; with one, the raw count from the
          // CPU table is used, raised to at least 1.
          if (secondaryTree == null) {
            selfCountReal = 1;
          }
          else {
            selfCountReal = profile.getCount(tfi);
          }
          selfCounts[tfi] = Math.max(selfCountReal, 1);
        }
      }
    }

    // For each registry entry whose data needs root time, the root self time is the sum of its
    // self times at the direct children of frame 0, and getTfi with create set to true makes the
    // root entry if it is missing. Example: children with 300 and 700 give 1000.
    instrumentedMethodRegistry.forEach((callTreeNode, callTreeNodeData) -> {
      if (!callTreeNodeData.needsRootTime()) return;
      long selfTime = 0;
      int frame = frameTable.getFirstChild(0);
      while (frame != -1) {
        selfTime += getSelfTime(callTreeNode, frame);
        frame = frameTable.getNextSibling(frame);
      }

      int tfi = frameIndex.getTfi(callTreeNode, 0, true);
      selfTimes[tfi] = selfTime;
    });

    // Folds every entry into its frame's totals, skipping frames past the arrays and entries whose
    // index lookup disagrees with the table; these mismatches are logged.
    snapshot.getTfiTable().forEach((tfi, packedTfi) -> {
      int frame = PackedTfi.getFrame(packedTfi);
      if (frame >= frameTimesMs.length) return;

      int thread = PackedTfi.getThread(packedTfi);
      int thisTfi = frameIndex.getTfi(thread, frame, false);
      if (thisTfi != tfi) {
        Log.warn("TFI: " + tfi + " vs. " + thisTfi + "; frame=" + frame);
        return;
      }

      boolean marked = false;
      long selfTime = selfTimes[tfi];
      if (selfTime > 0) {
        marked = true;
      }
      // Each entry is divided before summing, so remainders are lost per entry: 1500 and 2700 add
      // up to 1 + 2 = 3, not 4.
      frameTimesMs[frame] += selfTime / 1000;

      if (countersAvailable) {
        long selfCount = selfCounts[tfi];
        if (selfCount > 0) {
          marked = true;
        }
        frameCounts[frame] += selfCount;
      }

      if (marked && frame != 0) markedFrames.mark(frame); // exclude root
    });

    // The child sums are needed only during the corrections, so they are released here.
    childTimeSums = null;
    childCountSums = null;
  }

  /**
   * Removes marked subtrees from the times and counts of the entries above them in the same
   * thread. AllocationMarker marks frames into callStacksVisited, starting from a copy of the
   * SecondaryTree's external frames when one is present. A copy of that set with shadowed frames
   * unmarked decides which entries are subtracted. Both Ancestry objects are closed by
   * try-with-resources.
   */
  private void subtractChildTimes(@NotNull IntList tfis) {
    try (Ancestry callStacksVisited = secondaryTree != null ? secondaryTree.externalFrames.copy() : snapshot.newAncestry()) {
      FrameTable frameTable = snapshot.getFrameTable();

      AllocationMarker.markReachableObjects(snapshot, callStacksVisited);
      try (Ancestry callStacksVisitedWithSubtraction = callStacksVisited.copy()) {
        AllocationMarker.unmarkShadowed(frameTable, callStacksVisitedWithSubtraction);

        boolean countersAvailable = snapshot.hasInvocationCounts();

        for (int i = 0; i < tfis.size(); i++) {
          int tfi = tfis.get(i);

          int frame = snapshot.getFrame(tfi);
          boolean shouldSubtract = callStacksVisitedWithSubtraction.contains(frame);
          if (shouldSubtract) {
            int thread = snapshot.getThread(tfi);

            long selfTime = selfTimes[tfi];
            long selfCount = countersAvailable ? selfCounts[tfi] : 0;

            if (selfTime > 0 || selfCount > 0) {
              // The walk starts at the entry's own frame, so its own values drop to 0 first. It
              // then climbs through the parents up to but excluding the root frame 0, skipping
              // ancestors that have no entry for this thread. A negative result triggers
              // Assertions.fail.
              for (int ancestorFrame = frame; ancestorFrame != 0; ancestorFrame = frameTable.parentOf(ancestorFrame)) {
                int ancestorTfi = frameIndex.getTfi(thread, ancestorFrame, false);
                if (ancestorTfi != -1) {
                  selfTimes[ancestorTfi] -= selfTime;
                  if (selfTimes[ancestorTfi] < 0) Assertions.fail();
                  if (countersAvailable) {
                    selfCounts[ancestorTfi] -= selfCount;
                    if (selfCounts[ancestorTfi] < 0) Assertions.fail();
                  }
                }
              }
            }
          }

          // By operator precedence this reads as (a SecondaryTree is present and does not know the
          // frame) or (the frame is marked visited). Either case clears the entry's own values
          // after its ancestors have been updated.
          if (secondaryTree != null && !secondaryTree.knownFrames.contains(frame) || callStacksVisited.contains(frame)) {
            selfTimes[tfi] = 0;
            selfCounts[tfi] = 0;
          }
        }
      }
    }
  }

  /**
   * Does work only for the shadowed pass, when the boolean property (default true) is set, or when
   * overlap data exists outside the shadowed pass. For each entry in order, its time and count are
   * raised to the child sums gathered so far. For method frames not external to a SecondaryTree,
   * its time is also raised to the nested call total. The result is then added to its parent
   * entry's sums.
   */
  private void correctParentChildTimes(@NotNull IntList tfis, boolean shadowed) {
    OverlapTable timeAccumulator = profileInfo.overlaps;

    boolean calculateOverlappingTime = !shadowed && !timeAccumulator.isEmpty();
    if (shadowed || Properties.getBoolean("yk.correct.times.in.ui", true) || calculateOverlappingTime) {

      boolean countersAvailable = snapshot.hasInvocationCounts();

      Arrays.fill(childTimeSums, 0L);
      if (countersAvailable) {
        Arrays.fill(childCountSums, 0L);
      }

      int errorCount = 0;

      TfiTable tree = snapshot.getTfiTable();
      FrameTable frameTable = snapshot.getFrameTable();

      for (int i = 0; i < tfis.size(); i++) {
        int tfi = tfis.get(i);

        long packedTfi = tree.getPacked(tfi);
        int thread = PackedTfi.getThread(packedTfi);
        int frame = PackedTfi.getFrame(packedTfi);

        long ancestorTime = childTimeSums[tfi];
        if (selfTimes[tfi] < ancestorTime) {
          selfTimes[tfi] = ancestorTime;
        }

        if (countersAvailable) {
          long ancestorCount = childCountSums[tfi];
          if (selfCounts[tfi] < ancestorCount) {
            selfCounts[tfi] = ancestorCount;
          }
        }

        if (calculateOverlappingTime && Frames.isMethodFrame(frame) && (secondaryTree == null || !secondaryTree.isExternalFrame(snapshot, frame))) {
          ArrayList<NestedCall> nodes = timeAccumulator.getNestedCalls(thread, frame);
          if (nodes != null) {
            long nestedMethodsTime = 0;
            for (NestedCall node : nodes) {
              nestedMethodsTime += node.time;
            }
            // Nested call times are summed and then scaled by 1000 to match self times: nested
            // calls of 2 and 3 give 5000.
            nestedMethodsTime *= 1000L;
            if (selfTimes[tfi] < nestedMethodsTime) {
              selfTimes[tfi] = nestedMethodsTime;
            }
          }
        }

        if (frame != 0) {
          int parentFrame = frameTable.parentOf(frame);

          int parentTfi = frameIndex.getTfi(thread, parentFrame, false);
          // An entry whose parent has no entry, or whose parent lies past the arrays, adds nothing
          // to any parent. After 11 such entries have been logged, the 12th ends the pass and
          // leaves all later entries unlifted.
          if (parentTfi >= 0 && parentTfi < childTimeSums.length && tfi < selfTimes.length) {
            childTimeSums[parentTfi] += selfTimes[tfi];
            if (countersAvailable) {
              childCountSums[parentTfi] += selfCounts[tfi];
            }
          }
          else {
            if (errorCount > 10) { // give up once and for all
              Log.warn("correctParentChildTimes: giving up");
              break;
            }
            errorCount++;

            Log.warn("correctParentChildTimes: parentTfi=" + parentTfi +
                     " tfi=" + tfi + " thread=" + thread + " frame=" + frame + " parentFrame=" + parentFrame +
                     " len1=" + childTimeSums.length + " len2=" + selfTimes.length);
          }
        }
      }
    }
  }

  /**
   * Returns every table entry ordered by the rank FrameVisitor gives its frame, with ranks
   * counting up from 0 in visit order; entries of the same frame in different threads share a
   * rank.
   */
  @NotNull
  private IntList sortedTfis() {
    FrameTable frameTable = snapshot.getFrameTable();
    int[] frameRank = new int[frameTable.size()];
    new FrameVisitor(frameTable) {
      int currentRank;

      @Override
      public boolean visit(int frame) {
        frameRank[frame] = currentRank++;
        return true;
      }
    }.run();

    TfiTable tree = snapshot.getTfiTable();
    IntList allTfis = collectTfis(tree);
    int[] allTfisArray = allTfis.getArray();
    CollectionUtils.quickSort(allTfisArray, 0, allTfis.size(), (tfi1, tfi2) -> {
      long packedTfi1 = tree.getPacked(tfi1);
      int frame1 = PackedTfi.getFrame(packedTfi1);

      long packedTfi2 = tree.getPacked(tfi2);
      int frame2 = PackedTfi.getFrame(packedTfi2);

      int rank1 = frameRank[frame1];
      int rank2 = frameRank[frame2];
      return Comparisons.compare(rank1, rank2);
    });
    return allTfis;
  }

  /**
   * Returns one more than the largest entry index. With CPU data it first works level by level:
   * for each entry whose parent frame has no entry in the same thread it creates one, then checks
   * the parents of the new entries, until a level adds nothing. Example: a depth-3 entry with no
   * ancestors registered creates depth 2, then depth 1, then the root entry.
   */
  private int countTfis() {
    int maxTfi = -1;
    TfiTable tree = snapshot.getTfiTable();
    FrameTable frameTable = snapshot.getFrameTable();

    IntList tfis = collectTfis(tree);
    if (!snapshot.getCpuTimes().hasData()) {
      for (int i = 0, len = tfis.size(); i < len; ++i) {
        maxTfi = Math.max(maxTfi, tfis.get(i));
      }
      return maxTfi + 1;
    }

    // register missing parent entries level by level until none are added
    while (!tfis.isEmpty()) {
      IntList callees = new IntList();
      for (int i = 0; i < tfis.size(); i++) {
        int tfi = tfis.get(i);
        maxTfi = Math.max(maxTfi, tfi);

        long packedTfi = tree.getPacked(tfi);
        int frame = PackedTfi.getFrame(packedTfi);
        if (frame != 0) {
          int thread = PackedTfi.getThread(packedTfi);
          int parentFrame = frameTable.parentOf(frame);
          int parentTfi = frameIndex.getTfi(thread, parentFrame, false);
          if (parentTfi == -1) {
            int parentTfiToAdd = frameIndex.getTfi(thread, parentFrame, true);
            // Creation must yield a valid index; otherwise Assertions.fail is called.
            if (parentTfiToAdd < 0) Assertions.fail();
            callees.add(parentTfiToAdd);
          }
        }
      }

      tfis.release();
      tfis = callees;
    }

    return maxTfi + 1;
  }

  @NotNull
  private static IntList collectTfis(@NotNull TfiTable tree) {
    IntList tfis = new IntList();
    tree.forEach((tfi, ignoredPackedTfi) -> tfis.add(tfi));
    return tfis;
  }

  /**
   * Both per-frame getters return 0 before calculateTimes has filled the totals, when there was no
   * CPU data, or for frames past the array.
   */
  public long getFrameCount(int frame) {
    if (frameCounts == null) {
      return 0;
    }
    if (frame >= frameCounts.length) {
      return 0;
    }
    return frameCounts[frame];
  }

  public long getFrameTime(int frame) {
    if (frameTimesMs == null) return 0;
    if (frame >= frameTimesMs.length) return 0;
    return frameTimesMs[frame];
  }

  public long getSelfTime(int thread, int frame) {
    // -1 means the thread has no entry for this frame, which counts as 0, as does any entry before
    // the times are calculated or when there is no CPU data.
    int tfi = frameIndex.getTfi(thread, frame, false);
    return tfi == -1 || selfTimes == null || tfi >= selfTimes.length ? 0 : selfTimes[tfi];
  }

  /**
   * Uses the same lookup and the same fallbacks to 0 as getSelfTime, applied to counts.
   */
  public long getSelfCount(int thread, int frame) {
    int tfi = frameIndex.getTfi(thread, frame, false);
    return tfi == -1 || selfCounts == null || tfi >= selfCounts.length ? 0 : selfCounts[tfi];
  }

  @Nullable
  public SecondaryTree getSecondaryTree() {
    return secondaryTree;
  }
}
