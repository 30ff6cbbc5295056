/*
 * Forwards to Assertions.fail, so it throws IllegalStateException.
 */
package com.alvero.contract;

public final class Check {
  private Check() {
  }

  public static void fail() {
    Assertions.fail();
  }
}
