/*
 * Bit set of heap object ids starting at 1, so id 0 is left out of first, iteration and count, and
 * it is tied to one heap snapshot. newEmpty keeps that snapshot, so copies stay tied to it.
 * isAllObjects and isStrongReachable compare identity with that snapshot's own sets, not contents.
 */
package com.alvero.method.sets;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.HeapSnapshot;

/**
 * A set of object ids of one heap snapshot. Id 0 (null) is never part of it.
 */
public final class ObjectBitSet extends BitSetView<ObjectBitSet> {
  @NotNull
  private final HeapSnapshot memPart;

  private ObjectBitSet(@NotNull BitSetFactory factory, int capacity, @NotNull HeapSnapshot memPart) {
    super(factory, 1, capacity);
    this.memPart = memPart;
  }

  @NotNull
  public static ObjectBitSet create(@NotNull BitSetFactory factory, int capacity, @NotNull HeapSnapshot memPart) {
    return new ObjectBitSet(factory, capacity, memPart);
  }

  @NotNull
  @Override
  protected ObjectBitSet newEmpty() {
    return new ObjectBitSet(factory, getCapacity(), memPart);
  }

  @NotNull
  public HeapSnapshot getMemPart() {
    return memPart;
  }

  public boolean isAllObjects() {
    return this == memPart.getAllObjectsSet();
  }

  public boolean isStrongReachable() {
    return this == memPart.getStrongReachable();
  }
}
