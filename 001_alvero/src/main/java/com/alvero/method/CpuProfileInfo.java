package com.alvero.method;

import com.alvero.annotations.NotNull;

/**
 * How a call graph's CPU data was taken: the nested-call times it holds, and whether its counts
 * are exact.
 */
public final class CpuProfileInfo {
  @NotNull public final OverlapTable overlaps = new OverlapTable();
  private volatile boolean accurate;

  /**
   * True when every invocation was counted, so a time without a count is not raised to one.
   */
  public boolean isAccurate() {
    return accurate;
  }

  public void setAccurate(boolean accurate) {
    this.accurate = accurate;
  }
}
