package com.alvero.util;

import com.alvero.annotations.NotNull;

import java.util.Arrays;
import java.util.Objects;

public final class CollectionUtils {
  public static final char[] EMPTY_CHAR_ARRAY = new char[0];
  public static final int[] EMPTY_INT_ARRAY = new int[0];
  public static final long[] EMPTY_LONG_ARRAY = new long[0];

  public interface IntComparator {
    int compare(int value1, int value2);
  }

  private CollectionUtils() {
  }

  /** A copy of the array without its null elements. */
  public static <T> T @NotNull [] withoutNulls(T @NotNull [] array) {
    return Arrays.stream(array).filter(Objects::nonNull).toArray(n -> Arrays.copyOf(array, n));
  }

  /** A map key that is equal for arrays of equal content. */
  public static @NotNull Object toKey(long @NotNull [] values) {
    return Arrays.stream(values).boxed().toList();
  }

  /** Sorts array[from, to) by the comparator. */
  public static void quickSort(int @NotNull [] array, int from, int to, @NotNull IntComparator comparator) {
    Integer[] boxed = new Integer[to - from];
    for (int i = from; i < to; i++) boxed[i - from] = array[i];
    Arrays.sort(boxed, comparator::compare);
    for (int i = from; i < to; i++) array[i] = boxed[i - from];
  }
}
