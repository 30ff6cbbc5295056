/*
 * Walks the first count ids of an array once; nextObject is to be called only after hasNext
 * returns true.
 */
package com.alvero.method.heap.containers;

import com.alvero.annotations.NotNull;

public final class ElementIterator {
  @NotNull
  private final int[] elements;
  private final int count;
  private int next;

  ElementIterator(@NotNull int[] elements, int count) {
    this.elements = elements;
    this.count = count;
  }

  public boolean hasNext() {
    return next < count;
  }

  public int nextObject() {
    return elements[next++];
  }
}
