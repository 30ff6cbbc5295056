package com.alvero.ui.flamegraph;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.tree.TreeLimits;
import com.alvero.ui.tree.TreeModelBase;

import java.util.Comparator;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

/**
 * Turns a tree model into flame-graph bars: a row the predicate admits weighs what the weight
 * function gives, any other row what its children weigh together.
 */
public final class FlameGraphAdapter<T> {
  @NotNull private final TreeModelBase<T> model;
  @NotNull private final ToLongFunction<T> weight;
  @NotNull private final Predicate<T> weighted;
  @Nullable private Comparator<FlameGraphNode> comparator;

  public FlameGraphAdapter(@NotNull TreeModelBase<T> model, @NotNull ToLongFunction<T> weight,
                           @NotNull Predicate<T> weighted) {
    this.model = model;
    this.weight = weight;
    this.weighted = weighted;
  }

  /**
   * Runs each time the model's rows change.
   */
  public void addChangeListener(@NotNull Runnable listener) {
    model.addListener(new TreeModelBase.Listener() {
      @Override
      public void treeReloaded() {
        listener.run();
      }

      @Override
      public void nodeChanged(@NotNull Object node) {
        listener.run();
      }
    });
  }

  /**
   * The order of sibling bars, left to right.
   */
  public void setComparator(@Nullable Comparator<FlameGraphNode> comparator) {
    this.comparator = comparator;
  }

  /**
   * The bars of the model's rows now, under one root; null when the model has no rows.
   */
  @Nullable
  public FlameGraphNode build() {
    T[] roots = model.getNodes();
    if (roots.length == 0) {
      return null;
    }
    FlameGraphNode root;
    if (roots.length == 1) {
      root = build(roots[0], null);
    } else {
      root = new FlameGraphNode("", null, 0);
      for (T row : roots) {
        addChild(root, build(row, root));
      }
    }
    place(root, 0);
    return root;
  }

  /**
   * A row the predicate admits weighs its own weight, any other row what its bars weigh.
   */
  @NotNull
  private FlameGraphNode build(@NotNull T row, @Nullable FlameGraphNode parent) {
    boolean ownWeight = weighted.test(row);
    FlameGraphNode node = new FlameGraphNode(row, parent, ownWeight ? weight.applyAsLong(row) : 0);
    if (node.depth + 1 < TreeLimits.MAX_DEPTH) {
      for (T child : model.childrenOf(row)) {
        FlameGraphNode bar = build(child, node);
        if (bar.weight > 0) {
          node.children.add(bar);
          if (!ownWeight) {
            node.weight += bar.weight;
          }
        }
      }
    }
    return node;
  }

  private static void addChild(@NotNull FlameGraphNode parent, @NotNull FlameGraphNode child) {
    if (child.weight > 0) {
      parent.children.add(child);
      parent.weight += child.weight;
    }
  }

  private void place(@NotNull FlameGraphNode node, long offset) {
    node.offset = offset;
    if (comparator != null) {
      node.children.sort(comparator);
    }
    long next = offset;
    for (FlameGraphNode child : node.children) {
      place(child, next);
      next += child.weight;
    }
  }
}
