/*
 * Holds a fixed array of 64-bit words covering ids 0 up to the capacity; ids below from are not
 * reported by first, count or the iterator. Every mutator calls changed, which fails once the set
 * is sealed and marks the cached count as stale. first, iterator and toArray scan the words
 * through nextSetBit, and count caches its sum until the next change or validate. Native code
 * reaches the words through a handle that getHandle creates lazily and close releases; a later
 * getHandle registers a new one.
 */
package com.alvero.method.sets;

import com.alvero.annotations.NotNull;
import com.alvero.contract.Assertions;

/**
 * A bit set over the ids {@code from} (inclusive) to {@code to} (exclusive). Its words reach
 * {@link com.alvero.Natives} under a handle, given on first use and released by {@link #close()}.
 */
public class BitSetView<T> implements AutoCloseable {
  @NotNull
  protected final BitSetFactory factory;
  private final int from;
  private final int capacity;
  @NotNull
  private final long[] words;
  private long handle;
  private int count;
  private boolean sealed;

  public BitSetView(@NotNull BitSetFactory factory, int from, int to) {
    this.factory = factory;
    this.from = from;
    capacity = to;
    // The array always covers ids from 0, so it holds to bits even when from is above 0; e.g. to
    // 65 rounds up to 2 words.
    words = new long[(to + 63) >>> 6];
  }

  static int nextSetBit(@NotNull long[] words, int from, int to) {
    int word = from >>> 6;
    if (from >= to) return -1;
    // Java masks a long shift to its low six bits, so -1L << from keeps the bits at and above from
    // in its word; e.g. from 70 keeps bit 6 and up of word 1.
    long bits = words[word] & (-1L << from);
    while (true) {
      if (bits != 0) {
        int index = (word << 6) + Long.numberOfTrailingZeros(bits);
        // A bit found at or past to, which can happen in the last word, counts as none.
        return index < to ? index : -1;
      }
      if (++word == words.length) return -1;
      bits = words[word];
    }
  }

  @SuppressWarnings("unchecked")
  private T self() {
    return (T) this;
  }

  @NotNull
  @SuppressWarnings("unchecked")
  protected T newEmpty() {
    return (T) new BitSetView<T>(factory, from, capacity);
  }

  private void changed() {
    if (sealed) Assertions.fail();
    count = -1;
  }

  public final int getCapacity() {
    return capacity;
  }

  public final boolean contains(int id) {
    return id >= 0 && id < capacity && (words[id >>> 6] & (1L << id)) != 0;
  }

  public final void mark(int id) {
    changed();
    // The shift uses only the low six bits of id, selecting the bit inside word id / 64.
    words[id >>> 6] |= 1L << id;
  }

  public final void unmark(int id) {
    changed();
    words[id >>> 6] &= ~(1L << id);
  }

  public final void markAll(@NotNull int[] ids) {
    changed();
    for (int id : ids) words[id >>> 6] |= 1L << id;
  }

  @NotNull
  public final T markAll(@NotNull BitSetView<?> other) {
    changed();
    long[] otherWords = other.words;
    // Only the words both sets have are merged; the extra words of a larger other are ignored.
    for (int i = Math.min(words.length, otherWords.length) - 1; i >= 0; i--) words[i] |= otherWords[i];
    return self();
  }

  public final void unmarkAll(@NotNull BitSetView<?> other) {
    changed();
    long[] otherWords = other.words;
    for (int i = Math.min(words.length, otherWords.length) - 1; i >= 0; i--) words[i] &= ~otherWords[i];
  }

  @NotNull
  public final T intersect(@NotNull BitSetView<?> other) {
    changed();
    long[] otherWords = other.words;
    // Words past other's length are cleared, as other holds no ids there.
    for (int i = 0; i < words.length; i++) words[i] &= i < otherWords.length ? otherWords[i] : 0;
    return self();
  }

  /**
   * Flips every id from {@code from} up to the capacity.
   */
  @NotNull
  public final T invert() {
    changed();
    for (int i = 0; i < words.length; i++) words[i] = ~words[i];
    for (int id = 0; id < from && id < capacity; id++) words[id >>> 6] &= ~(1L << id);
    // Inverting also sets the ids below from and the bits past the capacity, so both are cleared
    // again; e.g. capacity 70 keeps only bits 0 to 5 of the last word.
    if ((capacity & 63) != 0) words[words.length - 1] &= (1L << capacity) - 1;
    return self();
  }

  public final void copyFrom(@NotNull BitSetView<?> other) {
    changed();
    long[] otherWords = other.words;
    int common = Math.min(words.length, otherWords.length);
    System.arraycopy(otherWords, 0, words, 0, common);
    java.util.Arrays.fill(words, common, words.length, 0);
    if ((capacity & 63) != 0) words[words.length - 1] &= (1L << capacity) - 1;
  }

  @NotNull
  public final T copy() {
    T copy = newEmpty();
    ((BitSetView<?>) copy).copyFrom(this);
    return copy;
  }

  public final int count() {
    if (count < 0) {
      int sum = 0;
      for (long word : words) sum += Long.bitCount(word);
      // mark, markAll and copyFrom can set bits below from, so these are subtracted to match what
      // the iterator reports.
      for (int id = 0; id < from && id < capacity; id++) if (contains(id)) sum--;
      count = sum;
    }
    return count;
  }

  public final boolean isEmpty() {
    return first() < 0;
  }

  /**
   * The smallest id in the set, or -1 for an empty set.
   */
  public final int first() {
    return nextSetBit(words, from, capacity);
  }

  @NotNull
  public final int[] toArray() {
    int[] ids = new int[count()];
    int i = 0;
    for (BitSetIterator it = iterator(); it.hasNext(); ) ids[i++] = it.next();
    return ids;
  }

  @NotNull
  public final BitSetIterator iterator() {
    return new BitSetIterator(words, from, capacity);
  }

  /**
   * No change is allowed after this.
   */
  public final void seal() {
    sealed = true;
  }

  public final long getHandle() {
    // 0 stands for no handle yet; the words array is passed to the factory on first use.
    if (handle == 0) handle = factory.register(words);
    return handle;
  }

  public final void prepare() {
    getHandle();
  }

  /**
   * Called after native code has changed the words.
   */
  public final void validate() {
    // Native changes do not go through changed, so the cached count has to be dropped here.
    count = -1;
  }

  @Override
  public void close() {
    if (handle != 0) {
      factory.release(handle);
      handle = 0;
    }
  }
}
