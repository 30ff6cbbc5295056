package com.alvero.util;

public final class Comparisons {
  private Comparisons() {
  }

  public static int roundToInt(double value) {
    return (int) Math.round(value);
  }
}
