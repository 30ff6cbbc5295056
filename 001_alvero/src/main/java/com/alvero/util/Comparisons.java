/*
 * Small shared helpers: a null-first comparison, hashing, rounding, stubs that do nothing or
 * throw, and a sleep that keeps the interrupt.
 */
package com.alvero.util;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.util.Objects;
import java.util.function.Predicate;

public final class Comparisons {
  private Comparisons() {
  }

  public static int compare(long value1, long value2) {
    return Long.compare(value1, value2);
  }

  /** Natural order; null comes first. */
  public static <T extends Comparable<? super T>> int compare(@Nullable T value1, @Nullable T value2) {
    // If either value is null: two nulls give 0, null against a value gives -1, and a value
    // against null gives 1. Otherwise compareTo decides.
    if (value1 == null || value2 == null) return value1 == null ? (value2 == null ? 0 : -1) : 1;
    return value1.compareTo(value2);
  }

  public static int hash(@Nullable Object... values) {
    return Objects.hash(values);
  }

  public static int combineHash(int hash, int value) {
    // One step of the usual 31-multiplier hash, e.g. combineHash(1, 2) is 33; int overflow wraps
    // silently.
    return 31 * hash + value;
  }

  public static int roundToInt(double value) {
    return (int) Math.round(value);
  }

  public static <T> @NotNull Predicate<T> acceptAll() {
    return value -> true;
  }

  public static void noOp() {
  }

  public static void unsupported() {
    throw new UnsupportedOperationException();
  }

  public static void sleepQuietly(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so the caller can still see the interruption.
      Thread.currentThread().interrupt();
    }
  }
}
