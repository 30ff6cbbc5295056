/*
 * Stores two sets of per-frame long values for allocation measures: a list indexed by frameId, and
 * a map from an int key to arrays indexed by frameId. Both are swapped together through update.
 * Lookups return 0 where no data exists. The session-taking overloads ignore the session and
 * answer from the same stored data.
 */
package com.alvero.g.allocation;

import collections.primitive.IntKeyMap;
import collections.primitive.LongList;

import com.alvero.annotations.NotNull;
import com.alvero.method.Measure;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.ProfilingSession;
import com.alvero.util.LongArray;

/**
 * Base class for per-object allocation measures.
 * Supports per-thread values.
 */
public abstract class AbstractAllocationMetric extends Measure {
  /**
   * One value for every frameId in call graph. Interpretation is up to subclasses.
   */
  @NotNull private LongList values;
  /**
   * Contains per-thread values per frameId.
   */
  @NotNull private IntKeyMap<LongArray> perTypeValues;

  public AbstractAllocationMetric(@NotNull LongList newValues,
      @NotNull IntKeyMap<LongArray> newPerTypeValues) {
    values = newValues;
    perTypeValues = newPerTypeValues;
  }

  public @NotNull LongList getValues() {
    final LongList l = values;
    if (l == null) throw new IllegalStateException("Method must not return null");
    return l;
  }

  public @NotNull IntKeyMap<LongArray> getPerTypeValues() {
    final IntKeyMap<LongArray> m = perTypeValues;
    if (m == null) throw new IllegalStateException("Method must not return null");
    return m;
  }

  /**
   * @param newValues          updated array
   * @param newPerTypeValues updated per-thread arrays
   */
  public void update(@NotNull LongList newValues,
      @NotNull IntKeyMap<LongArray> newPerTypeValues) {
    // Both references are replaced together, and the given objects are stored as is, so later
    // changes by the caller show through here.
    values = newValues;
    perTypeValues = newPerTypeValues;
  }

  @Override
  public long getValue(int frameId) {
    // Frames past the list's end read as 0; with 4 values, getValue(7) gives 0 rather than
    // failing.
    return frameId < values.size() ? values.get(frameId) : 0L;
  }

  @Override
  public long getValueForSession(@NotNull ProfilingSession ps, int frameId) {
    return getValue(frameId);
  }

  @Override
  public final long getValueForNode(@NotNull FinalizerInfo ti, int frameId) {
    // The array is chosen by ti.id, and a key with no array yields 0 for every frame.
    final LongArray l = perTypeValues.get(ti.id);
    return l != null ? l.get(frameId) : 0L;
  }

  @Override
  public long getValueForNodeInSession(@NotNull ProfilingSession ps, @NotNull FinalizerInfo ti, int frameId) {
    return getValueForNode(ti, frameId);
  }
}
