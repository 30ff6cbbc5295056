package com.alvero.ui.flamegraph;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * One bar of a flame graph: a row of the tree, its weight and where it starts within its parent.
 */
public final class FlameGraphNode {
  @NotNull private final Object value;
  @Nullable private final FlameGraphNode parent;
  @NotNull final List<FlameGraphNode> children = new ArrayList<>();
  long weight;
  final int depth;
  /**
   * The weight of the bars before this one on the same level, from the root's start.
   */
  long offset;

  FlameGraphNode(@NotNull Object value, @Nullable FlameGraphNode parent, long weight) {
    this.value = value;
    this.parent = parent;
    this.weight = weight;
    this.depth = parent == null ? 0 : parent.depth + 1;
  }

  /**
   * The tree row the bar stands for.
   */
  @NotNull
  public Object getValue() {
    return value;
  }

  @Nullable
  public FlameGraphNode getParent() {
    return parent;
  }

  public long getWeight() {
    return weight;
  }
}
