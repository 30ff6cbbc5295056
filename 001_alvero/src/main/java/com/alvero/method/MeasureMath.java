/*
 * Derives a measure from two others: each of the four value lookups asks both measures for the
 * same frame, session or thread, multiplies the numerator's value by getMultiplier and divides by
 * the denominator's value. Subclasses give the name, description and decimals, and the kind
 * reports AVERAGE.
 */
package com.alvero.method;

import com.alvero.annotations.NotNull;

/**
 * A measure computed from two others: numerator times 10^decimals over denominator, such as an
 * average time per invocation.
 */
public abstract class MeasureMath extends Measure {
  @NotNull public final Measure numerator;
  @NotNull public final Measure denominator;

  protected MeasureMath(@NotNull Measure numerator, @NotNull Measure denominator) {
    this.numerator = numerator;
    this.denominator = denominator;
  }

  /**
   * How many decimal places the quotient keeps.
   */
  public int getDecimals() {
    return 0;
  }

  /**
   * 10 to the power of getDecimals: with 2 decimals it is 100, so a numerator of 7 over a
   * denominator of 3 gives 700 / 3 = 233, read as 2.33.
   */
  public long getMultiplier() {
    long result = 1;
    for (int i = 0; i < getDecimals(); i++) {
      result *= 10;
    }
    return result;
  }

  /**
   * 0 for a zero denominator.
   */
  public static long divide(long numerator, long denominator) {
    // Integer division truncates toward zero, and the zero check keeps a zero denominator from
    // throwing ArithmeticException.
    return denominator == 0 ? 0 : numerator / denominator;
  }

  @Override
  public long getValue(int frame) {
    return divide(numerator.getValue(frame) * getMultiplier(), denominator.getValue(frame));
  }

  @Override
  public long getValueForSession(@NotNull ProfilingSession session, int frame) {
    return divide(numerator.getValueForSession(session, frame) * getMultiplier(),
        denominator.getValueForSession(session, frame));
  }

  @Override
  public long getValueForNode(@NotNull FinalizerInfo thread, int frame) {
    return divide(numerator.getValueForNode(thread, frame) * getMultiplier(),
        denominator.getValueForNode(thread, frame));
  }

  @Override
  public long getValueForNodeInSession(@NotNull ProfilingSession session, @NotNull FinalizerInfo thread, int frame) {
    return divide(numerator.getValueForNodeInSession(session, thread, frame) * getMultiplier(),
        denominator.getValueForNodeInSession(session, thread, frame));
  }

  @NotNull
  @Override
  public Kind getKind() {
    return Kind.AVERAGE;
  }
}
