/*
 * Static guards that send a false condition, the wrong thread, or a null or empty array to fail();
 * copyOf checks the elements before copying.
 */
package com.alvero.contract;

import com.alvero.util.logging.Log;

import javax.swing.SwingUtilities;
import java.util.Arrays;
import java.util.Objects;

/**
 * Checks of the program's own invariants. A failed check throws IllegalStateException, except
 * reportFailure, which only logs.
 */
public final class Assertions {
  private Assertions() {
  }

  public static void fail() {
    throw new IllegalStateException("Assertion failed");
  }

  public static void unreachable() {
    throw new IllegalStateException("Unreachable code reached");
  }

  /**
   * Builds a new exception only to give the log a stack trace, then returns normally.
   */
  public static void reportFailure() {
    Log.error("Assertion failed", new IllegalStateException("Assertion failed"));
  }

  public static void check(boolean condition) {
    if (!condition) fail();
  }

  public static void assertEquals(@Nullable2 Object expected, @Nullable2 Object actual) {
    if (!Objects.equals(expected, actual)) fail();
  }

  public static void checkEdt() {
    if (!SwingUtilities.isEventDispatchThread()) fail();
  }

  public static void assertBackground() {
    if (SwingUtilities.isEventDispatchThread()) fail();
  }

  public static void assertNotEmpty(@Nullable2 Object[] array) {
    if (array == null || array.length == 0) fail();
  }

  public static void checkNotNullElements(@Nullable2 Object[] array) {
    // fail() throws, so a null array never reaches the loop below.
    if (array == null) fail();
    for (Object element : array) {
      if (element == null) fail();
    }
  }

  /**
   * The copy is shallow; a null array or a null element throws IllegalStateException before
   * anything is copied.
   */
  public static <T> T[] copyOf(T[] array) {
    checkNotNullElements(array);
    return Arrays.copyOf(array, array.length);
  }
}
