/*
 * Builds each statistic, histogram, breakdown and web application aggregate lazily, for the
 * all-objects and strongly reachable sets, and then keeps it. Every getter is synchronized on the
 * cache, so each result is built at most once and all callers get the same instance. A caller
 * arriving while another caller computes waits for it.
 */
package com.alvero.help.views.summary;

import com.alvero.annotations.NotNull;
import com.alvero.method.sets.ObjectBitSet;

/**
 * The aggregates of the all-objects and the strongly reachable sets, each computed on first use.
 */
public final class ResultCache {
  @NotNull
  private final ObjectBitSet all;
  @NotNull
  private final ObjectBitSet strong;
  /**
   * A null field means the result is not computed yet; once set, it is never replaced.
   */
  private ObjectSetStats allStats;
  private ObjectSetStats strongStats;
  private ObjectSetHistogram allHistogram;
  private ObjectSetHistogram strongHistogram;
  private ObjectSetBreakdown allBreakdown;
  private ObjectSetBreakdown strongBreakdown;
  private WebAppAggregate allWebApps;
  private WebAppAggregate strongWebApps;

  /**
   * Both set references are stored as passed in, and each result reflects its set as it is when
   * that getter first runs.
   */
  public ResultCache(@NotNull ObjectBitSet all, @NotNull ObjectBitSet strong) {
    this.all = all;
    this.strong = strong;
  }

  @NotNull
  public synchronized ObjectSetStats getAllStats() {
    // The first call walks the whole set; later calls return the stored object.
    if (allStats == null) allStats = new ObjectSetStats(all);
    return allStats;
  }

  @NotNull
  public synchronized ObjectSetStats getStrongStats() {
    if (strongStats == null) strongStats = new ObjectSetStats(strong);
    return strongStats;
  }

  @NotNull
  public synchronized ObjectSetHistogram getAllHistogram() {
    if (allHistogram == null) allHistogram = new ObjectSetHistogram(all);
    return allHistogram;
  }

  @NotNull
  public synchronized ObjectSetHistogram getStrongHistogram() {
    if (strongHistogram == null) strongHistogram = new ObjectSetHistogram(strong);
    return strongHistogram;
  }

  @NotNull
  public synchronized ObjectSetBreakdown getAllBreakdown() {
    if (allBreakdown == null) allBreakdown = new ObjectSetBreakdown(all);
    return allBreakdown;
  }

  @NotNull
  public synchronized ObjectSetBreakdown getStrongBreakdown() {
    if (strongBreakdown == null) strongBreakdown = new ObjectSetBreakdown(strong);
    return strongBreakdown;
  }

  @NotNull
  public synchronized WebAppAggregate getAllWebAppAggregate() {
    if (allWebApps == null) allWebApps = new WebAppAggregate(all);
    return allWebApps;
  }

  @NotNull
  public synchronized WebAppAggregate getStrongWebAppAggregate() {
    if (strongWebApps == null) strongWebApps = new WebAppAggregate(strong);
    return strongWebApps;
  }
}
