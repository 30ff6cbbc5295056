/*
 * Walks the model's root nodes depth first, visiting each node before its children. The stopped
 * flag is reset at each walk and ends the whole walk once any visit returns false. Roots are at
 * depth 0, and children are not followed below depth TreeLimits.MAX_DEPTH.
 */
package com.alvero.help.treetable;

import com.alvero.annotations.NotNull;
import com.alvero.ui.tree.TreeLimits;
import com.alvero.ui.tree.TreeModelBase;

/**
 * Visits the nodes of a model depth first, parents before children, until visit returns false.
 */
public abstract class TreeWalker<T> {
  @NotNull private final TreeModelBase<T> model;
  private boolean stopped;

  public TreeWalker(@NotNull TreeModelBase<T> model) {
    this.model = model;
  }

  protected abstract boolean visit(@NotNull T node);

  public void walk() {
    stopped = false;
    for (T node : model.getNodes()) {
      walk(node, 0);
      if (stopped) {
        return;
      }
    }
  }

  private void walk(@NotNull T node, int depth) {
    if (!visit(node)) {
      stopped = true;
      return;
    }
    if (depth >= TreeLimits.MAX_DEPTH) {
      return;
    }
    for (T child : model.childrenOf(node)) {
      walk(child, depth + 1);
      if (stopped) {
        return;
      }
    }
  }
}
