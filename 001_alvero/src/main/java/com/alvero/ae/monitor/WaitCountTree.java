/*
 * Measure for monitor wait counts. It starts with an empty per-frame array and thread map that
 * MonitorTreeBuilder fills, supplies its column name and description, and reports itself as
 * default.
 */
package com.alvero.ae.monitor;

import collections.primitive.IntKeyMap;
import com.alvero.util.LongArray;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.AbstractAllocationMetric;

final class WaitCountTree extends AbstractAllocationMetric {

  public WaitCountTree() {
    super(new LongArray(), new IntKeyMap());
  }

  @NotNull
  public static String waitCountName() {
    return "Wait count";
  }

  @NotNull
  @Override
  public String getName() {
    return waitCountName();
  }

  @NotNull
  public static String monitorWaitCountName() {
    return "Monitor wait count";
  }

  @NotNull
  @Override
  public String getDescription() {
    return monitorWaitCountName();
  }

  @Override
  public boolean isDefault() {
    return true;
  }
}
