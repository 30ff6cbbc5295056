/*
 * Builds what-if sessions. Each public method picks a set of frames and passes it to recalculate.
 * inMethod selects every call of a method and everything below it; inSubtree selects one frame and
 * its descendants. recalculate gets a copy of the session from copyOf, which round-trips the
 * session through a temporary snapshot file. It then sets the copy's CPU time and count for each
 * (thread, frame) entry to the original self values less the selected share, or to that share
 * alone. Finally it lets the copy recompute its derived times.
 */
package com.alvero.model;

import com.alvero.annotations.NotNull;
import com.alvero.method.CallGraph;
import com.alvero.method.FrameTable;
import com.alvero.method.MethodInfo;
import com.alvero.method.MethodRef;
import com.alvero.method.PackedTfi;
import com.alvero.method.ProfilingSession;
import com.alvero.method.cpu.TimeAccumulator;
import com.alvero.method.snapshot.reader.SnapshotFileReader;
import com.alvero.method.snapshot.writer.SnapshotFileWriter;
import com.alvero.protocol.generated.SnapshotHeaderProto;
import com.alvero.ui.MethodFilter;
import com.alvero.util.SnapshotException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;

/**
 * What-if sessions: a copy of a session, with the same frames, whose CPU times leave out the time
 * spent in a method or a subtree, or keep only that time.
 */
public final class CallTreeCalculator {
  /**
   * Only static helpers, never instantiated.
   */
  private CallTreeCalculator() {
  }

  /**
   * The copy keeps every frame but drops the time counted in any call of the method and in what
   * those calls run.
   */
  @NotNull
  public static ProfilingSession excludeMethod(@NotNull ProfilingSession session, @NotNull MethodFilter filter,
                                               @NotNull MethodInfo method) {
    return recalculate(session, filter, inMethod(session, method), true);
  }

  /**
   * The opposite of excludeMethod: only the time inside the method's calls is kept.
   */
  @NotNull
  public static ProfilingSession focusMethod(@NotNull ProfilingSession session, @NotNull MethodFilter filter,
                                             @NotNull MethodInfo method) {
    return recalculate(session, filter, inMethod(session, method), false);
  }

  /**
   * The node's getMethodId value is used as the frame where the subtree starts.
   */
  @NotNull
  public static ProfilingSession excludeSubtree(@NotNull ProfilingSession session, @NotNull MethodFilter filter,
                                                @NotNull MethodRef node) {
    return recalculate(session, filter, inSubtree(session, node.getMethodId()), true);
  }

  @NotNull
  public static ProfilingSession focusSubtree(@NotNull ProfilingSession session, @NotNull MethodFilter filter,
                                              @NotNull MethodRef node) {
    return recalculate(session, filter, inSubtree(session, node.getMethodId()), false);
  }

  /**
   * The frames of the method's calls and every frame below them. A frame's id is larger than its
   * parent's, so one pass in id order finds them.
   */
  @NotNull
  private static BitSet inMethod(@NotNull ProfilingSession session, @NotNull MethodInfo method) {
    FrameTable frames = session.getFrameTable();
    BitSet selected = new BitSet();
    // Frame 0 is never selected itself. For example, with parents 1→0, 2→1, 3→2 and 4→1 and the
    // method at frame 2, frames 2 and 3 are selected and frames 1 and 4 are not.
    for (int frame = 1; frame < frames.size(); frame++) {
      // The match uses ==, so the MethodInfo must be the exact instance the session returns for
      // its frames.
      if (session.getFrameMethod(frame) == method || selected.get(frames.parentOf(frame))) {
        selected.set(frame);
      }
    }
    return selected;
  }

  @NotNull
  private static BitSet inSubtree(@NotNull ProfilingSession session, int node) {
    FrameTable frames = session.getFrameTable();
    BitSet selected = new BitSet();
    // The scan starts at node, because with ids larger than their parents' no frame below node can
    // lie in its subtree.
    for (int frame = node; frame < frames.size(); frame++) {
      // The frame > 0 test keeps parentOf from being called for frame 0, which happens only when
      // node is 0.
      if (frame == node || frame > 0 && selected.get(frames.parentOf(frame))) {
        selected.set(frame);
      }
    }
    return selected;
  }

  /**
   * Each (thread, frame) of the copy gets its time less the time of the selected frames it holds,
   * or only that time.
   */
  @NotNull
  private static ProfilingSession recalculate(@NotNull ProfilingSession session, @NotNull MethodFilter filter,
                                              @NotNull BitSet selected, boolean exclude) {
    // The copy is made before any times are read, so the source session stays unchanged.
    ProfilingSession copy = copyOf(session, filter);
    CallGraph graph = session.getCallGraph();
    FrameTable frames = graph.getFrameTable();
    TimeAccumulator times = session.getTimeAccumulator();

    ArrayList<long[]> tfis = new ArrayList<>();
    graph.getTfiTable().forEach((tfi, packed) -> tfis.add(new long[]{tfi, packed}));
    // Entries are sorted by frame id, highest first, so each frame's selected totals are added
    // into its parent's entry before that parent is visited.
    tfis.sort((a, b) -> Integer.compare(PackedTfi.getFrame(b[1]), PackedTfi.getFrame(a[1])));
    // Both arrays are indexed by the tfi of the source table, so they need one slot per table
    // entry.
    long[] selectedTime = new long[graph.getTfiTable().size()];
    long[] selectedCount = new long[selectedTime.length];
    for (long[] entry : tfis) {
      int tfi = (int) entry[0];
      int thread = PackedTfi.getThread(entry[1]);
      int frame = PackedTfi.getFrame(entry[1]);
      long time = times.getSelfTime(thread, frame);
      long count = times.getSelfCount(thread, frame);
      if (selected.get(frame)) {
        selectedTime[tfi] = time;
        selectedCount[tfi] = count;
      }
      if (frame > 0) {
        // A negative result means this thread has no entry for the parent frame, and nothing is
        // carried upward.
        int parent = graph.getTfiIndex().getTfi(thread, frames.parentOf(frame), false);
        if (parent >= 0) {
          selectedTime[parent] += selectedTime[tfi];
          selectedCount[parent] += selectedCount[tfi];
        }
      }
      // The file round trip keeps thread and frame ids, so the same pair finds the matching node
      // in the copy.
      int copyTfi = copy.getCallGraph().getNodeId(thread, frame);
      copy.getCpuTimeTable().setTimes(copyTfi,
        exclude ? time - selectedTime[tfi] : selectedTime[tfi],
        exclude ? count - selectedCount[tfi] : selectedCount[tfi]);
    }
    // The derived times are recomputed only once, after every entry has been set.
    copy.calculateTimes();
    return copy;
  }

  /**
   * The session written to a file of the project's format and read back, so frames and threads
   * keep their ids.
   */
  @NotNull
  private static ProfilingSession copyOf(@NotNull ProfilingSession session, @NotNull MethodFilter filter) {
    // The copy shares the source's constant pool, so interned references resolve the same way in
    // both sessions.
    ProfilingSession copy = new ProfilingSession(filter, session.getConstantPool());
    File file = null;
    try {
      // The temporary name already ends with the snapshot extension, so write keeps the path
      // unchanged.
      file = File.createTempFile("what-if", SnapshotFileWriter.EXTENSION);
      // The path that write returns is kept so that the finally block deletes the file that was
      // actually written.
      file = SnapshotFileWriter.write(session, file.getPath(), SnapshotHeaderProto.getDefaultInstance(),
        session.getProperties().getProto().getPid());
      SnapshotFileReader.read(file, copy);
    } catch (IOException e) {
      throw new SnapshotException("Cannot copy the session: " + e.getMessage(), e);
    } finally {
      if (file != null && !file.delete()) {
        file.deleteOnExit();
      }
    }
    return copy;
  }
}
