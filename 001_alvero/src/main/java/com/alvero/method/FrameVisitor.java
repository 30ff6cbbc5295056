package com.alvero.method;

import com.alvero.annotations.NotNull;

import java.util.ArrayDeque;

/**
 * Visits the frames of a table children first: every frame after all of its children, the root
 * last. Returning false from {@link #visit} stops the walk.
 */
public abstract class FrameVisitor {
  @NotNull private final FrameTable frames;

  protected FrameVisitor(@NotNull FrameTable frames) {
    this.frames = frames;
  }

  public abstract boolean visit(int frame);

  public void run() {
    ArrayDeque<int[]> stack = new ArrayDeque<>();
    stack.push(new int[] {0, frames.getFirstChild(0)});
    while (!stack.isEmpty()) {
      int[] top = stack.peek();
      if (top[1] != -1) {
        int child = top[1];
        top[1] = frames.getNextSibling(child);
        stack.push(new int[] {child, frames.getFirstChild(child)});
      } else {
        stack.pop();
        if (!visit(top[0])) {
          return;
        }
      }
    }
  }
}
