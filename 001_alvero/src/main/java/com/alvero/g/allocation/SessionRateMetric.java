/*
 * Presents another allocation metric as a rate over time. Values are taken unchanged from the
 * source metric. The session's duration, read from the call graph by updateFromSession, is
 * supplied separately as the unit divisor. The rate therefore follows later updates of the source
 * without further calls, while the divisor changes only when updateFromSession runs again.
 */
package com.alvero.g.allocation;

import com.alvero.annotations.NotNull;
import com.alvero.method.Measure;
import com.alvero.method.CallGraph;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.ProfilingSession;

/**
 * Number of sizeof / window size.
 * This is average sizeof rate.
 */
public final class SessionRateMetric extends Measure {
  /**
   * The metric whose values are shown; it is held by reference, so its updates show here.
   */
  @NotNull private final AbstractAllocationMetric source;
  @NotNull private final AllocationMode mode;

  /** Divisor */
  private long divisor;

  public SessionRateMetric(@NotNull AbstractAllocationMetric source, @NotNull AllocationMode mode) {
    this.source = source;
    this.mode = mode;
  }

  public void updateFromSession(@NotNull final CallGraph cg) {
    // At least 1, so a zero-length session gives a divisor of 1 rather than 0, while a duration of
    // 5000 gives 5000.
    divisor = Math.max(1, cg.getDuration());
  }

  @Override
  public long getUnitDivisor() {
    return divisor;
  }

  @Override
  public long getValue(int frameId) {
    return source.getValue(frameId);
  }

  @Override
  public long getValueForSession(@NotNull ProfilingSession ps, int frameId) {
    return getValue(frameId);
  }

  @Override
  public long getValueForNode(@NotNull FinalizerInfo ti, int frameId) {
    // Per-key lookups also go to the source, with the same divisor reported for them.
    return source.getValueForNode(ti, frameId);
  }

  @Override
  public long getValueForNodeInSession(@NotNull ProfilingSession ps, @NotNull FinalizerInfo ti, int frameId) {
    return getValueForNode(ti, frameId);
  }

  public static @NotNull String nameOf(final AllocationMode mode) {
    switch (mode) {
      case ALVERO: return "Objects / sec";
      case JFR: return "Samples / sec";
    }
    throw new MatchException(null, null);
  }

  @Override
  public @NotNull String getName() {
    return nameOf(mode);
  }

  @Override
  public boolean isAdditive() {
    return false;
  }

  public static @NotNull String descriptionOf(final AllocationMode mode) {
    switch (mode) {
      case ALVERO : return "Average number of objects created per second during this allocation profiling session\n" +
                            "(i.e. the number of objects divided by the session duration)";
      case JFR     : return "Average number of object allocation samples per second";
    }
    throw new MatchException(null, null);
  }

  @Override
  public @NotNull String getDescription() {
    return descriptionOf(mode);
  }
}
