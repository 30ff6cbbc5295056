/*
 * Throws an IndexOutOfBoundsException with no message on every call.
 */
package com.alvero.contracts;

public final class Checks {
  private Checks() {
  }

  public static void indexOutOfRange() {
    throw new IndexOutOfBoundsException();
  }
}
