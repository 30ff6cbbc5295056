package com.alvero.method;

import com.alvero.annotations.NotNull;

import java.util.function.IntPredicate;

/**
 * The indexes from 0 up to an end that a test accepts, in ascending order.
 */
public final class IndexIterator {
  private final int end;
  @NotNull private final IntPredicate accepted;
  private int next;

  public IndexIterator(int end, @NotNull IntPredicate accepted) {
    this.end = end;
    this.accepted = accepted;
    this.next = find(0);
  }

  public boolean hasNext() {
    return next < end;
  }

  public int nextIndex() {
    int result = next;
    next = find(next + 1);
    return result;
  }

  private int find(int from) {
    int index = from;
    while (index < end && !accepted.test(index)) {
      index++;
    }
    return index;
  }
}
