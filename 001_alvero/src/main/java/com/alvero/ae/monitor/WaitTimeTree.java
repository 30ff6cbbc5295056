/*
 * Measure for monitor wait time. It starts with an empty per-frame array and thread map that
 * MonitorTreeBuilder fills, names its column in milliseconds, and reports itself as default.
 */
package com.alvero.ae.monitor;

import collections.primitive.IntKeyMap;
import com.alvero.util.LongArray;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.AbstractAllocationMetric;

final class WaitTimeTree extends AbstractAllocationMetric {
  public WaitTimeTree() {
    super(new LongArray(), new IntKeyMap());
  }

  /**
   * Divisor reported for this measure's unit. A raw total of 5,000,000 divided by it gives 5,
   * matching the "(ms)" in the name.
   */
  @Override
  public long getUnitDivisor() {
    return 1000000;
  }

  @NotNull
  public static String waitTimeName() {
    return "Wait time (ms)";
  }

  @NotNull
  @Override
  public String getName() {
    return waitTimeName();
  }

  @NotNull
  public static String monitorWaitTimeName() {
    return "Monitor wait time";
  }

  @NotNull
  @Override
  public String getDescription() {
    return monitorWaitTimeName();
  }

  @Override
  public boolean isDefault() {
    return true;
  }
}
