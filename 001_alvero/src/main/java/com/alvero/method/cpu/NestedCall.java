package com.alvero.method.cpu;

/**
 * A call made from a method, with the time it took in microseconds.
 */
public final class NestedCall {
  public final long time;

  public NestedCall(long time) {
    this.time = time;
  }
}
