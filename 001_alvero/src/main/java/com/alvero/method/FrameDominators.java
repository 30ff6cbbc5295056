package com.alvero.method;

import com.alvero.ae.calltree.CallMarker;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.bits.Ancestry;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * The frames of a session as the method filter shows them: a frame of a filtered method, or of a
 * line of a method, belongs to the nearest frame above it of a method that is not filtered.
 */
public final class FrameDominators {
  @NotNull
  private final ProfilingSession session;

  FrameDominators(@NotNull ProfilingSession session) {
    this.session = session;
  }

  /**
   * The frames that belong to a frame above them.
   */
  @NotNull
  public Ancestry newMask() {
    Ancestry mask = session.newFilteredAncestry();
    for (int frame = 1; frame < mask.getCapacity(); frame++) {
      if (session.getCallGraph().isSelfFrame(frame)) mask.mark(frame);
    }
    return mask;
  }

  /**
   * The nearest frames below the frame that belong to no frame above them, leaving out those the
   * marker marks.
   */
  @NotNull
  public int[] childrenOf(int frame, @Nullable CallMarker filter) {
    FrameTable frames = session.getFrameTable();
    CallGraph graph = session.getCallGraph();
    ArrayList<Integer> result = new ArrayList<>();
    ArrayDeque<Integer> pending = new ArrayDeque<>();
    for (int child = frames.getFirstChild(frame); child != -1; child = frames.getNextSibling(child)) pending.push(child);
    while (!pending.isEmpty()) {
      int child = pending.pop();
      if (CallMarker.isNodeMarked(filter, child)) continue;
      if (!graph.isFiltered(child) && !graph.isSelfFrame(child)) {
        result.add(child);
      } else {
        for (int next = frames.getFirstChild(child); next != -1; next = frames.getNextSibling(next)) pending.push(next);
      }
    }
    return result.stream().mapToInt(Integer::intValue).toArray();
  }
}
