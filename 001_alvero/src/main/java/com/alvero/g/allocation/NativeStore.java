package com.alvero.g.allocation;

import com.alvero.Natives;
import com.alvero.contract.Assertions;

/**
 * The object graph that {@link Natives} reaches through {@link #handle}: per object id its
 * reference slots, data position, array length (-1 for non-arrays), address and dominator.
 */
public final class NativeStore {
  public final long handle;
  public final int capacity;
  /**
   * Identifies the snapshot file the graph was read from, for results kept beside it.
   */
  public final long signature;
  public final int[] refStarts;
  public final int[] refCounts;
  public int[] refs;
  public int refEnd;
  public final long[] dataPositions;
  public final int[] arrayLengths;
  public final long[] addresses;
  public int[] dominators;

  public NativeStore(int capacity, int refCapacity, long signature) {
    this.capacity = capacity;
    this.signature = signature;
    refStarts = new int[capacity];
    refCounts = new int[capacity];
    refs = new int[Math.max(16, refCapacity)];
    dataPositions = new long[capacity];
    arrayLengths = new int[capacity];
    java.util.Arrays.fill(arrayLengths, -1);
    addresses = new long[capacity];
    handle = Natives.newHandle(this);
  }

  public int getRef(int id, int index) {
    return index < refCounts[id] ? refs[refStarts[id] + index] : 0;
  }

  public void setRef(int id, int ref, int index) {
    if (index >= refCounts[id]) Assertions.fail();
    refs[refStarts[id] + index] = ref;
  }

  /**
   * Gives the object {@code count} slots. A larger count moves the slots to the end; the old values
   * stay in the first slots and the new ones are 0.
   */
  public void resize(int id, int count) {
    if (count > refCounts[id]) {
      int start = allocate(count);
      System.arraycopy(refs, refStarts[id], refs, start, refCounts[id]);
      refStarts[id] = start;
    }
    refCounts[id] = count;
  }

  void setRefs(int id, int[] source, int from, int count) {
    int start = allocate(count);
    System.arraycopy(source, from, refs, start, count);
    refStarts[id] = start;
    refCounts[id] = count;
  }

  private int allocate(int count) {
    if (refEnd + count > refs.length) {
      int[] grown = new int[Math.max(refEnd + count, refs.length + (refs.length >> 1))];
      System.arraycopy(refs, 0, grown, 0, refEnd);
      refs = grown;
    }
    int start = refEnd;
    refEnd += count;
    return start;
  }
}
