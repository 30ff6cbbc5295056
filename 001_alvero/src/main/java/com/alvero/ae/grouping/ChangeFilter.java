package com.alvero.ae.grouping;

import com.alvero.method.ProfilingSession;

import io.reactivex.rxjava3.functions.Predicate;

// Lets a value through only when one of its two indices differs from the last value seen.
public final class ChangeFilter implements Predicate {
  /**
   * Both start at -1, so the first value passes unless both its indices are -1. The state is per
   * instance, so one filter serves one stream.
   */
  private int lastFirstIndex = -1;
  private int lastSecondIndex = -1;

  public boolean accept(final ProfilingSession frame) {
    final int newFirstIndex = frame.getFirst().getIndex();
    final int newSecondIndex = frame.getSecond().getIndex();
    if (lastFirstIndex == newFirstIndex && lastSecondIndex == newSecondIndex) {
      return false;
    }
    else {
      lastFirstIndex = newFirstIndex;
      lastSecondIndex = newSecondIndex;
      return true;
    }
  }

  @Override
  public boolean test(final Object o) {
    // Anything that is not a ProfilingSession fails the cast.
    return accept((ProfilingSession)o);
  }
}
