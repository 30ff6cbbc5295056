/*
 * Defines a column built from a time column and an invocation count column, both handed to
 * MeasureMath, and fixes how it is displayed: one decimal place, a unit divisor of 1000 and values
 * formatted as is.
 */
package com.alvero.method.cpu;

import com.alvero.annotations.NotNull;
import com.alvero.help.ValueFormat;
import com.alvero.method.MeasureMath;

public final class AverageTimeColumn extends MeasureMath {
  public AverageTimeColumn(@NotNull TimeColumn totalTime, @NotNull InvocationCountColumn invocationCount) {
    super(totalTime, invocationCount);
  }

  @Override
  public int getDecimals() {
    return 1;
  }

  @Override
  public long getUnitDivisor() {
    return 1000;
  }

  @NotNull
  @Override
  public ValueFormat getValueFormat() {
    return ValueFormat.VALUE_AS_IS;
  }

  @NotNull
  @Override
  public String getName() {
    return "Avg. Time (ms)";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "Average per invocation time spent in the method including time spent in subcalls";
  }
}
