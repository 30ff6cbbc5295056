package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.FrameTable;
import com.alvero.method.bits.Ancestry;

/**
 * Walks from a frame to its callers.
 */
public final class FramePathWalker {
  private FramePathWalker() {
  }

  /**
   * The caller of the frame, passing over callers in the skipped set; 0 when the root is reached.
   */
  public static int nextFrame(int frame, @Nullable Ancestry skipped, @NotNull FrameTable frames) {
    int parent = frames.parentOf(frame);
    while (parent > 0 && skipped != null && skipped.contains(parent)) {
      parent = frames.parentOf(parent);
    }
    return Math.max(parent, 0);
  }
}
