package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.method.bits.Ancestry;

import java.util.Arrays;

/**
 * The frames a merged tree walks: the calls below a frame, the filtered frames it steps through and
 * the line frames.
 */
public final class FrameLineCache {
  @NotNull private final ProfilingSession session;

  public FrameLineCache(@NotNull ProfilingSession session) {
    this.session = session;
  }

  /**
   * The child frames of the frame.
   */
  @NotNull
  public int[] getLines(int frame) {
    FrameTable frames = session.getFrameTable();
    int[] result = new int[4];
    int count = 0;
    for (int child = frames.getFirstChild(frame); child != -1; child = frames.getNextSibling(child)) {
      if (count == result.length) {
        result = Arrays.copyOf(result, count * 2);
      }
      result[count++] = child;
    }
    return Arrays.copyOf(result, count);
  }

  /**
   * The frames of filtered methods.
   */
  @NotNull
  public Ancestry getStopSet() {
    return session.newFilteredAncestry();
  }

  /**
   * The line frames, which hold what their parent spent in a line.
   */
  @NotNull
  public Ancestry getKnownFrames() {
    CallGraph graph = session.getCallGraph();
    Ancestry result = graph.newAncestry();
    for (int frame = 1; frame < result.getCapacity(); frame++) {
      if (graph.isSelfFrame(frame)) {
        result.mark(frame);
      }
    }
    return result;
  }
}
