/*
 * A source point plus an own flag, with a mutable list of child nodes; two nodes are equal when
 * both the point and the flag match.
 */
package com.alvero.g.allocation;

import com.alvero.ae.calltree.SourcePoint;
import com.alvero.annotations.NotNull;
import com.alvero.util.Comparisons;

import java.util.ArrayList;

/**
 * Tree node (that may have children).
 */
public final class TreeNode implements DescribedItem {

  public TreeNode(@NotNull SourcePoint node, boolean own) {
    this.node = node;
    this.own = own;
  }

  public final @NotNull SourcePoint getNode() {
    final SourcePoint r = node;
    if (r == null) throw new IllegalStateException("Method must not return null");
    return r;
  }
  public boolean isOwn() {
    return own;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    TreeNode treeNode = (TreeNode)o;

    if (own != treeNode.own) return false;
    if (!node.equals(treeNode.node)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = node.hashCode();
    // Mixes the flag into the point's hash so the hash agrees with equals.
    result = Comparisons.combineHash(result, (own ? 1 : 0));
    return result;
  }

  /**
   * Not part of equals or hashCode, so nodes with different children still compare equal; the list
   * is public and filled by callers.
   */
  public final ArrayList<TreeNode> children = new ArrayList<TreeNode>();
  @NotNull private final SourcePoint node;
  private final boolean own;
}
