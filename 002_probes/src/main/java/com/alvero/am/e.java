package com.alvero.am;

/** Failure of an invariant inside the profiled JVM. */
public final class e {
  private e() {
  }

  public static void ayl() {
    throw new IllegalStateException("Assertion failed");
  }
}
