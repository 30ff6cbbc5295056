package com.alvero.util;

/** Measures the time since it was created; toString gives it, e.g. "12 ms". */
public final class Stopwatch {
  private final long startNs = System.nanoTime();

  @Override
  public String toString() {
    return (System.nanoTime() - startNs) / 1_000_000 + " ms";
  }
}
