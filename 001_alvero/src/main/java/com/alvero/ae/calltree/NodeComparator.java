/*
 * Orders call-tree rows first by a kind rank that comes from the row class or from the row's data
 * object, then, within one kind, by a rule specific to that kind. The class implements the raw
 * Comparator interface, so compare casts both arguments to TreeNode2 and forwards them to
 * compareNodes. The AppModel snapshot is used only to resolve method ids for MethodRef rows.
 */
package com.alvero.ae.calltree;

import com.alvero.annotations.NotNull;
import com.alvero.method.AppModel;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.MethodInfo;
import com.alvero.method.MethodRef;
import com.alvero.model.naming.NameRef;
import com.alvero.ui.nodes.GroupNode;
import com.alvero.util.Comparisons;
import com.alvero.util.IllegalIndexException;

import java.util.Comparator;

final class NodeComparator implements Comparator {
  @NotNull
  private final AppModel snapshot;

  public NodeComparator(@NotNull AppModel snapshot) {
    if (snapshot == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    this.snapshot = snapshot;
  }

  // sort rank of a node kind; nodes of different kinds are ordered by it
  private static int kindOf(TreeNode2 node) {
      if (node instanceof DescribedText) {
          return 5;
      }
      if (node instanceof MethodInfo) {
          return 6;
      }
      // A node that is neither DescribedText nor MethodInfo must be a TreeRowData, or this cast
      // throws ClassCastException. Its data object then picks the rank, so a MethodRef gives 1,
      // and any unlisted data type throws IllegalIndexException.
      final TreeRowData element = (TreeRowData) node;
      Object data = element.data;
      return switch (data) {
          case FinalizerInfo finalizer -> 0;
          case MethodRef ref -> 1;
          case NameRef nameRef -> 2;
          case GroupNode group -> 3;
          case SourcePoint point -> 4;
          default -> throw new IllegalIndexException(data);
      };
  }

  public int compareNodes(TreeNode2 node1, TreeNode2 node2) {
    int kind1 = kindOf(node1);
    int kind2 = kindOf(node2);
    // Rows of different kinds never reach the per-kind rules below; for example, a MethodRef row
    // (rank 1) always sorts before a SourcePoint row (rank 4).
    if (kind1 != kind2) {
      return Comparisons.compare(kind1, kind2);
    }
    // All text rows compare equal.
    if (node1 instanceof DescribedText) {
      return 0;
    }
    // From here on both nodes share one rank, which is why casting node2 to node1's type is valid.
    if (node1 instanceof MethodInfo) {
      return ((MethodInfo) node1).compareByClassAndName((MethodInfo) node2);
    }

    TreeRowData e1 = (TreeRowData)node1;
    TreeRowData e2 = (TreeRowData)node2;
    Object data1 = e1.data;
    Object data2 = e2.data;

    if (kind1 == 0) {
      return ((FinalizerInfo) data1).compareTo((FinalizerInfo) data2);
    }

    if (kind1 == 1) {
      int methodId1 = ((MethodRef) data1).getMethodId();
      int methodId2 = ((MethodRef) data2).getMethodId();
      // Both ids are resolved through the snapshot's session, and the resulting MethodInfo objects
      // are compared by class and name, so the numeric order of the ids plays no part.
      return snapshot.getSession().getFrameMethod(methodId1).compareByClassAndName(snapshot.getSession().getFrameMethod(methodId2));
    }
    if (kind1 == 2) {
      NameRef ref1 = (NameRef) data1;
      NameRef ref2 = (NameRef) data2;
      // Plain String ordering, so it is case-sensitive and lexicographic.
      return ref1.name.compareTo(ref2.name);
    }
    // Group rows (rank 3) compare equal, so they keep their existing order.
    if (kind1 == 3) {
      return 0;
    }
    if (kind1 == 4) {
      return ((SourcePoint) data1).compareOrder((SourcePoint) data2);
    }
    // kindOf yields only ranks 0 to 6, and ranks 5 and 6 return earlier, so no rank reaches this
    // line.
    throw new IllegalIndexException(kind1);
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareNodes((TreeNode2) o1, (TreeNode2) o2);
  }
}
