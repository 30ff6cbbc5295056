package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.method.bits.Ancestry;

/**
 * A second call tree merged into a call graph: the frames it knows, and those outside its own
 * data whose times are not its own.
 */
public final class SecondaryTree {
  @NotNull public final Ancestry knownFrames;
  @NotNull public final Ancestry externalFrames;

  public SecondaryTree(@NotNull Ancestry knownFrames, @NotNull Ancestry externalFrames) {
    this.knownFrames = knownFrames;
    this.externalFrames = externalFrames;
  }

  public boolean isExternalFrame(@NotNull CallGraph graph, int frame) {
    return frame < graph.getFrameCount() && externalFrames.contains(frame);
  }
}
