package com.alvero.method;

import com.alvero.annotations.NotNull;

import java.util.ArrayDeque;

/**
 * Visits a frame and its descendants, parents before children. Returning false from
 * {@link #visitFrame} skips the frame's children.
 */
public abstract class Visitor {
  @NotNull private final FrameTable frames;

  protected Visitor(@NotNull FrameTable frames) {
    this.frames = frames;
  }

  public abstract boolean visitFrame(int frame);

  public void walkFrom(int frame) {
    ArrayDeque<Integer> pending = new ArrayDeque<>();
    pending.push(frame);
    while (!pending.isEmpty()) {
      int current = pending.pop();
      if (visitFrame(current)) {
        for (int child = frames.getFirstChild(current); child != -1; child = frames.getNextSibling(child)) {
          pending.push(child);
        }
      }
    }
  }
}
