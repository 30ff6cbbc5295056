package com.alvero.method.sets;

import com.alvero.annotations.NotNull;

/**
 * Walks the set bits of a bit set in ascending order.
 */
public final class BitSetIterator {
  private final long[] words;
  private final int to;
  private int next;

  BitSetIterator(@NotNull long[] words, int from, int to) {
    this.words = words;
    this.to = to;
    next = BitSetView.nextSetBit(words, from, to);
  }

  public boolean hasNext() {
    return next >= 0;
  }

  public int next() {
    int result = next;
    next = BitSetView.nextSetBit(words, result + 1, to);
    return result;
  }
}
