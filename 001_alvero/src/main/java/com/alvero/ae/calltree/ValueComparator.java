/*
 * Orders tree nodes by the long stored at one fixed index of each row's values array.
 */
package com.alvero.ae.calltree;

import com.alvero.util.Comparisons;

import java.util.Comparator;

import static com.alvero.contract.Assertions.fail;

final class ValueComparator implements Comparator {
  private final int index;

  public ValueComparator(int index) {
    // Negative indexes are rejected when the comparator is built.
    if (index < 0) fail();
    this.index = index;
  }

  public int compareValues(TreeNode r1, TreeNode r2) {
    // Nodes that are not rows count as Long.MIN_VALUE, so they sort before every row in ascending
    // order and tie only with rows that hold that value.
    long t1 = r1 instanceof TreeRowData ? ((TreeRowData) r1).values[index] : Long.MIN_VALUE;
    long t2 = r2 instanceof TreeRowData ? ((TreeRowData) r2).values[index] : Long.MIN_VALUE;
    return Comparisons.compare(t1, t2);
  }

  @Override
  public int compare(Object v1, Object v2) {
    return compareValues((TreeNode) v1, (TreeNode) v2);
  }
}
