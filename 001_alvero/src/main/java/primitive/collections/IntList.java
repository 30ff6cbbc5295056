package primitive.collections;

import java.util.Arrays;

/** A growable list of ints. */
public class IntList {
  private int[] values;
  private int size;

  public IntList() {
    this(8);
  }

  public IntList(int capacity) {
    values = new int[Math.max(capacity, 1)];
  }

  public void add(int value) {
    if (size == values.length) values = Arrays.copyOf(values, size * 2);
    values[size++] = value;
  }

  public int get(int index) {
    if (index >= size) throw new IndexOutOfBoundsException(index);
    return values[index];
  }

  public void adjustValue(int index, int delta) {
    if (index >= size) throw new IndexOutOfBoundsException(index);
    values[index] += delta;
  }

  public void removeAt(int index) {
    if (index >= size) throw new IndexOutOfBoundsException(index);
    System.arraycopy(values, index + 1, values, index, size - index - 1);
    size--;
  }

  public int size() {
    return size;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  /** The backing array; only its first size() values belong to the list. */
  public int[] getArray() {
    return values;
  }

  public int[] toArray() {
    return Arrays.copyOf(values, size);
  }

  /** Empties the list and frees its memory. */
  public void release() {
    values = new int[1];
    size = 0;
  }
}
