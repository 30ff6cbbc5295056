package collections.primitive;

import java.util.Arrays;

/** A growable array of longs indexed by int; values past the end read as 0. */
public class LongList {
  private long[] values = new long[16];
  private int size;

  public long get(int index) {
    return index < size ? values[index] : 0L;
  }

  public int size() {
    return size;
  }

  /** Adds delta to the value at index, growing the list to cover it. */
  public void add(int index, long delta) {
    ensureSize(index + 1);
    values[index] += delta;
  }

  public void increment(int index) {
    add(index, 1);
  }

  /** Sets [from, to) to value, growing the list to cover it. */
  public void fill(int from, int to, long value) {
    ensureSize(to);
    Arrays.fill(values, from, to, value);
  }

  private void ensureSize(int newSize) {
    if (newSize > values.length) values = Arrays.copyOf(values, Math.max(newSize, values.length * 2));
    size = Math.max(size, newSize);
  }
}
