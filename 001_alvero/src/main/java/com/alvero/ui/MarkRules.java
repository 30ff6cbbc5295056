package com.alvero.ui;

import com.alvero.ae.calltree.CallMarker;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.bits.Ancestry;

/**
 * Whether a frame is a filtered call that a call tree still hides.
 */
public final class MarkRules {
  private MarkRules() {
  }

  /**
   * True when the frame is filtered and the marker has not expanded it.
   */
  public static boolean matches(@NotNull Ancestry filtered, @Nullable CallMarker marker, int frame) {
    return filtered.contains(frame) && !CallMarker.isNodeMarked(marker, frame);
  }

  /**
   * True when the frame is filtered and not in the marks.
   */
  public static boolean matchesAncestry(@NotNull Ancestry filtered, @NotNull Ancestry marks, int frame) {
    return filtered.contains(frame) && !marks.contains(frame);
  }
}
