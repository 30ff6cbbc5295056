package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.FrameTable;
import com.alvero.method.bits.Ancestry;

import java.util.Arrays;

/**
 * The frames a call-tree walk goes to from a frame: its calls.
 */
public final class Adjacency {
  private Adjacency() {
  }

  /**
   * The child frames of the frame, only those in the scope when one is given.
   */
  @NotNull
  public static int[] neighbors(int frame, @NotNull FrameTable frames, @Nullable Ancestry scope) {
    int[] result = new int[4];
    int count = 0;
    for (int child = frames.getFirstChild(frame); child != -1; child = frames.getNextSibling(child)) {
      if (scope != null && !scope.contains(child)) {
        continue;
      }
      if (count == result.length) {
        result = Arrays.copyOf(result, count * 2);
      }
      result[count++] = child;
    }
    return Arrays.copyOf(result, count);
  }
}
