/*
 * One table row: its data object, the thread it belongs to or null, and one value per measure in
 * column order.
 */
package com.alvero.ae.calltree;

import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.method.AllocationPoint;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.monitor.MonitorPoint;

public final class TreeRowData implements TreeNode {
  @NotNull public static final TreeRowData[] NO_ROWS = new TreeRowData[0];

  @NotNull public final Object data;
  @Nullable2
  public final FinalizerInfo owner;
  @NotNull final long[] values;

  private TreeRowData(@Nullable2 FinalizerInfo owner, @NotNull Object data, @NotNull long[] values) {
    // Every row needs at least one value; an empty array fails the assertion.
    if (values.length <= 0) {
      Assertions.fail();
    }
    this.owner = owner;
    this.data = data;
    this.values = values;
  }

  public TreeRowData(@NotNull FinalizerInfo finalizer, long[] values) {
    // A thread row is its own owner, so its data is the FinalizerInfo itself, which
    // CallTreeModel.getChildNodes checks for.
    this(finalizer, finalizer, values);
  }

  public TreeRowData(@NotNull FinalizerInfo owner, AllocationPoint allocationPoint, long[] values) {
    // The Object cast selects the private constructor over the public overloads.
    this(owner, (Object)allocationPoint, values);
  }

  public TreeRowData(@Nullable2 FinalizerInfo owner, MonitorPoint syncMonitorPoint, long[] values) {
    this(owner, (Object)syncMonitorPoint, values);
  }

  public TreeRowData(AllocationPoint allocationPoint, long[] values) {
    this((FinalizerInfo)null, (Object)allocationPoint, values);
  }

  public TreeRowData(@NotNull SourcePoint point) {
    // The row keeps the point's own values array.
    this(null, point, point.values);
  }

  @Override
  public String toString() {
    return "RowData@" + Integer.toHexString(hashCode()) + "{" +
           "myData=" + data +
           '}';
  }
}
