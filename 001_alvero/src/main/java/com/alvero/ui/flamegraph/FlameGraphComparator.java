/*
 * Sorts sibling bars by ascending weight. Passed to FlameGraphAdapter.setComparator, it gives the
 * lightest bar the leftmost offset.
 */
package com.alvero.ui.flamegraph;

import com.alvero.annotations.NotNull;

import java.util.Comparator;

/**
 * Orders sibling bars by weight, the lightest first.
 */
public final class FlameGraphComparator implements Comparator<FlameGraphNode> {
  public FlameGraphComparator(@NotNull FlameGraphAdapter<?> adapter) {
  }

  @Override
  public int compare(@NotNull FlameGraphNode o1, @NotNull FlameGraphNode o2) {
    return Long.compare(o1.weight, o2.weight);
  }
}
