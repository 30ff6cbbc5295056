package com.alvero.ui.counters;

/**
 * The values that counter records hold, as shown.
 */
public final class CounterValues {
  private CounterValues() {
  }

  public static double absoluteValue(long value) {
    return value;
  }

  /**
   * A call counter's summed duration, in nanoseconds.
   */
  public static double durationValue(long sumDuration) {
    return sumDuration;
  }
}
