package com.alvero.method;

import com.alvero.annotations.NotNull;

/**
 * The own part of a measure of a given session: a frame's value less the values of the method
 * calls below it. It has values only for a session it is given.
 */
public final class SessionWeightCalculator extends WeightCalculator {
  public SessionWeightCalculator(@NotNull Measure measure, @NotNull String name, @NotNull String description) {
    super(measure, name, description);
  }

  @Override
  public long getValue(int frame) {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getValueForNode(@NotNull FinalizerInfo thread, int frame) {
    throw new UnsupportedOperationException();
  }
}
