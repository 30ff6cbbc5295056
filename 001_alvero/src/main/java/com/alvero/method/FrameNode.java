package com.alvero.method;

/**
 * A call-tree row that stands for a frame of the frame table.
 */
public interface FrameNode {
  int getId();

  boolean isRootNode();
}
