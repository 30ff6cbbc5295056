package com.alvero.ui.tree;

public final class TreeLimits {
  /**
   * The deepest level a tree table expands to and a call path is followed to.
   */
  public static final int MAX_DEPTH = 1000;

  private TreeLimits() {
  }
}
